/*
 * Lists partners as a searchable list, optionally with checkboxes so a caller can pick
 * notification partners and get back the checked ids. getAdapter builds a single
 * PartnerBranchAdapter from ids filtered by voucher validity and the separate-voucher flag, and
 * onCreate uses that adapter right after super.onCreate. Location updates from the application set
 * the adapter's own position and, for issuers without currency, resort the list by distance. The
 * title bar's options button opens a quick-select dialog to check all or none, and its back button
 * calls setCheckResult.
 */
package cc.catalysts.eeuro.android.activity.advantages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import cc.catalysts.cp.android.activity.SearchableListActivity;
import cc.catalysts.cp.android.util.DtoListAdapter;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.service.GeofencingService;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.view.TitleBar;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class AdvantagesActivity extends SearchableListActivity<EeuroApplication, Long> implements
		AdapterView.OnItemClickListener, EeuroApplication.LocationListener, Filter.FilterListener,
		TextView.OnEditorActionListener, View.OnClickListener {
	/**
	 * Result code that callers such as SettingsActivity compare against before reading the checked
	 * ids.
	 */
	public static final int RESULT_PARTNERS_SELECTED = 74;
	private static final int DIALOG_QUICK_SELECT = 91;
	private PartnerBranchAdapter adapter;
	public static final String EXTRA_TITLE = "title";
	/**
	 * Intent extra: when true and the issuer shows vouchers separately, only voucher partners are
	 * listed.
	 */
	public static final String SHOW_VOUCHER_SEPARATE_LIST = "separate_list";
	private IIssuerRepository repository = RepositoryFactory.getIssuerRepository();

	public AdvantagesActivity() {
		super(EeuroApplication.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setContentViewId(R.layout.activity_advantages);
		super.onCreate(savedInstanceState);
		// Without loaded data, the adapter setup, title and location listener below are skipped.
		if (!app.isLoaded())
			return;
		NotificationUtil.clearAppNotifications(this, GeofencingService.NOTIFICATION_ID);

		// initialize variables
		PointDto location = app.getCurrentGpsPointDto();
		if (location != null)
			adapter.setMyLocation(location);

		// Only issuers without currency get a sort order: by distance when a location is known,
		// otherwise by zip code.
		boolean sort = app.getIssuer().getWithoutCurrency();
		if (sort) {
			if (app.getCurrentLocation() != null) {
				adapter.sort(PartnerBranchAdapter.PartnerSortMode.DISTANCE);
			} else {
				adapter.sort(PartnerBranchAdapter.PartnerSortMode.ZIPCODE);
			}
		}

		// initialize views
		TitleBar title = (TitleBar) super.findViewById(R.id.advantagesTitle);
		Intent intent = super.getIntent();
		// An explicit title extra, as SettingsActivity passes, overrides every issuer-based title.
		if (intent.hasExtra(EXTRA_TITLE)) {
			title.setTitleText(intent.getStringExtra(EXTRA_TITLE));
		} else {
			if (app.getIssuer().getWithoutCurrency()) {
				title.setTitleText(R.string.textAdvantagesBf);
			} else {
				boolean isShowVoucherSeparateList = intent.getBooleanExtra(SHOW_VOUCHER_SEPARATE_LIST,
						false);

				if (isShowVoucherSeparateList && app.getIssuer().getShowVouchersOnSeparateList()) {
					title.setTitleText(R.string.textAdvantageVoucher);
				} else if (app.getIssuer().getShowVouchersOnSeparateList()) {
					title.setTitleText(getApplicationContext().getString(
							R.string.textAdvantagesCurrency, app.getIssuer().getCurrencyPlural()));
				} else {
					title.setTitleText(R.string.textAdvantages);
				}
			}
		}
		title.setLeftButton(TitleBar.BTN_BACK);
		// The options button, which opens quick select, only makes sense in checkbox mode.
		if (hasCheckboxes)
			title.setRightButton(TitleBar.BTN_OPTIONS);
		title.setButtonListener(this);

		if (app.getIssuer().getWithoutCurrency())
			searchBox.setHint(R.string.searchbox_hint_bf);

		// set cache color hint
		int issuerColor = app.getIssuerColor();
		this.listView.setCacheColorHint(issuerColor);

		// Registered here and removed in onDestroy, so updates reach this list while the activity
		// exists.
		app.addLocationListener(this);
	}

	@Override
	protected DtoListAdapter<Long> getAdapter(List<Long> values) {
		// Read on every call, but it only matters on the first one, because the adapter is cached
		// afterwards.
		boolean isShowVoucherSeparateList = super.getIntent().getBooleanExtra(SHOW_VOUCHER_SEPARATE_LIST,
				false);

		if (adapter == null) {
		
			adapter = new PartnerBranchAdapter(this,
					filterSeparateListPartner(values, isShowVoucherSeparateList), app, hasCheckboxes,
					isShowVoucherSeparateList);
		}
		return adapter;
	}

	/**
	 * Drops vouchers that are out of date, then keeps only vouchers when the separate-list flag is
	 * set. Otherwise it keeps only non-vouchers when the issuer lists vouchers separately, and
	 * keeps everything else. An expired voucher is therefore never kept, whatever the flags.
	 */
	private List<Long> filterSeparateListPartner(List<Long> value,
			boolean isShowVoucherSeparateList) {
		List<Long> separatePartnerId = new ArrayList<Long>();
		for (Long partnerId : value) {
			PartnerExportDto partner = repository.getPartnerById(partnerId);
			if (isWithinRange(partner.getVoucher(), partner.getValidFrom(), partner.getValidTo())) {
				if (isShowVoucherSeparateList) {
					if (partner.getVoucher()) {
						separatePartnerId.add(partnerId);
					}
				} else if (app.getIssuer().getShowVouchersOnSeparateList()) {
					if (!partner.getVoucher()) {
						separatePartnerId.add(partnerId);
					}
				} else {
					separatePartnerId.add(partnerId);
				}
			}
		}
		return separatePartnerId;
	}

	/**
	 * Returns false only for a voucher whose two dates are both set, where now lies outside them
	 * and neither date is today. A voucher that ended yesterday is rejected, but one that ends
	 * today, even at an earlier hour, is kept. Non-vouchers and vouchers missing a date always
	 * pass.
	 */
	private boolean isWithinRange(boolean voucher, Date validFrom, Date validTo) {
		boolean inRange = true;
		if (validFrom != null && validTo != null) {
			Date currentDate = new Date();
			if ((currentDate.getTime() < validFrom.getTime() || currentDate.getTime() > validTo.getTime())
					&& (!DateUtils.isSameDay(validFrom, currentDate))
					&& (!DateUtils.isSameDay(validTo, currentDate))) {
				if (voucher == true) {
					inRange = false;
				}
			}
		}
		return inRange;
	}

	/**
	 * Values are the partner ids themselves, so the value and id mappings are identities.
	 */
	@Override
	protected Long getValue(Long id) {
		return id;
	}

	@Override
	protected long getId(Long val) {
		return val;
	}

	@Override
	protected List<Long> getDefaultValues() {
		List<Long> ids = app.getFilteredPartners();
		// A null from the application becomes an empty list, so the list shows no entries.
		if (ids == null)
			ids = Collections.emptyList();
		return ids;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopped on every pause and started again in onResume.
		app.stopLocationService();
	}

	@Override
	protected void onDestroy() {
		app.removeLocationListener(this);
		super.onDestroy();
	}

	@Override
	public void onLocationUpdated(Location location) {
		// Reads the application's current location instead of the argument.
		updateLocation();
	}

	private void updateLocation() {
		Location location = app.getCurrentLocation();
		// update location in adapter
		PointDto point = new PointDto();
		point.setLatitude(location.getLatitude());
		point.setLongitude(location.getLongitude());
		adapter.setMyLocation(point);
		// sorted after the new location is stored, so the order follows it
		if (app.getIssuer().getWithoutCurrency())
			adapter.sort(PartnerBranchAdapter.PartnerSortMode.DISTANCE);
		// Redraws the rows so their distances reflect the new position.
		listView.invalidate();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Taps do nothing in checkbox mode; otherwise the row tag must be a Long partner id to
		// open its detail view.
		if (!hasCheckboxes) {
			if (view.getTag() instanceof Long) {
				app.startPartnerDetail(
						(Long) view.getTag(), null, adapter.getFilteredPartners(), position);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check for location service availability
		if (!app.startLocationService()) {
			adapter.setMyLocation(null); // unset location
			if (!app.getPreferences().getLocationDialogShown()) {
				super.showDialog(EeuroUtils.DIALOG_TURN_LOCATION_ON);
				app.getPreferences().setLocationDialogShown(true);
			}
		}
		listView.invalidate();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.titleBtnOptions) {
			super.showDialog(DIALOG_QUICK_SELECT);
		} else if (v.getId() == R.id.titleBtnBack) {
			super.setCheckResult();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog result;
		switch (id) {
		case EeuroUtils.DIALOG_TURN_LOCATION_ON:
			result = EeuroUtils.locationDialog(this);
			break;
		case DIALOG_QUICK_SELECT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setItems(R.array.preferencesPartnersQuickSelectItems,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Item 0 checks all and item 1 unchecks all, matching the order of the
							// items array.
							if (item == 0)
								adapter.checkAll();
							else if (item == 1)
								adapter.checkNone();
						}
					});
			result = builder.create();
			break;
		default:
			result = super.onCreateDialog(id, args);
			break;
		}
		return result;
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
