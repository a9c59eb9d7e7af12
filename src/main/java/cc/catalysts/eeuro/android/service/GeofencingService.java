/*
 * Handles proximity-alert intents by tracking which partner branches the device is inside, keyed
 * by partner id, and posts one grouped notification for them. Entering an untracked partner
 * schedules showPartnerNotification after GROUPING_DELAY, so alerts inside that window merge into
 * one notification. That method filters the tracked branches through the application and skips
 * posting when the partner set equals the last one shown. Extras on the same intent can also clear
 * the tracked branches or restart the broadcast services.
 */
package cc.catalysts.eeuro.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.activity.advantages.AdvantagesActivity;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.util.PartnerBranch;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeofencingService extends Service implements Handler.Callback {

	private static final int GROUPING_DELAY = 1000;

	private EeuroApplication app;
	private IIssuerRepository repository;
	/**
	 * Keyed by partner id, so only one branch per partner is tracked; entering another branch of
	 * the same partner replaces the first.
	 */
	private Map<Long, PartnerBranch> enteredBranches = new HashMap<Long, PartnerBranch>();
	/**
	 * Partner ids of the last posted notification, null until one is posted; a partner that leaves
	 * is removed so that re-entering can notify again.
	 */
	private Set<Long> lastNotificationPartners = null;
	/**
	 * Starting at -1 means the first entry always schedules, since any current time exceeds -1 +
	 * GROUPING_DELAY.
	 */
	private long lastUpdateTime = -1;

	public static final String ACTION_RESTART_SERVICE = "restart_service";
	public static final String ACTION_CLEAR_PARTNERS = "clear_partners";

	public static final int NOTIFICATION_ID = 407;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Sets the app field, which the rest of this method reads directly.
			getApp();
			if (intent.getBooleanExtra(ACTION_CLEAR_PARTNERS, false)) {
				Log.d(getClass().getSimpleName(), "clearing list of partners");
				enteredBranches.clear();
			}

			if (intent.getBooleanExtra(ACTION_RESTART_SERVICE, false)) {
				Log.d(getClass().getSimpleName(), "restarting GeofencingService");
				app.updateBroadcastServices();
			}

			if (intent.getAction() != null && intent.getAction().equals("cc.catalysts.eeuro.android.PROXIMITY_ALERT")) {
				// Without an issuer this alert is not processed; the load result goes to
				// handleMessage.
				if (app.getIssuer() == null) {
					// if no issuer is set, try loading settings from local storage
					app.loadAsync(new Handler(this), true);
				} else {
					boolean entering = intent.getBooleanExtra("entering", false);
					long partnerId = intent.getLongExtra("partnerId", -1);
					long branchId = intent.getLongExtra("branchId", -1);
					Log.d("Eeuro", String.format("GeoFencingService.update(): %s, partnerId: %d, branchId: %d", //
							entering ? "entering" : "exiting", partnerId, branchId));

					// Both ids default to -1 when absent, so an alert missing either one is only
					// logged.
					if (partnerId >= 0 && branchId >= 0) {
						PartnerExportDto partner = getRepository().getPartnerById(partnerId);
						PartnerBranchExportDto branch = repository.getPartnerBranchById(partnerId, branchId);

						// TODO maybe abort if PartnerExportDto or PartnerBranchExportDto is
						// null?

						boolean show = false;
						if (partner != null) {
							// With A meaning already tracked: not A and entering shows and tracks;
							// A and entering re-tracks with the new branch without showing; A and
							// exiting untracks; not A and exiting only clears the partner from
							// lastNotificationPartners.
							boolean alreadyEntered = enteredBranches.containsKey(partnerId);
							if (!alreadyEntered && entering) {
								// just entered a branch
								show = true;
							}

							if (alreadyEntered) {
								// remove entry in both cases - entered/left a branch
								enteredBranches.remove(partnerId);
							}
							if (!entering && lastNotificationPartners != null) {
								// a partner left is shown again when entered again
								lastNotificationPartners.remove(partnerId);
							}
							if (entering) {
								enteredBranches.put(partnerId, new PartnerBranch(partner, branch));
							}
						}

						// do the grouping logic
						if (show) {
							final long time = System.currentTimeMillis();
							// Only the first entry in a window schedules: entries at 0 ms and 600
							// ms give one post at 1000 ms, which reads enteredBranches then and so
							// covers both.
							if (time > lastUpdateTime + GROUPING_DELAY) {
								// more than GROUPING_DELAY since last update -> post
								// notification after GROUPING_DELAY
								Log.d(getClass().getSimpleName(), ">DELAY, posting notification in DELAY");
								lastUpdateTime = time;
								// A Handler created without a looper posts to the calling thread's
								// looper, and onStartCommand runs on the main thread.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										lastUpdateTime = time;
										showPartnerNotification(getApplicationContext());
									}
								}, GROUPING_DELAY);
							}
						}
					}
				}
			}
		}
		// START_STICKY has the system restart the service after it is killed, possibly with a null
		// intent, which the null check above handles.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private EeuroApplication getApp() {
		if (app == null) {
			app = ((EeuroApplication) getApplication());
		}
		return app;
	}

	private IIssuerRepository getRepository() {
		if (repository == null) {
			repository = RepositoryFactory.getIssuerRepository();
		}
		return repository;
	}

	/**
	 * Builds the notification from enteredBranches as they are when it runs, not from the alert
	 * that scheduled it.
	 */
	private void showPartnerNotification(Context context) {
		Log.d(getClass().getSimpleName(), "showing notifications NOW: " + enteredBranches.size() + " branches");
		HashMap<Long, PartnerBranch> toNotify = new HashMap<Long, PartnerBranch>();
		getApp();
		for (final PartnerBranch partner : enteredBranches.values()) {
			// The application decides per partner and branch; toNotify holds one entry per partner
			// id.
			if (app.shouldNotifyProximityPartner(partner.partner.getId(), partner.getBranchId())) {
				toNotify.put(partner.partner.getId(), partner);
			}
		}

		if (toNotify.size() == 0) {
			// there are no partners to notify for
			return;
		}

		// Set equality ignores order, so the same partners are skipped, while any added or missing
		// partner posts a new notification.
		if (lastNotificationPartners != null && lastNotificationPartners.equals(toNotify.keySet())) {
			// no new partners -> don't show notification
			Log.d(getClass().getSimpleName(), "not showing same partners again");
			return;
		}

		NotificationUtil.clearAppNotifications(context, NOTIFICATION_ID);

		// show regular notification
		Intent intent;
		String ticker, title, message;
		// One partner opens its detail screen for that branch; several open AdvantagesActivity
		// with their ids in the values extra and their names joined by commas.
		if (toNotify.size() == 1) {
			PartnerBranch single = MiscUtils.getFirst(toNotify);
			if (single == null || single.partner == null) {
				return;
			}
			intent = app.getPartnerDetailIntent(single.partner.getId(), single.getBranchId());
			ticker = context.getString(R.string.notificationLocationProximityOneTicker, single.partner.getName());
			title = context.getString(R.string.notificationLocationProximityOneTitle, single.partner.getName());
			message = context.getString(R.string.notificationLocationProximityOneText, //
					single.partner.getName(), //
					single.getBranch() == null ? "" : single.getBranch().getName(), //
					single.partner.getRule());
		} else {
			intent = new Intent(context, AdvantagesActivity.class);
			int i = 0;
			long[] partnerIds = new long[toNotify.size()];
			StringBuilder names = new StringBuilder();
			for (final PartnerBranch p : toNotify.values()) {
				partnerIds[i++] = p.partner.getId();
				names.append(p.partner.getName() + ", ");
			}
			// Removes the trailing ", " left by the loop; this branch has at least two entries, so
			// the builder is long enough.
			names.delete(names.length() - 2, names.length());
			intent.putExtra("values", partnerIds);
			intent.putExtra("has_searchbar", false);
			ticker = context.getString(R.string.notificationLocationProximityMultTicker, toNotify.size());
			title = context.getString(R.string.notificationLocationProximityMultTitle, toNotify.size());
			message = context.getString(R.string.notificationLocationProximityMultText, names.toString());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Recorded only once a notification is built, so the checks above compare against the last
		// posted set.
		lastNotificationPartners = new HashSet<Long>(toNotify.keySet());

		NotificationUtil.showAppNotification(context, NOTIFICATION_ID, intent, R.drawable.ic_launcher, title, message, ticker);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false for every message, including the issuer-load result requested in
		// onStartCommand.
		return false;
	}
}
