/*
 * Settings screen for the single and multi filter options of the current issuer. The XML
 * preference keys are renamed to issuer-specific names, and the stored values are loaded into the
 * checkboxes. Leaving with neither option set asks the user to confirm before the filter is reset.
 */
package cc.catalysts.eeuro.android.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.view.TitleBar;

public class FilterOptionsActivity extends PreferenceActivity {

	EeuroApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen slides up when it opens, and onBackPressed slides it back down when it
		// closes.
		overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
		super.onCreate(savedInstanceState);
		app = (EeuroApplication) getApplication();
		setContentView(R.layout.activity_settings);
		TitleBar title = (TitleBar) findViewById(R.id.settings_titlebar);
		title.setTitleText(R.string.activity_filter_options);
		addPreferencesFromResource(R.xml.filter_options);
		// the issuer's own keys, under which EeuroPreferences reads the filter
		CheckBoxPreference single = (CheckBoxPreference) findPreference(getString(R.string.preferencesFilterSingleKey));
		CheckBoxPreference multi = (CheckBoxPreference) findPreference(getString(R.string.preferencesFilterMultiKey));
		// Current values are read before the keys change, then set on the renamed preferences so
		// the checkboxes show the issuer's stored state.
		boolean isSingle = app.getPreferences().isFilterSingle(), isMulti = app.getPreferences().isFilterMulti();
		single.setKey(app.getPreferences().getPreferenceName(single.getKey(), true));
		multi.setKey(app.getPreferences().getPreferenceName(multi.getKey(), true));
		single.setChecked(isSingle);
		multi.setChecked(isMulti);
	}

	@Override
	public void onBackPressed() {
		// At least one option selected: leave at once. Neither selected: a dialog asks first; OK
		// resets the filter and leaves, while Cancel stays on the screen.
		if (app.getPreferences().isFilterSingle() || app.getPreferences().isFilterMulti()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
		} else {
			EeuroUtils.optionsDialog(this, R.string.preferencesFilterNoSelectionTitle,
					R.string.preferencesFilterNoSelectionText, R.string.ok, new Runnable() {
			            @Override
			            public void run() {
			                app.getPreferences().resetFilter();
			                FilterOptionsActivity.super.onBackPressed();
			            }
			        }, R.string.cancel, new Runnable() {
			            @Override
			            public void run() {
			            }
			        }).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.onActivityResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
