/*
 * Stores the app's settings in the default SharedPreferences, with most keys scoped to the current
 * issuer by appending its id. getPreferenceName decides each key's final form, and the getters and
 * setters go through it or through the superclass helpers keyed by resource ids. Values read once
 * are cached in fields, such as credentials, login flag, redeem code, id lists and radius, and
 * setters update both the cache and the store. Account value and login state depend on the current
 * issuer, and logging out resets the account value.
 */
package cc.catalysts.eeuro.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cc.catalysts.cp.android.util.CpPreferences;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.shared.util.CodeGeneratorUtil;

import java.util.Arrays;
import java.util.Date;

public class EeuroPreferences extends CpPreferences {

	private final static String PREF_PASSWORD = "password";
	private final static String PREF_REDEEM_CODE = "redeem_code";
	private final static String PREF_ACCOUNT_VALUE = "account_value";
	private final static String PREF_LAST_REDEEM_DATE = "last_redeem_date";
	private final static String PREF_IS_LOGGED_IN = "is_logged_in";
	private final static String PREF_INVALID_ISSUER_SELECT_SHOWN = "invalid_issuer_select_shown";

	private EeuroApplication app;

	/**
	 * Cached credentials; null means not yet loaded, which makes the getters call getCredentials.
	 */
	private String password = null;
	private String username = null;

	private int totalNumberOfNews = -1;

	/**
	 * Boxed so that null can mark the flag as not yet read from the store.
	 */
	private Boolean isLoggedIn = null;

	private Date lastRedeemDate;
	private Date lastUsageDate;

	private String redeemCode;
	private long[] redeemedPartnerVoucherIds;

	private SharedPreferences sharedPrefs;

	// Some preferences can't be issuer-aware; they are defined here
	private final String PREF_MAP_VIEW;

	/**
	 * These keys come from string resources in the constructor; isGlobalPreference compares
	 * against them to keep them independent of the issuer.
	 */
	private final String PREF_GEOFENCING_ACTIVE;
	private final String PREF_NEWS_NOTIFICATIONS;
	private final String PREF_GEOFENCING_RADIUS;
	private final String PREF_LIVE_VIEW_MAX_OBJS;

	static public final String USERNAME_ANONYMOUS = "user_anonymous";

	private long[] proximityNotificationPartners;
	private Integer proximityRadius;

	public EeuroPreferences(EeuroApplication app) {
		super(app);
		this.app = app;

		PREF_MAP_VIEW = app.getString(R.string.preferencesMapViewKey);
		PREF_NEWS_NOTIFICATIONS = app.getString(R.string.preferencesNewsNotificationsKey);
		PREF_GEOFENCING_ACTIVE = app.getString(R.string.preferencesGeofencingActiveKey);
		PREF_GEOFENCING_RADIUS = app.getString(R.string.preferencesGeofencingRadiusKey);
		PREF_LIVE_VIEW_MAX_OBJS = app.getString(R.string.preferencesARMaxObjs);

	}

	@Override
	public SharedPreferences getSharedPreferences() {
		// Created on first use from the application context and reused afterwards.
		if ( sharedPrefs == null ) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		}
		return sharedPrefs;
	}

	public Date getLastRedeemDate() {
		// Loaded once with read-mode naming, so for the first available issuer a stored key
		// without the issuer id can still be found.
		if ( lastRedeemDate == null ) {
			// Use method from super class:
			lastRedeemDate = super.getDatePreference(getPreferenceName(PREF_LAST_REDEEM_DATE, true));
		}
		return lastRedeemDate;
	}

	/**
	 * @param lastRedeemDate
	 *            the last redeem date to set
	 * @throws IllegalArgumentException
	 *             if lastRedeemDate is null
	 */
	public void setLastRedeemDate(Date lastRedeemDate) {
		if ( lastRedeemDate == null ) {
			throw new IllegalArgumentException("lastRedeemDate can't be null");
		}

		this.lastRedeemDate = lastRedeemDate;

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Stored as epoch milliseconds.
		editor.putLong(getPreferenceName(PREF_LAST_REDEEM_DATE), lastRedeemDate.getTime());
		editor.commit();
	}

	public String getRedeemCode() {
		// For an anonymous issuer a missing code is generated from the device-and-issuer code and
		// persisted through setRedeemCode, which also fills the cache; for other issuers a missing
		// code stays null and is looked up again on the next call.
		if ( redeemCode == null ) {
			redeemCode = getSharedPreferences().getString(getPreferenceName(PREF_REDEEM_CODE, true), null);
			if ( redeemCode == null && app.getIssuer() != null && app.getIssuer().getAnonymous() ) {
				setRedeemCode(CodeGeneratorUtil.generateCode(app.getUniqueDeviceAndIssuerCode()));
				Log.d(getClass().getSimpleName(), "generated new redemption code: " + redeemCode);
			} else {
				Log.d(getClass().getSimpleName(), "loaded redemption code: " + redeemCode);
			}
		}
		return redeemCode;
	}

	public int getAccountValue() {
		// -1 means no current issuer. A stored value below zero, including the -1 default for a
		// missing key, is replaced by the issuer's initial account value and written back, which
		// also sends the change callback.
		int result = -1;
		if(app.getIssuer() != null){
			SharedPreferences preferences = getSharedPreferences();
			result = preferences.getInt(getPreferenceName(PREF_ACCOUNT_VALUE, true), -1);
			if(result < 0) {
				result = app.getIssuer().getInitialAccountValue();
				setAccountValue(result);
			}
		}
		return result;
	}

	/**
	 * Set and store the account-value for the current issuer and send a callback about the change.
	 *
	 * @param accountValue
	 */
	public void setAccountValue(int accountValue) {
		// Without a current issuer nothing is stored and no callback is sent, since the key
		// depends on the issuer.
		if ( app.getIssuer() != null ) {
			Log.d(getClass().getSimpleName(), "setAccountValue to " + accountValue);
			app.sendCallback(EeuroApplication.MSG_ACCOUNT_VALUE_CHANGED);
			SharedPreferences preferences = getSharedPreferences();
			SharedPreferences.Editor ed = preferences.edit();
			ed.putInt(getPreferenceName(PREF_ACCOUNT_VALUE), accountValue);
			ed.commit();
		}
	}

	/**
	 * Set and store username and password
	 *
	 * @param username
	 * @param password
	 */
	public void setCredentials(String username, String password) {
		SharedPreferences preferences = getSharedPreferences();
		SharedPreferences.Editor ed = preferences.edit();
		this.username = username;
		this.password = password;
		// Keeps the voucher redemption component in step with the new credentials when it exists.
		if ( app.getRedeemVouchers() != null ) {
			app.getRedeemVouchers().setUsername(username);
			app.getRedeemVouchers().setPassword(password);
		}

		// Passing null for either value stores null, which SharedPreferences treats as removing
		// the key.
		ed.putString(getPreferenceName("username"), username);
		ed.putString(getPreferenceName(PREF_PASSWORD), password);
		ed.commit();
	}

	/**
	 * Try to read username and password for the current issuer from the preferences. Might be null.
	 */
	public void getCredentials() {
		// Fills only the fields that are still null, so values already held in memory win over
		// stored ones. An anonymous issuer gets the fixed anonymous username and leaves the
		// password untouched; without an issuer nothing changes.
		if ( app.getIssuer() != null ) {
			// Check if anonymous and return dummy-credentials:
			if ( app.getIssuer().getAnonymous() ) {
				username = USERNAME_ANONYMOUS;
			} else {
				// Read Username/Password from prefs:
				SharedPreferences preferences = getSharedPreferences();
				if ( username == null ) {
					username = preferences.getString(getPreferenceName("username", true), null);
				}
				if ( password == null ) {
					password = preferences.getString(getPreferenceName(PREF_PASSWORD, true), null);
				}
			}
		}
	}

	/**
	 * @return the username
	 */
	@Override
	public String getUsername() {
		if ( username == null ) {
			getCredentials();
		}
		return username;
	}

	/**
	 * @return the username that can be displayed in the app
	 */
	public String getDisplayUsername() {
		// Requires a current issuer. With no fixed username the real one is shown; with a fixed
		// one, the real username is shown only if the issuer allows showing the password,
		// otherwise the fixed username.
		if ( username == null ) {
			getCredentials();
		}
		String result = app.getIssuer().getFixedUsername();
		if ( result == null ) {
			result = username;
		} else {
			if ( app.getIssuer().getShowPasswordInApp() ) {
				result = username;
			}
		}
		return result;
	}

	public String getPassword() {
		if ( password == null ) {
			getCredentials();
		}
		return password;
	}

	public boolean isLoggedIn() {
		boolean result = true;

		// An anonymous issuer always counts as logged in; otherwise the flag is read once,
		// defaulting to false, and cached.
		if ( app.getIssuer() == null || !app.getIssuer().getAnonymous() ) {
			if ( isLoggedIn == null ) {
				isLoggedIn = getSharedPreferences().getBoolean(getPreferenceName(PREF_IS_LOGGED_IN, true), false);
			}
			result = isLoggedIn;
		}
		return result;
	}

	public void setIsLoggedIn(boolean isLoggedIn) {

		this.isLoggedIn = isLoggedIn;

		SharedPreferences preferences = getSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(getPreferenceName(PREF_IS_LOGGED_IN), isLoggedIn);
		// Logging out needs a current issuer for the initial account value. setAccountValue
		// commits its own edit first; this editor then commits the flag together with the
		// credential removals, and the cleared fields make later reads find no credentials.
		if ( !isLoggedIn ) {
			// Discard the points and credentials.
			setAccountValue(app.getIssuer().getInitialAccountValue());
			editor.remove(getPreferenceName("username", true));
			editor.remove(getPreferenceName(PREF_PASSWORD, true));
			username = null;
			password = null;
		}
		editor.commit();
	}

	public void setRedeemCode(String redeemCode) {
		SharedPreferences preferences = getSharedPreferences();
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(getPreferenceName(PREF_REDEEM_CODE), redeemCode);
		ed.commit();
		// The cache is updated after the write; getRedeemCode relies on this call to fill its
		// cache when it generates a code.
		this.redeemCode = redeemCode;
	}

	public void setProximityNotificationPartners(long[] notificationPartners) {

		if ( notificationPartners != null ) {
			// Joins the ids with commas and drops the trailing comma, so {4, 9} becomes "4,9";
			// null or an empty array stores an empty string.
			StringBuilder strIds = new StringBuilder();
			for ( long id : notificationPartners ) {
				strIds.append(String.valueOf(id) + ",");
			}
			if ( strIds.length() > 1 ) {
				strIds.delete(strIds.length() - 1, strIds.length());
			}

			setStringSharedPreference(R.string.preferenceProximityNotificationPartnerList, strIds.toString());

		} else {
			setStringSharedPreference(R.string.preferenceProximityNotificationPartnerList, "");
		}

		proximityNotificationPartners = notificationPartners;
	}

	public long[] getProximityNotificationPartners() {
		if ( proximityNotificationPartners == null ) {
			String prefEmptyValue = app.getResources().getString(R.string.preferenceProximityNotificationPartnerListDefault);
			String preference = getStringSharedPreference(R.string.preferenceProximityNotificationPartnerList, R.string.preferenceProximityNotificationPartnerListDefault);

			// any or set to empty -> no partner selected
			if ( preference == null || preference.length() < 1 || preference.equals(prefEmptyValue) ) {
				long[] emptyArray = new long[0];
				setProximityNotificationPartners(emptyArray);

				return emptyArray;
			}

			// Parses each comma-separated part, so "4,9" yields {4, 9}; a non-numeric part makes
			// Long.valueOf throw.
			String[] strPartners = preference.split(",");

			proximityNotificationPartners = new long[strPartners.length];
			for ( int i = 0; i < proximityNotificationPartners.length; i++ ) {
				proximityNotificationPartners[i] = Long.valueOf(strPartners[i]);
			}
		}
		return proximityNotificationPartners;
	}

	public int getProximityRadius() {
		// Read once from the string preference as an int and cached; setProximityRadius(null)
		// clears the cache so the next call reads the store again.
		if ( proximityRadius == null ) {
			proximityRadius = getStringSharedPreferenceAsInt(R.string.preferencesGeofencingRadiusKey, R.string.preferencesGeofencingRadiusDefault);
		}
		return proximityRadius;
	}

	@Override
	public boolean isNewsNotifactionsActive() {
		return getBooleanSharedPreference(R.string.preferencesNewsNotificationsKey, R.string.preferencesNewsNotificationsDefault);
	}

	public boolean isGeofencingActive() {
		return getBooleanSharedPreference(R.string.preferencesGeofencingActiveKey, R.string.preferencesGeofencingActiveDefault);
	}

	public void setProximityRadius(Integer radius) {

		if ( radius != null ) {
			setIntSharedPreference(R.string.preferencesGeofencingRadiusKey, radius);
		}

		proximityRadius = radius;
	}

	public boolean isMapViewSatellite() {

		String pMapView = getStringSharedPreference(R.string.preferencesMapViewKey, R.string.preferencesMapViewDefault);

		// Any stored value other than the default entry counts as satellite.
		return !pMapView.equals(app.getString(R.string.preferencesMapViewDefault));
	}

	public void setMapViewSatellite(boolean isSatellite) {
		// Entry 0 is written for the normal view and entry 1 for satellite; with no entries
		// nothing is stored.
		String[] mapViewEntries = app.getResources().getStringArray(R.array.preferencesMapViewEntryValues);
		if ( mapViewEntries == null || mapViewEntries.length < 1 ) {
			// No entries in resources :(
		} else {
			setStringSharedPreference(R.string.preferencesMapViewKey, isSatellite ? mapViewEntries[1] : mapViewEntries[0]);
		}
	}

	public boolean isFilterSingle() {
		return getBooleanSharedPreference(R.string.preferencesFilterSingleKey, R.string.preferencesFilterSingleDefault);
	}

	public boolean isFilterMulti() {
		return getBooleanSharedPreference(R.string.preferencesFilterMultiKey, R.string.preferencesFilterMultiDefault);
	}

	public void resetFilter() {
		// Removes both issuer-specific filter keys with apply, which writes asynchronously, so the
		// filter getters fall back to their resource defaults.
		getSharedPreferences().edit().remove(getPreferenceName(app.getString(R.string.preferencesFilterMultiKey), true)).remove(getPreferenceName(app.getString(R.string.preferencesFilterSingleKey), true))
				.apply();
	}

	public boolean isFilterActive() {
		// The filter counts as active when either option has been switched off.
		return !isFilterMulti() || !isFilterSingle();
	}

	public void setInvalidIssuerSelectShown(boolean invalidIssuerSelectShown) {

		// This key is listed in isGlobalPreference, so it is shared by all issuers.
		getSharedPreferences().edit().putBoolean(getPreferenceName(PREF_INVALID_ISSUER_SELECT_SHOWN), invalidIssuerSelectShown).apply();

	}

	public boolean getInvalidIssuerSelectShown() {

		boolean result = false;

		result = getSharedPreferences().getBoolean(getPreferenceName(PREF_INVALID_ISSUER_SELECT_SHOWN, true), false);

		return result;
	}

	/**
	 * Returns the name of a preference depending on the current issuer. When reading for a first-available-issuer-id and no preference can be found with the id, the name without the issuer-id is returned.
	 *
	 * @param preferenceName
	 *            The name of the preference
	 * @param isRead
	 *            {@code true} when the preference is being loaded
	 */

	@Override
	public String getPreferenceName(String preferenceName, boolean isRead) {
		// Example: name "redeem_code" with issuer 3 becomes "redeem_code3". Only when reading for
		// the first available issuer, with no "redeem_code3" stored but a plain "redeem_code"
		// present, is the superclass result kept. Global names are checked on the superclass
		// result and never get an id.
		String result = super.getPreferenceName(preferenceName, isRead);
		if ( !isGlobalPreference(result) ) {
			String preferenceAddition = preferenceName + app.getIssuerId();
			// First available Issuer: When reading, the shared prefs contain no key with ID but only without ID, that key should be used. In all other cases, the preference-store is empty anyway and the
			// preference with id should be used.
			boolean usePreferenceWithoutId = isRead && app.getIssuerId() == app.getFirstAvailableIssuerId() && !getSharedPreferences().contains(preferenceAddition)
					&& getSharedPreferences().contains(preferenceName);

			if ( !usePreferenceWithoutId ) {
				result = preferenceAddition;
			}
		}
		return result;
	}

	/**
	 * @param name
	 * @return true if the parameter is defined to be not depending on the issuer
	 */
	private boolean isGlobalPreference(String name) {
		return PREF_INVALID_ISSUER_SELECT_SHOWN.equals(name) || "location_dialog_shown".equals(name) || PREF_MAP_VIEW.equals(name) || PREF_LIVE_VIEW_MAX_OBJS.equals(name)
				|| PREF_GEOFENCING_ACTIVE.equals(name) || PREF_GEOFENCING_RADIUS.equals(name) || PREF_NEWS_NOTIFICATIONS.equals(name);
	}

	/**
	 * 
	 * this function stores an array of PartnerIds
	 * 
	 */
	public void setRedeemedPartnerVoucherIds(long[] partnerIds) {

		if ( partnerIds != null ) {
			// Unlike the proximity list, the trailing comma is kept, so {4, 9} is stored as
			// "4,9,"; String.split drops the trailing empty part when reading, so parsing still
			// yields {4, 9}.
			StringBuilder strIds = new StringBuilder();
			for ( long id : partnerIds ) {
				strIds.append(String.valueOf(id) + ",");
			}
			setStringSharedPreference(R.string.preferenceRedeemedPartnerVoucherIds, strIds.toString());

		} else {
			setStringSharedPreference(R.string.preferenceRedeemedPartnerVoucherIds, "");
		}

		redeemedPartnerVoucherIds = partnerIds;
	}

	/**
	 * This function returns an array of PartnerIds
	 */

	public long[] getRedeemedPartnerVoucherIds() {

		if ( redeemedPartnerVoucherIds == null ) {
			String prefEmptyValue = app.getResources().getString(R.string.preferenceRedeemedPartnerVoucherIdsDefault);
			String preference = getStringSharedPreference(R.string.preferenceRedeemedPartnerVoucherIds, R.string.preferenceRedeemedPartnerVoucherIdsDefault);

			// any or set to empty -> no partner selected
			if ( preference == null || preference.length() < 1 || preference.equals(prefEmptyValue) ) {
				long[] emptyArray = new long[0];
				setRedeemedPartnerVoucherIds(emptyArray);

				return emptyArray;
			}

			String[] strPartners = preference.split(",");

			redeemedPartnerVoucherIds = new long[strPartners.length];

			for ( int i = 0; i < redeemedPartnerVoucherIds.length; i++ ) {
				redeemedPartnerVoucherIds[i] = Long.valueOf(strPartners[i]);
			}
		}
		return redeemedPartnerVoucherIds;
	}

	/**
	 * This method adds a PartnerId to an array
	 * 
	 * @param partnerId
	 *            the ID of the redeemed voucher from the server
	 * 
	 */
	public void addRedeemedVoucherPartnerId(long partnerId) {
		// Read, append, write: the whole list is rewritten each time, and an id already present is
		// appended again.
		long[] tmp = getRedeemedPartnerVoucherIds();
		tmp = addElement(tmp, partnerId);
		setRedeemedPartnerVoucherIds(tmp);
	}

	/**
	 * Copies the array into a new array one element longer and puts the new element at its end.
	 */
	static long[] addElement(long[] array, long element) {
		// The input array is left unchanged; {4, 9} plus 7 gives a new array {4, 9, 7}.
		array = Arrays.copyOf(array, array.length + 1);
		array[array.length - 1] = element;
		return array;
	}

}
