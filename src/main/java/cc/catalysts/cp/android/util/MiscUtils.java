package cc.catalysts.cp.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import cc.catalysts.cp.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Just some useful methods that do not fit elsewhere.
 */
public class MiscUtils
{
	/**
	 * Pattern for date strings used in DateFormats and SimpleDateFormats.
	 */
	public static final String DATE_PATTERN = "dd.MM.yyyy";

	public static final String DATE_TIME_PATTERN = DATE_PATTERN + " HH:mm";

	/**
	 * String prefix for data urls.
	 */
	private static final String DATA_PREFIX = "data:";

	/**
	 * String prefix for URLs.
	 */
	private static final String HTTP_PREFIX = "http://";

	/**
	 * String prefix for secure URLs.
	 */
	private static final String HTTPS_PREFIX = "https://";

	/**
	 * Sets up an error dialog, standardizing all error messages in the app.
	 * 
	 * The execActionAfterOk Runnable is only an optional parameter.
	 * 
	 * @param c
	 * @param errorTextId
	 * @param execActionAfterOk
	 * @return
	 */
	public static Dialog errorDialog(final Context c, final int errorTextId, final Runnable execActionAfterOk)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(errorTextId)
				.setCancelable(false)
				.setNeutralButton(R.string.close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.dismiss();
						if (execActionAfterOk != null)
						{
							execActionAfterOk.run();
						}
					}
				});

		return builder.create();
	}

	public static void showMessageDialog(final Context c, final int textId)
	{
		// Title id 0 is not a valid resource, so the title resolves to null.
		showMessageDialog(c, textId, 0);
	}

	public static void showMessageDialog(final Context c, final int textId, final int titleId)
	{
		String title;
		try
		{
			// A missing resource gives null, so the dialog shows without that part.
			title = c.getResources().getString(titleId);
		}
		catch (final Resources.NotFoundException e)
		{
			title = null;
		}

		String text;
		try
		{
			text = c.getResources().getString(textId);
		}
		catch (final Resources.NotFoundException e)
		{
			text = null;
		}

		showMessageDialog(c, text, title);
	}

	public static void showMessageDialog(final Context c, final CharSequence text, final CharSequence title)
	{
		showMessageDialog(c, text, title, (Bundle) null);
	}

	public static void showMessageDialog(final Context c, final CharSequence text, final CharSequence title,
			final Intent callAfter)
	{
		final Bundle bundle = new Bundle();
		// The caller's intent is stored under "callAfter" for the dialog activity to read.
		bundle.putParcelable("callAfter", callAfter);
		showMessageDialog(c, text, title, bundle);
	}

	public static void showMessageDialog(final Context c, final CharSequence text, final CharSequence title,
			final Bundle addExtras)
	{
		final Intent i = getMessageDialogIntent(c, text, title);
		if (addExtras != null)
		{
			i.putExtras(addExtras);
		}
		c.startActivity(i);
	}

	public static Intent getMessageDialogIntent(final Context c, final CharSequence text,
			final CharSequence title)
	{
		// The action is built from the package name, so it resolves only to an activity in this
		// app that declares it.
		final Intent i = new Intent(c.getPackageName() + ".DIALOG_ACTIVITY");
		i.putExtra("text", text);
		i.putExtra("title", title);
		i.putExtra("okText", c.getString(R.string.ok));
		// Needed because the context may not be an activity, for example when a service starts the
		// dialog.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	public static void toast(final Context c, final String st)
	{
		// Toast.makeText expects LENGTH_SHORT or LENGTH_LONG; 1000 is passed through as it is.
		toast(c, st, 1000);
	}

	public static void toast(final Context c, final int resId)
	{
		toast(c, resId, 1000);
	}

	public static void toast(final Context c, final int resId, final int duration)
	{
		toast(c, c.getResources().getString(resId), duration);
	}

	public static void toast(final Context c, final String st, final int duration)
	{
		Toast.makeText(c, st, duration).show();
	}

	public static void toastDebug(final Context c, final String st, final boolean debug)
	{
		if (debug)
		{
			toast(c, st);
		}
	}

	public static int DpToPx(final Context c, final int dp)
	{
		final DisplayMetrics dm = c.getResources().getDisplayMetrics();
		// The result is truncated, not rounded. Example: 10 dp at density 1.5 is 15 px, and 3 dp
		// at 1.5 is 4.5, which becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}

	/**
	 * Posts some text given with the resource id to a Toast on the UI thread via the given handler.
	 * 
	 * @param context
	 * @param handler
	 *            Handler for the UI thread, from where the text will be send as Toast.
	 * @param resId
	 */
	public static void postToast(final Context context, final Handler handler, final int resId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				toast(context, resId);
			}
		});
	}
	
	
	/**
	 * Returns whether the days and years of the dates match.
	 * 
	 * @param now
	 * @param then
	 * @return
	 */
	public static boolean isSameDay(final Date now, final Date then)
	{
		boolean sameDay = false;
		if ((now != null) && (then != null))
		{
			// Both calendars use the default time zone, so the same instant can fall on different
			// days in other zones.
			final Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(now);
			final Calendar thenCal = Calendar.getInstance();
			thenCal.setTime(then);
			sameDay = nowCal.get(Calendar.DAY_OF_YEAR) == thenCal.get(Calendar.DAY_OF_YEAR)
					&& (nowCal.get(Calendar.YEAR) == thenCal.get(Calendar.YEAR));
		}
		return sameDay;
	}

	/**
	 * Formats the give date in day.month.year format. Returns null, if date is null;
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDate(final Date date)
	{
		String s;
		if (date == null)
		{
			s = null;
		}
		else
		{
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
			final SimpleDateFormat f = new SimpleDateFormat(
					DATE_PATTERN, Locale.getDefault());
			s = f.format(date);
		}
		return s;
	}
	
	public static String formatDateAndTime(final Date date)
	{
		String s;
		if (date == null)
		{
			s = null;
		}
		else
		{
			final SimpleDateFormat f = new SimpleDateFormat(
					DATE_TIME_PATTERN, Locale.getDefault());
			s = f.format(date);
		}
		return s;
	}
	
	/**
	 * Copies data from the input to the output stream, always using a buffer of 1K.
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copyStream(final InputStream in, final OutputStream out)
			throws IOException
	{
		final byte[] buffer = new byte[1024];
		for (;;)
		{
			final int len = in.read(buffer);
			// A read of 0 bytes loops again; only end of stream (-1) stops the copy. Neither
			// stream is closed here.
			if (len < 0)
			{
				break;
			}
			out.write(buffer, 0, len);
		}
	}

	public static boolean isHttpUrl(final String url)
	{
		return url.startsWith(HTTP_PREFIX) || (url.startsWith(HTTPS_PREFIX));
	}

	public static boolean isDataUrl(final String uri)
	{
		return uri.startsWith(DATA_PREFIX);
	}

	/**
	 * Returns the first value from the given map or null, if that map is empty.
	 * 
	 * @param map
	 * @return
	 */
	public static <T> T getFirst(final Map<?, T> map)
	{
		T val = null;
		final Iterator<T> iterator = map.values().iterator();
		if (iterator.hasNext())
		{
			val = iterator.next();
		}
		return val;
	}

	/**
	 * Compares two Strings; those two may have spaces (" ") replaced by %20.
	 * 
	 * @param url1
	 * @param url2
	 * @return
	 */
	public static boolean urlEquals(final String url1, final String url2)
	{
		// Two nulls are equal, one null is unequal. Otherwise spaces are normalised to %20 before
		// comparing.
		boolean equals = (url1 == null) && (url2 == null);
		if (equals)
		{
			// nothing to do here
		}
		else
		{
			equals = (url1 != null) && (url2 != null);
			if (equals)
			{
				final String s1 = url1.replace(" ", "%20");
				final String s2 = url2.replace(" ", "%20");
				equals = s1.equals(s2);
			}
		}
		return equals;
	}

	/**
	 * Casts an instance to T of a new type {@code <T>}. It tests if instance is of type T. If it is
	 * not, it returns null.
	 * 
	 * @param <T>
	 *            New type to cast to.
	 * @param obj
	 *            Instance to cast.
	 * @param type
	 *            The class of T. (e.g. {@code String.class} for T = String)
	 * @return Returns instance as T, if T is the actual type of instance or null otherwise.
	 */
	public static <T> T as(final Object obj, final Class<T> type)
	{
		// A null obj is not an instance of anything, so null is returned.
		return type.isInstance(obj) ? type.cast(obj) : null;
	}

	/**
	 * Starts an Activity, if available, using an intent with the {@link Intent#ACTION_SEND} action.
	 * 
	 * @param context
	 *            The context to execute the Intent with startActivity.
	 * @param address
	 *            The email address to send the message to.
	 * @param subject
	 *            The subject of the email.
	 * @param chooserText
	 *            Not used.
	 * @param body
	 *            The body of the email.
	 * @return Returns true, if an app to send emails was found, false otherwise.
	 */
	public static boolean startSendEmailIntent(final Context context, final String address,
			final CharSequence subject, final CharSequence chooserText, final CharSequence body)
	{
		boolean success = true;

		final Intent sendEmail = new Intent(Intent.ACTION_SEND);
		sendEmail.setType("text/html");
		sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendEmail.putExtra(Intent.EXTRA_TEXT, body);

		// Starting an activity from a non-activity context without NEW_TASK throws.
		if (!(context instanceof Activity))
		{
			// if the context is not an activity, the intent must be started as
			// new task
			sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try
		{
			context.startActivity(sendEmail);
		}
		catch (final ActivityNotFoundException e)
		{
			success = false;
		}

		return success;
	}

	/**
	 * Converts the given Inputstream to a String
	 * 
	 * @param inputStream
	 *            The {@link InputStream} with the data.
	 * @return The given {@link InputStream} as String.
	 */
	public static String toString(final InputStream inputStream, final Charset charset) throws IOException
	{
		final StringBuffer buffer = new StringBuffer();
		final InputStreamReader reader = new InputStreamReader(inputStream, charset);
		// The stream is not closed here. The reader decodes in 4096-char blocks until -1.
		final char[] b = new char[4096];
		int n;

		// Read a block. If it gets any chars, append them.
		while ((n = reader.read(b)) != -1)
		{
			buffer.append(new String(b, 0, n));
		}

		return buffer.toString();
	}
}
