package cc.catalysts.cp.android.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import cc.catalysts.cp.android.R;

/**
 * Collection of utility methods for Activities and Service.
 *
 */
public class ActivityUtils
{

	/**
	 * This class has only static methods.
	 */
	private ActivityUtils()
	{
	}

	/**
	 * Initializes the standard android action bar in the activity. This is a convenience method
	 * that should only be used when it is ensured that the android ui toolkit is available. If the
	 * system is older than API 11, no changes to the activity are made and null is returned.
	 * <p>
	 * If the activity is a {@link AppCompatActivity}, then the {@link #initActionBar(ActionBar)}
	 * method should be used.
	 * 
	 * @param activity
	 *            The activity that should be modified.
	 * @return Returns the original action bar of the activity or null, if there is no action bar.
	 */
	@SuppressLint("NewApi")
	public static ActionBar initActionBar(final Activity activity)
	{
		ActionBar actionBar = null;
		// API 11 is the first level with a framework action bar; older systems are left untouched
		// and get null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			actionBar = activity.getActionBar();
			if (actionBar != null)
			{
				actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
						R.color.action_bar_bg_color)));
				actionBar.setDisplayHomeAsUpEnabled(true);
				// setHomeButtonEnabled exists only from API 14 on; below that, the up flag alone
				// is set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					actionBar.setHomeButtonEnabled(true);
				}
			}
		}
		return actionBar;
	}

	/**
	 * Initializes the action bar of an support activity.
	 * 
	 * @param actionBar
	 *            The action bar that is to be initialized.
	 * @return Returns the action bar.
	 */
	public static android.support.v7.app.ActionBar initActionBar(final android.support.v7.app.ActionBar actionBar)
	{
		// A null support action bar is returned unchanged. Unlike the framework variant, this one
		// sets no background colour.
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				actionBar.setHomeButtonEnabled(true);
			}
		}
		return actionBar;
	}

}
