package cc.catalysts.cp.android.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources.NotFoundException;
import android.preference.PreferenceManager;
import android.util.Base64;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.news.NewsCache;
import cc.catalysts.cp.shared.client.android.util.EncryptionUtils;

import java.util.Date;

/**
 * Provides access to the java SharedPreferences with an abstraction layer to hide the details of
 * preference name constants.
 *
 */
public class CpPreferences
{
	/**
	 * Charset name used to turn the username into bytes and back around encryption.
	 */
	protected static final String ENCODING_UTF8 = "utf-8";
	protected static final String PREF_LOCDIA_SHOWN = "location_dialog_shown";
	protected static final String PREF_LAST_USAGE_DATE = "last_usage_date";
	protected static final String PREF_NEWS_COUNT = "total_news";
	protected static final String PREF_GCM_TOKEN = "gcm_token";
	protected static final String PREF_GCM_IS_REGISTERED = "gcm_is_registered";
	protected static final String PREF_USERNAME = "username";
	protected static final String PREF_LANGUAGE = "language";

	/**
	 * Instance of the application to access context.
	 */
	@SuppressWarnings("rawtypes")
	private CpApplication app;

	private SharedPreferences sharedPrefs;

	private Date lastUsageDate;

	protected byte[] encryptionKey;

	private String currentLanguage;

	@SuppressWarnings("rawtypes")
	public CpPreferences(final CpApplication app)
	{
		this.app = app;
	}

	/**
	 * Convenience method to retrieve an instance of {@link SharedPreferences} using a default name
	 * of the preferences file.
	 * 
	 * @return The {@link SharedPreferences} with the default name.
	 */
	public SharedPreferences getSharedPreferences()
	{
		if (sharedPrefs == null)
		{
			// Cached on first use; later calls return the same instance.
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		}
		return sharedPrefs;
	}

	/**
	 * Method that retrieves a preference value from shared preferences and returns a default value
	 * depending on a given preferenceDefaultValueId, if the preference is not set.
	 * 
	 * @param preferenceKeyId
	 *            The ID of the R.string-value that represents the key of the preference to
	 *            retrieve.
	 * @param preferenceDefaultValueId
	 *            The ID of the R.string-value that represents the default setting of the
	 *            preference. This is also the return value for this method, if the preference is
	 *            not stored in the shared preferences yet.
	 * @return Returns the value of the requested preference, or the value that this preference has
	 *         by default, if it is not set in the shared preferences.
	 */
	public String getStringSharedPreference(final int preferenceKeyId, final int preferenceDefaultValueId)
	{
		final String def = app.getString(preferenceDefaultValueId);
		// Reads go through getPreferenceName with read=true and writes with read=false, so
		// subclasses can map the two differently.
		return getSharedPreferences()
				.getString(getPreferenceName(app.getString(preferenceKeyId), true), def);
	}

	/**
	 * Sets the value of a String shared preference.
	 * 
	 * @param preferenceKeyId
	 *            The key of the preference to set. The ID of the R.string-resource that defines the
	 *            key.
	 * @param value
	 *            The value to set.
	 */
	public void setStringSharedPreference(final int preferenceKeyId, final String value)
	{
		final Editor edit = getSharedPreferences().edit();
		edit.putString(getPreferenceName(app.getString(preferenceKeyId)), value);
		edit.commit();
	}

	/**
	 * Convenience method to get a shared preference value as integer.
	 * 
	 * @param preferenceKeyId
	 * @param preferenceDefaultValueId
	 * @return Returns the value of the preference with the given key. If the stored value is not an
	 *         integer, the preference default value provided by the preferenceDefaultValueId
	 *         parameter is returned. If a resource is not found, -1 is returned.
	 */
	public int getStringSharedPreferenceAsInt(final int preferenceKeyId, final int preferenceDefaultValueId)
	{
		// -1 remains the result if a key or default resource is missing and NotFoundException is
		// thrown.
		int val = -1;

		try
		{
			final String strValue = getStringSharedPreference(preferenceKeyId, preferenceDefaultValueId);
			val = Integer.parseInt(strValue);
		}
		catch (final NotFoundException e)
		{
		}
		catch (final NumberFormatException e)
		{
			// If the default string is not an integer either, this NumberFormatException escapes
			// to the caller.
			val = Integer.parseInt(app.getString(preferenceDefaultValueId));
		}

		return val;
	}

	/**
	 * Retrieves a date preference (internally stored as time in milliseconds from epoch /
	 * 1970-01-01 00:00).
	 * 
	 * @param prefName
	 * @return Returns a Date instance for the requested preference. null is returned, if the
	 *         preference does not exist.
	 */
	public Date getDatePreference(final String prefName)
	{
		final long time = getSharedPreferences().getLong(prefName, -1);
		// A missing key reads as -1, and any negative stored time also returns null.
		return (time >= 0) ? new Date(time) : null;
	}

	/**
	 * Sets a integer value of a shared preference.
	 * 
	 * @param preferenceKeyId
	 * @param value
	 */
	public void setIntSharedPreference(final int preferenceKeyId, final int value)
	{
		setStringSharedPreference(preferenceKeyId, String.valueOf(value));
	}

	/**
	 * Convenience method to get values of boolean preferences.
	 * 
	 * @param preferenceKeyId
	 * 
	 * @param preferenceDefaultValueId
	 * @return Returns the value of the preference with the given key. If the preference does not
	 *         exist, the default value given by preferenceDefaultValueId is returned (false, if
	 *         that resource is not found).
	 */
	public boolean getBooleanSharedPreference(final int preferenceKeyId, final int preferenceDefaultValueId)
	{
		final SharedPreferences prefs = getSharedPreferences();
		boolean def = false;
		try
		{
			// Only the exact lowercase string "true" counts as true.
			def = app.getString(preferenceDefaultValueId).equals("true");
		}
		catch (final NotFoundException e)
		{
		}
		return prefs
				.getBoolean(getPreferenceName(app.getString(preferenceKeyId), true), def);
	}

	/**
	 * Returns whether the location dialog has been shown to the user at least once.
	 * 
	 * @return
	 */
	public boolean getLocationDialogShown()
	{
		final SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(getPreferenceName(PREF_LOCDIA_SHOWN, true), false);
	}

	/**
	 * Sets whether the location dialog has been shown to the user.
	 * 
	 * @param value
	 */
	public void setLocationDialogShown(final boolean value)
	{
		final SharedPreferences prefs = getSharedPreferences();
		final Editor edit = prefs.edit();
		edit.putBoolean(getPreferenceName(PREF_LOCDIA_SHOWN), value);
		edit.commit();
	}

	/**
	 * Returns the date when the user used the app the last time.
	 * 
	 * @return Returns the date when the user used the app the last time.
	 */
	public Date getLastUsageDate()
	{
		if (lastUsageDate == null)
		{
			// Loaded once and cached. Later reads skip SharedPreferences until setLastUsageDate
			// replaces the cache.
			lastUsageDate = getDatePreference(getPreferenceName(PREF_LAST_USAGE_DATE, true));
		}
		return lastUsageDate;
	}

	/**
	 * Sets a date as the last date when the user used the app.
	 * 
	 * @param date
	 */
	public void setLastUsageDate(final Date date)
	{
		if (date == null)
		{
			throw new IllegalArgumentException("lastUsageDate can't be null");
		}
		lastUsageDate = date;
		// also write it to the SharedPreferences
		final Editor edit = getSharedPreferences().edit();
		edit.putLong(getPreferenceName(PREF_LAST_USAGE_DATE), date.getTime());
		edit.commit();
	}

	/**
	 * Returns the total number of news items, when the user opened the app the last time.
	 * 
	 * @return Returns the total number of news items, when the user opened the app the last time.
	 *         If that information is not available yet, it uses the current news cache to return
	 *         the total number of news items. In that case, if the cache is not available, 0 is
	 *         returned.
	 */
	public int getTotalNumberOfNews()
	{
		// -1 marks an unset count. Any negative stored value also falls back to the news cache
		// size.
		int totalNumberOfNews = getSharedPreferences().getInt(getPreferenceName(PREF_NEWS_COUNT, true), -1);
		if (totalNumberOfNews < 0)
		{
			final NewsCache news = app.getNews();
			totalNumberOfNews = (news == null) ? 0 : news.getNews().size();
		}
		return totalNumberOfNews;
	}

	/**
	 * Sets the total number of news items for later access through {@link #getTotalNumberOfNews()}.
	 * Additionally, this method sends a callback to the application.
	 * 
	 * @param numberOfNews
	 */
	public void setTotalNumberOfNews(final int numberOfNews)
	{
		final Editor edit = getSharedPreferences().edit();
		edit.putInt(getPreferenceName(PREF_NEWS_COUNT), numberOfNews);
		edit.commit();
		app.sendCallback(CpApplication.MSG_NEWS_COUNT_CHANGED);
	}

	/**
	 * Returns the GCM token used by this device, if there is one or null otherwise.
	 * 
	 * @return Returns the GCM token used by this device, if there is one or null otherwise.
	 */
	public String getGcmToken()
	{
		return getSharedPreferences().getString(getPreferenceName(PREF_GCM_TOKEN, true), null);
	}

	/**
	 * Sets the GCM token used by this device.
	 * 
	 * @param token
	 */
	public void setGcmToken(final String token)
	{
		final Editor edit = getSharedPreferences().edit();
		edit.putString(getPreferenceName(PREF_GCM_TOKEN), token);
		edit.commit();
	}

	/**
	 * Indicates whether the users wants news notifications at all
	 * 
	 * @return
	 */
	public boolean isNewsNotifactionsActive()
	{
		return getBooleanSharedPreference(R.string.preferencesNewsNotificationsKey, R.string.preferencesNewsNotificationsDefault);
	}
	
	/**
	 * Activates/Deactivates news notifications
	 * 
	 * @param active
	 */
	public void setNewsNotifactionsActive(final boolean active)
	{
		// Written under the raw resource key without getPreferenceName, while the read goes
		// through getBooleanSharedPreference with read=true. Both match only while
		// getPreferenceName returns its input.
		getSharedPreferences().edit().putBoolean(app.getString(R.string.preferencesNewsNotificationsKey), active).apply();
	}
	
	/**
	 * Toggles whether news notifications are active
	 */
	public void toggleNewsNotifactionsActive()
	{
		setNewsNotifactionsActive(!isNewsNotifactionsActive());
	}

	/**
	 * Indicates if the GCM background service has registered the device with the server to receive
	 * push notifications.
	 * 
	 * @return Returns true, if the device has successfully registered, false otherwise.
	 */
	public boolean isGcmRegistered()
	{
		return getSharedPreferences().getBoolean(getPreferenceName(PREF_GCM_IS_REGISTERED, true), false);
	}

	/**
	 * Sets whether the device is registered for push notifications from the server.
	 * 
	 * @param isRegistered
	 */
	public void setIsGcmRegistered(final boolean isRegistered)
	{

		// apply() writes asynchronously, whereas the other setters here use commit().
		getSharedPreferences().edit().putBoolean(getPreferenceName(PREF_GCM_IS_REGISTERED), isRegistered).apply();
	}

	/**
	 * Sets the username preference. The username is encrypted, if an encryption key is set.
	 * 
	 * @param name
	 *            The username to set. If null, any existing preference is removed.
	 * @return Always returns true.
	 */
	public boolean setUsername(final String name)
	{
		// If encryption fails, null is stored, which removes the key from SharedPreferences.
		final String data = encrypt(name);
		getSharedPreferences().edit().putString(getPreferenceName(PREF_USERNAME), data).apply();
		return true;
	}

	/**
	 * Indicates the username that was used to login to the server.
	 * 
	 * @return Returns the stored username or null, if none is stored or decryption fails.
	 */
	public String getUsername()
	{
		final String data = getSharedPreferences().getString(getPreferenceName(PREF_USERNAME, true), null);
		return decrypt(data);
	}

	/**
	 * Encrypts data with a secret key and returns a base64-encoded String.
	 * 
	 * @param plain
	 *            The data to encrypt.
	 * @return Returns the encrypted data as string. Returns the data unchanged, if no key has been
	 *         set, or null, if encryption fails.
	 * @see EncryptionUtils#encryptData(byte[], byte[])
	 */
	protected String encrypt(final String plain)
	{
		String data = plain;
		if (encryptionKey != null)
		{
			try
			{
				// A null plain value throws here and is caught, so the result is null.
				data = Base64.encodeToString(
						EncryptionUtils.encryptData(plain.getBytes(ENCODING_UTF8), encryptionKey),
						Base64.DEFAULT);
			}
			catch (final Exception e)
			{
				data = null;
			}
		}
		return data;
	}

	/**
	 * Decrypts a base64 encoded encrypted string with the same key that was used for encryption and
	 * returns the decrypted data.
	 * 
	 * @param cipher
	 *            The encrypted data to decrypt.
	 * @return Returns the decrypted data. Returns the data unchanged, if no key has been set, or
	 *         null, if decryption fails.
	 *         
	 * @see EncryptionUtils#decryptData(byte[], byte[])
	 */
	protected String decrypt(final String cipher)
	{
		String data = cipher;
		if (encryptionKey != null)
		{
			try
			{
				// A stored null or text that is not Base64 fails here and yields null rather than
				// an exception.
				data = new String(EncryptionUtils.decryptData(Base64.decode(cipher, Base64.DEFAULT),
						encryptionKey), ENCODING_UTF8);
			}
			catch (final Exception e)
			{
				data = null;
			}
		}
		return data;
	}

	/**
	 * Sets the key to be used for encryption and decryption of the stored username.
	 * 
	 * @param key
	 *            The key for encryption/decryption of preferences. Must not be null.
	 */
	public void enableEncryptionForCredentials(final byte[] key)
	{
		// The assert only fires when assertions are enabled; otherwise null is accepted and
		// encryption stays off.
		assert key != null;
		encryptionKey = key;
	}

	/**
	 * Unsets the key to use for encryption/decryption of preferences.
	 */
	public void disableEncryptionForCredentials()
	{
		encryptionKey = null;
	}

	/**
	 * Returns the key under which the given preference is stored.
	 * 
	 * @param preferenceName
	 *            The name of the preference to persist.
	 * @return The preference name.
	 */
	public String getPreferenceName(final String preferenceName)
	{
		return getPreferenceName(preferenceName, false);
	}

	/**
	 * Returns the key under which the given preference is stored.
	 * 
	 * @param preferenceName
	 *            The name of the preference to persist.
	 * @param read
	 *            Specifies whether you want to read the preference.
	 * @return The preference name.
	 */
	public String getPreferenceName(final String preferenceName, final boolean read)
	{
		// Currently the name is returned as is for both reads and writes. Subclasses can override
		// this to map keys.
		return preferenceName;
	}

	public void setCurrentLanguage(String currentLanguage) {
		// Uses the raw key with no getPreferenceName mapping; getCurrentLanguage reads the same
		// raw key.
		getSharedPreferences().edit().putString(PREF_LANGUAGE,currentLanguage).apply();
	}
	 
	public String getCurrentLanguage() {
		return getSharedPreferences().getString(PREF_LANGUAGE, null);
	}
}
