/*
 * Shows the app's preference screen and keeps each preference's title or summary in step with its
 * stored value. onCreate sends the user to the loading screen when no issuer is present. Otherwise
 * it inflates the settings, drops the geofencing and live-view sections when geofencing is
 * unavailable, and registers this activity as click and change listener. Both initial setup and
 * onPreferenceChange go through updatePreference to rewrite titles. Picking notification partners
 * is handed to AdvantagesActivity through startActivityForResult, and the returned ids are saved
 * before storeSettings runs. storeSettings also runs on every pause, and onResume rebuilds the
 * login entry from the current login state.
 */
package cc.catalysts.eeuro.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.activity.advantages.AdvantagesActivity;
import cc.catalysts.eeuro.android.util.EeuroPreferences;
import cc.catalysts.eeuro.android.util.StringFormat;
import cc.catalysts.eeuro.android.view.TitleBar;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {
	/**
	 * Request code that onActivityResult matches to recognise the partner picker's answer.
	 */
	private static final int REQUEST_PARTNERS = 73; // ^= advantages activity
	private EeuroPreferences prefs;
	private Preference geoPartners;
	private Preference geoActive;
	private Preference geoRadius;
	private Preference loginNav;
	private PreferenceCategory loginNavCat;
	private ListPreference mapView;
	/**
	 * Parallel to mapViewOptionsTexts: the index of a stored key in this list is the index of its
	 * label there.
	 */
	private List<String> mapViewOptionsKeys;
	private String[] mapViewOptionsTexts;
	private EeuroApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (EeuroApplication) getApplication();

		// show loading screen while still loading
		if (app.getIssuer() == null) {
			// Returns before any preference field is assigned, so the rest of the setup is
			// skipped.
			app.startLoading(this);
			return;
		}
		this.prefs = app.getPreferences();

		// The preference hierarchy must be inflated first, because every findPreference lookup
		// below searches it.
		addPreferencesFromResource(R.xml.settings);
		super.setContentView(R.layout.activity_settings);

		// initialize views
		TitleBar title = (TitleBar) super.findViewById(R.id.settings_titlebar);
		title.setBackButton(true);
		title.setTitleText(R.string.textSettings);

		// Without geofencing the geo fields stay null, so updatePreference's equals check against
		// geoRadius never matches.
		if (!app.hasGeofencing()) {
			// remove geofencing settings
			PreferenceScreen root = getPreferenceScreen();
			root.removePreference(super.findPreference(getString(R.string.preferencesGeofencingKey)));
			root.removePreference(super.findPreference(getString(R.string.preferencesLiveviewKey)));
		} else {
			// initialize geofencing settings
			geoActive = super.findPreference(getString(R.string.preferencesGeofencingActiveKey));
			geoActive.setOnPreferenceChangeListener(this);
			geoPartners = super.findPreference(getString(R.string.preferencesGeofencingPartnersKey));
			geoPartners.setOnPreferenceClickListener(this);
			geoRadius = super.findPreference(getString(R.string.preferencesGeofencingRadiusKey));
			geoRadius.setOnPreferenceChangeListener(this);
			// Applies the stored radius to the title at startup, the same way a later change does.
			updatePreference(geoRadius,
					prefs.getStringSharedPreference(R.string.preferencesGeofencingRadiusKey,
							R.string.preferencesGeofencingRadiusDefault));
			updateGeoPartnersSummary(prefs.getProximityNotificationPartners());
		}
		
		// initialize general settings
		mapView = (ListPreference) super.findPreference(getString(R.string.preferencesMapViewKey));
		mapView.setOnPreferenceChangeListener(this);
		
		// initialize login settings
		loginNav = super.findPreference(getString(R.string.preferencesLoginNavKey));
		loginNav.setOnPreferenceClickListener(this);
		loginNavCat = (PreferenceCategory) super.findPreference(getString(R.string.preferencesLoginKey));
		
		// Both arrays are read before updatePreference(mapView) below, which indexes into them.
		mapViewOptionsKeys = Arrays.asList(super.getResources().getStringArray(R.array.preferencesMapViewEntryValues));
		mapViewOptionsTexts = super.getResources().getStringArray(R.array.preferencesMapViewEntries);
		updatePreference(mapView,
				prefs.getStringSharedPreference(R.string.preferencesMapViewKey,
						R.string.preferencesMapViewDefault));
		
	}

	/**
	 * Chooses among three summaries: null or empty gives the "no partners" text, a count equal to
	 * the issuer's partner map size gives "all partners", and any other count, e.g. 3, gives the
	 * plural string filled with 3.
	 */
	private void updateGeoPartnersSummary(long[] partnerIds) {
		int countPartners = 0;
		if (partnerIds != null)
			countPartners = partnerIds.length;

		if (countPartners == 0) {
			geoPartners.setSummary(R.string.preferencesGeofencingNoPartnersSummary);
		} else if (countPartners == app.getIssuer().getPartnersMap().size()) {
			geoPartners.setSummary(R.string.preferencesGeofencingAllPartnersSummary);
		} else {
			// 1 partner: 1 partner activated
			// many: xx partners activated
			geoPartners.setSummary(super.getResources().getQuantityString(
					R.plurals.preferencesGeofencingPartnersSummary, countPartners, countPartners));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns true only for the partner entry; the login entry starts the login flow but still
		// reports false.
		boolean handled = true;
		if (preference.equals(geoPartners)) {
			// Show partner list for customizing the notifications
			Intent intent = new Intent(getApplicationContext(), AdvantagesActivity.class);
			intent.putExtra("checked_values", prefs.getProximityNotificationPartners());
			intent.putExtra("has_searchbar", true);
			intent.putExtra("has_checkboxes", true);
			intent.putExtra(AdvantagesActivity.EXTRA_TITLE, super.getResources().getString(
					R.string.preferencesGeofencingPartnersText));
			startActivityForResult(intent, REQUEST_PARTNERS);
		} else {
			if (preference.equals(loginNav)) {
				app.startLogin(this, 0);
			}
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picker's own result code is accepted, so cancelling leaves the stored partners
		// unchanged.
		if (requestCode == REQUEST_PARTNERS && resultCode == AdvantagesActivity.RESULT_PARTNERS_SELECTED) {
			long[] ids = data.getLongArrayExtra("checked_values");
			prefs.setProximityNotificationPartners(ids);
			updateGeoPartnersSummary(ids);
			storeSettings();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause so changes made on this screen reach the application's services.
		storeSettings();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		updatePreference(preference, newValue);
		// Returning true lets the framework store newValue; updatePreference only adjusts the
		// visible title.
		return true;
	}

	private void updatePreference(Preference preference, Object newValue) {
		if (preference != null) {
			if (preference.equals(geoRadius)) {
				// newValue must be a whole-number string; "1500" is passed to formatDistance as
				// 1.5.
				float dist = Long.parseLong(newValue.toString()) / 1000f;
				geoRadius.setTitle(super.getResources().getString(R.string.preferencesGeofencingRadiusTitle)
						+ " - " + StringFormat.formatDistance(dist, 0));
			} else if (preference.equals(mapView)) {
				// A value that is not among the keys gives -1, and the title is left as it was.
				int index = mapViewOptionsKeys.indexOf(newValue);
				if (index >= 0 && index < mapViewOptionsTexts.length)
					mapView.setTitle(super.getResources().getString(R.string.preferencesMapView)
							+ " - " + mapViewOptionsTexts[index]);
			}
		}
	}

	private void storeSettings() {
		app.updateBroadcastServices();
		app.clearProximityPartners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.onActivityResume(this);
		Resources res = super.getResources();
		// Anonymous issuers lose the whole login category; otherwise the title and summary show
		// the signed-in username or a login prompt.
		if (app.getIssuer().getAnonymous()){
			getPreferenceScreen().removePreference(loginNavCat);
		} else {
			if (prefs.isLoggedIn()) {
				loginNav.setTitle(res.getString(R.string.preferencesLoginNavTitle, prefs.getDisplayUsername()));
				loginNav.setSummary(res.getString(R.string.preferencesLoginNavSummaryLogout, prefs.getDisplayUsername()));
			} else {
				loginNav.setTitle(res.getString(R.string.preferencesLoginNavTitleNoUser));
				loginNav.setSummary(res.getString(R.string.preferencesLoginNavSummaryLogin));
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key keeps the default options menu from opening.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// ignore the menu key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
