/*
 * Android application object that keeps the selected issuer's partner data, the user's pending
 * vouchers and login state, and builds the intents and local web page URLs the activities show.
 * loadAsync runs cleanup and then doGetIssuer on a background thread. doGetIssuer picks an issuer
 * id from asset folders named "export<id>" and loads the decrypted data.json and category.json,
 * using a newer downloaded copy from the cache folder when one exists. It then loads the vouchers
 * and the branch tree and messages every waiting handler. Vouchers are written to a per-user file
 * and sent by doSendRedeemVouchers, whose server answer updates credit and login state and can
 * start a data download. Location messages from GPSProvider arrive through handleMessage on
 * appHandler. The client, branch tree and preferences are created lazily, and cleanup clears them
 * so the next load rebuilds them for the current issuer.
 */
package cc.catalysts.eeuro.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.activity.NewsActivity;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.shared.client.android.exception.NoNetworkConnectionException;
import cc.catalysts.cp.util.ISODateFormatUtils;
import cc.catalysts.eeuro.android.activity.EeuroMainActivity;
import cc.catalysts.eeuro.android.activity.EeuroNewsActivity;
import cc.catalysts.eeuro.android.activity.IssuerSelectActivity;
import cc.catalysts.eeuro.android.activity.LoadingActivity;
import cc.catalysts.eeuro.android.activity.LoginActivity;
import cc.catalysts.eeuro.android.activity.PartnerDetailActivity;
import cc.catalysts.eeuro.android.activity.qr.QrScanActivity;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.service.EeuroConnectivityService;
import cc.catalysts.eeuro.android.service.GeofencingService;
import cc.catalysts.eeuro.android.util.AppDataUtils;
import cc.catalysts.eeuro.android.util.EeuroPreferences;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.FileUtils;
import cc.catalysts.eeuro.android.util.GPSProvider;
import cc.catalysts.eeuro.android.util.ICheckQrCodeResponse;
import cc.catalysts.eeuro.android.util.ICheckQrScanResult;
import cc.catalysts.eeuro.android.util.ILocationProvider;
import cc.catalysts.eeuro.android.util.PartnerBranch;
import cc.catalysts.eeuro.android.util.ZipUtils;
import cc.catalysts.eeuro.android.util.exception.FailedLoginException;
import cc.catalysts.eeuro.android.util.exception.NoGpsProviderAvailableException;
import cc.catalysts.eeuro.android.util.geo.GroupedBranchLocation;
import cc.catalysts.eeuro.android.util.geo.QuadTree;
import cc.catalysts.eeuro.client.ClientFactory;
import cc.catalysts.eeuro.shared.api.IPartnerClient;
import cc.catalysts.eeuro.shared.entities.CategoryDto;
import cc.catalysts.eeuro.shared.entities.ChargingCodeMobileDto;
import cc.catalysts.eeuro.shared.entities.CheckQrCodeResponseDto;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersResponseDto;
import cc.catalysts.eeuro.shared.entities.VoucherDto;
import cc.catalysts.eeuro.shared.resources.ApiUrls;
import cc.catalysts.eeuro.shared.resources.PartnerClientErrorConstants;
import cc.catalysts.eeuro.shared.util.EeuroGeoUtils;
import cc.catalysts.eeuro.shared.util.EncryptionUtils;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The class is its own Handler.Callback for appHandler, so location messages from GPSProvider end
 * up in handleMessage. It also listens to preference changes so that a filter change drops the
 * cached branch tree.
 */
public class EeuroApplication extends CpApplication
                              implements ILocationProvider, Handler.Callback,
                                         SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String LOG_TAG = EeuroApplication.class.getSimpleName();

  /**
   * Encodes the value by default. A null parameter returns the url unchanged, so optional values
   * can be chained without checks.
   */
  public static String addGetParameter(String url, String parameterName, Object parameter) {
    return addGetParameter(url, parameterName, parameter, true);
  }

  /**
   * Always joins with "&", so the url must already hold a query part, as the ones from
   * getAssetUrlWithParameter do. For example ("p.html?a=1", "n", 5, false) gives "p.html?a=1&n=5".
   * With enc true the value goes through encodeUrlParameter first.
   */
  public static String addGetParameter(String url, String parameterName, Object parameter, boolean enc) {
    return parameter != null ? String.format("%s&%s=%s", url, parameterName,
                                             enc ? encodeUrlParameter(parameter, true) : parameter) : url;
  }

  /**
   * Registered through addLocationListener. updateLocationListeners calls it on appHandler's
   * thread with getCurrentLocation() each time a location message arrives.
   */
  public interface LocationListener {
    void onLocationUpdated(Location location);
  }

  /**
   * Created by the synchronized getGpsProvider, which also registers appHandler so that the
   * provider's messages reach handleMessage.
   */
  private GPSProvider gpsProvider;
  /**
   * Built by getClient from the loaded issuer's server URL. cleanup sets it to null, so a reload
   * against another issuer gets a client for that issuer's server.
   */
  private IPartnerClient client;

  /**
   * Created by getPreferences and set to null by cleanup. Many methods read this field directly
   * rather than through getPreferences, so they need getPreferences to have run since the last
   * cleanup, as the load thread in loadAsync ensures.
   */
  private EeuroPreferences prefs;

  /**
   * Cached spatial index of branch groups. It is dropped when a filter preference changes and by
   * cleanup, and getBranchTree rebuilds it with the current filter categories.
   */
  private QuadTree<GroupedBranchLocation> branchTree;
  /**
   * Assigned only in checkDownloadedFolder. It stays null until a load succeeds, and most methods
   * throw or fall back when it is null.
   */
  private IssuerExportDto issuer = null;
  /**
   * In-memory copy of the user's voucher file, loaded on demand by doGetRedeem. It is set back to
   * null after a send, on logout and in cleanup, so the next access reads or recreates it.
   */
  private RedeemVouchersDto redeem = null;

  /**
   * The last activity seen by onActivityResume. It is compared there to detect a repeated resume,
   * and startIssuerSelect launches from it.
   */
  private Activity currentActivity;

  /**
   * Set while a load thread runs. A later loadAsync call only queues its handler, and the running
   * thread then notifies it.
   */
  private boolean issuerLoading = false;
  /**
   * Same role for loadAsyncIssuerCharge: while a charge runs, further calls only queue their
   * handler and their code is not used.
   */
  private boolean chargeLoading = false;

  /**
   * Sent as the message's what value, in place of a credit amount, to every charge handler when
   * there is no network.
   */
  private final static int CHARGE_CONNECTION_FAILED = -6;

  private ConnectivityManager connectivityManager = null;
  /**
   * True for the whole duration of doSendRedeemVouchers, which throws if it is already set. login
   * returns false without trying while it is set.
   */
  private boolean vouchersSending = false;
  /**
   * For each partner id, the PendingIntents registered for its located branches, so
   * removeProximityAlerts can unregister exactly those alerts.
   */
  private Map<Long, Iterable<PendingIntent>> proximityIntents = new HashMap<Long, Iterable<PendingIntent>>();
  /**
   * Created when the Application object is constructed, so it is bound to the main thread's
   * looper. Runnables posted to it, such as toasts, dialogs and the QR or branch check callbacks,
   * therefore run on the UI thread.
   */
  private Handler appHandler = new Handler(this);
  /**
   * At most one progress dialog exists at a time. A non-null value means one is showing, and
   * showProgressDialog refuses to open a second.
   */
  private ProgressDialog progressDialog = null;
  /**
   * Set when startLocationService had to ask for a single coarse fix because no location was
   * known. The next location message restarts the service and clears it.
   */
  private boolean coarseRequesting = false;
  private List<LocationListener> locationListeners = new ArrayList<LocationListener>();

  /**
   * Handlers waiting for loadAsync. The load thread sends its message to every handler queued at
   * that moment. Access is guarded by locking the list itself.
   */
  private final List<Handler> loadingCallbacks = new ArrayList<Handler>();
  /**
   * Handlers waiting for loadAsyncIssuerCharge, kept apart from the load handlers and guarded the
   * same way.
   */
  private final List<Handler> chargeCallbacks = new ArrayList<Handler>();
  /**
   * When the issuer has a fixed username, login also accepts usernames starting with this prefix.
   */
  private static final String APPLE_DEMO_PREFIX = "AppleDemoAccount_0";

  private static final String APP_DATA_EXPORT_FOLDER = "export";
  /**
   * Name of the zip that downloadAppDataVersionAndUnzip writes into the cache directory and
   * deletes before each download.
   */
  private static final String APP_DATA_ZIP_NAME = "appdata.zip";

  /**
   * logo file name in export/
   */
  public static final String LOGO_FILE_NAME = "export/logoTop.png";
  /**
   * slogan file name in export/
   */
  public static final String SLOGAN_FILE_NAME = "export/logoBottom.png";
  /**
   * local voucher file name, formatted with the username
   */
  public static final String VOUCHER_LOCATION = "vouchers_%s.json";


  /**
   * about file name in export/
   */
  public static final String ABOUT_FILE_NAME = "export/welcome.html";
  /**
   * barcode file name in export/
   */
  public static final String BARCODE_FILE_NAME = "export/barcode.html";
  /**
   * general file name in export/
   */
  public static final String GENERAL_FILE_NAME = "export/general.html";
  /**
   * login file name in export/
   */
  public static final String LOGIN_FILE_NAME = "export/login.html";

  /**
   * qr file name in export/
   */
  private static final String MANUAL_QR_PAGE_LOCATION = "export/manual_qr.html";

  /**
   * Charge file location
   */
  private static final String ISSUER_CHARGE_LOCATION = "export/charge.html";

  /**
   * Customer card file location
   */
  private static final String ISSUER_CUSTOMER_CARD_LOCATION = "export/customer_card.html";

  /**
   * Formatted with a partner id, for example 42 gives "export/partners/42.detail.html". The
   * "export/" part is then mapped to the issuer's folder.
   */
  private static final String PARTNER_DETAIL_LOCATION = "export/partners/%d.detail.html";

  private static final String PARTNER_CONFIRM_LOCATION = "export/confirm.html";

  private static final String ISSUER_SELECT_FILE_NAME = "export/issuer_select.html";

  /**
   * The id -1 gives "export/partners/-1.png", which getPartnerIcon opens as the default icon when
   * a partner has none.
   */
  private static final String PARTNER_ICON_LOCATION = "export/partners/%d.png";
  /**
   * Prefix of URLs that point into the APK assets. isAssetUrl tests for it, and the asset URL
   * builders prepend it.
   */
  private static final String ASSET_PREFIX = "file:///android_asset/";

  /**
   * category file name in export/
   */
  public static final String CATEGORY_FILE_NAME = "export/category.json";
  /**
   * data file name in export/
   */
  public static final String DATA_FILE_NAME = "export/data.json";

  /** Own Intent: Go to detail page from partner list */
  public static final String ACTION_PARTNERLIST = "partnerList";
  /** Own Intent: Go to login page */
  public static final String ACTION_TOLOGIN = "toLogin";
  /** Own Intent: Back to detail page from login page */
  public static final String ACTION_BACK_TO_DETAIL = "backToDetail";
  /** Intent received by LoadingActivity after successfull login. */
  public static final String ACTION_LOGIN = "login";
  /** Intent received by LoadingActivity after successfull charge. */
  public static final String ACTION_CHARGE = "charge";
  /** Intent received by PartnerDetailActivity after confirming a voucher redemption. */
  public static final String ACTION_SUBMIT = "submit";
  /** Intent received by IssuerChargeActivity/CustomerCardActivity after scanning customercard QR */
  public static final String ACTION_SHOW_BARCODE = "barcode";
  /** Intent received by PartnerDetailActivity after scanning vounchers. */
  public static final String ACTION_CONTINUE = "continue";

  public static final String EXTRA_ERROR = "error";
  /** Extra (optional) for {@link #getPartnerDetailIntent(long, long)} */
  public static final String EXTRA_BRANCHID = "branchId";
  /** Extra for {@link #getPartnerDetailIntent(long, long)} */
  public static final String EXTRA_PARTNERID = "partnerId";
  /**
   * Extra set by {@link #startPartnerDetail(long, Long, long[], int)} */
  public static final String EXTRA_BRANCH_ID_FROM_LOCATION = "branchIdFromLocation";
  /**
   * Holds the ComponentName of the activity from which issuer select was started.
   */
  public static final String EXTRA_CURRENT_ACTIVITY = "current_activity";
  public final static String EXTRA_BRANCHID_CHECKED = "branchIdChecked";


  /**
   * Query parameter names read by the local HTML pages. The values come from the preferences or
   * from the method arguments.
   */
  public static final String PARAM_ACCOUNT_VALUE = "accountValue";
  public static final String PARAM_REDEEM_AMOUNT = "redeemedValue";

  public static final int BRANCH_ID_OK = 0;
  public static final int BRANCH_ID_NOT_OK = 1;
  public static final int BRANCH_ID_CHECK_FAILURE = 2;

  /**
   * Filler for the unused integer argument of Message.obtain.
   */
  private static final int ZERO_INT_ARG = 0;

  private static final String PARAM_IS_LOGGED_IN = "isLoggedIn";
  private static final String PARAM_ISSUER_INVALID = "issuerInvalid";

  public static final String CUSTOMER_CARD = "customercard";

  private static final String PARAM_REDEEM_CODE = "redeemCode";
  private static final String PARAM_SHOW_REDEEM_CODE = "showRedemptionCode";
  private static final String PARAM_SHOW_BARCODE = "showBarcode";
  private static final String PARAM_REDEEM_DATE = "redeemDate";
  private static final String PARAM_NAME = "name";
  private static final String PARAM_TAG = "tag";
  private static final String PARAM_IS_VOUCHER = "isVoucher";
  private static final String PARAM_IS_VOUCHED = "isVouched";
  private static final String PARAM_LOGO_IMG = "logo_src";
  private static final String PARAM_PARTNER_ID = "partnerId";
  private static final String PARAM_HAS_LOGO = "hasLogo";

  /**
   * MSG_ISSUER_COMPLETED, followed by MSG_LOADING_COMPLETED, goes to every queued load handler.
   * MSG_ISSUER_LOADING_FAILED goes only to the handler passed to the loadAsync call that started the
   * thread.
   */
  public static final int MSG_ISSUER_COMPLETED = 1;
  public static final int MSG_ISSUER_LOADING_FAILED = 3876;
  public static final int MSG_LOGIN_SUCCESS = 300;
  public static final int MSG_LOGIN_FAILED = 301;
  public static final int MSG_ACCOUNT_VALUE_CHANGED = 302;
  public static final int MSG_VOUCHERS_SENT = 310;
  public static final int MSG_BRANCH_ID_CHECKED = 320;
  private static final String GCM_DATA_ISSUER_ID = "issuerId";
  private static final boolean PROXIMITY_CHECK_DISTANCE_ON_NOTIFY = false;

  private static final String EXECUTOR_THREADNAME_PREFIX = "ExecutorThread";

  private static final int GPS_UPDATE_INTERVAL = 1000;

  private static final int GPS_MIN_DISTANCE = 1;

  /**
   * Its length, 6, is used to cut the "export" prefix from paths: "export/data.json".substring(6)
   * is "/data.json", which is then appended to an issuer folder such as "export7".
   */
  private static final String EXPORT_FOLDER_NAME = "export";

  /** Categories to filter by according to the single/multi filter preferences; null means no filter */
  public long[] getFilterCategories() {
    // Read through getPreferences, because this is also called from getBranchTree and
    // getFilteredPartners after a cleanup.
    boolean single = getPreferences().isFilterSingle();
    boolean multi = getPreferences().isFilterMulti();
    // Both flags set gives null, meaning no filter. Exactly one flag gives that flag's category
    // array, for example single only gives FILTER_SINGLE_CATEGORIES. Neither flag gives an empty
    // array, which getFilteredPartners treats as matching nothing; onCreate resets the filter in
    // that case.
    return single && multi ? null :
            single ? EeuroConstants.FILTER_SINGLE_CATEGORIES : multi ? EeuroConstants.FILTER_MULTI_CATEGORIES :
                    new long[0];
  }

  /**
   * Plain holder read and written by other classes. cleanup sets it back to 0.
   */
  private int redeemAmount;
  /**
   * Filled once by getAvailableIssuers from the asset folder names and kept for the life of the
   * process.
   */
  private ArrayList<Long> availableIssuerIds;
  /**
   * The selected issuer; 0 means none chosen yet. doGetIssuer replaces any value of 0 or less with
   * the lowest available id before loading.
   */
  private long issuerId = 0;
  /**
   * Version string of a downloaded data set under cache/export/export<id>_<version>. While it is
   * set, the asset helpers look there first, subject to AppDataUtils.isFallBack; null means
   * bundled assets only.
   */
  private String downloadedVersion = null;

  /**
   * Written by loadAsyncIssuerCharge and read by its worker thread when it builds the request.
   */
  private String chargingCode = "";
  /**
   * Future of the latest download-and-reload job. doSendRedeemVouchers starts a new job only if
   * this is null, done or cancelled.
   */
  private Future task = null;

  /**
   * Build.MODEL value that shouldFlipOrientationAxes compares with.
   */
  private final static String BUILD_MODEL_GALAXY_TAB_2_10INCH = "GT-P5100"; // Galaxy tab 2 10.1inch



  /**
   * @param filename
   * @return "file:///android_asset/{file}", taking the currently loaded issuer into account
   */

  @Override
  public String getAssetUrl(String filename) {
    return downloadedVersion != null ? getAssetUrl(filename, issuerId, downloadedVersion) : getAssetUrl(filename, issuerId);
  }

  /**
   * @param filename
   * @return "file:///android_asset/{file}", taking a specific issuer's data folder into account
   */
  public String getAssetUrl(String filename, long issuerId) {
    return downloadedVersion != null ? getAssetUrl(filename, issuerId, downloadedVersion) : ASSET_PREFIX + getAssetFileName(filename, issuerId);
  }


  public String getAssetUrl(String filename, long issuerId, String version) {
    String path = "file://" + getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + EXPORT_FOLDER_NAME + File.separator + EXPORT_FOLDER_NAME + issuerId + "_" + version;
    String fullPath = path + filename.substring(EXPORT_FOLDER_NAME.length());
    // The cache path is kept only when AppDataUtils.isFallBack accepts this issuer and version.
    // Otherwise the URL points back to the bundled asset.
    if(!AppDataUtils.isFallBack(getApplicationContext(),issuerId,version))
      fullPath = ASSET_PREFIX + getAssetFileName(filename, issuerId);
    return fullPath;
  }

  /**
   * @param filename
   * @return "file:///android_asset/{file}?key=value", taking the currently loaded issuer into account
   */
  @Override
  public String getAssetUrlWithParameter(String filename, String key, Object value) {
    // Uses the selected issuer id.
    return getAssetUrlWithParameter(filename, key, value, issuerId);
  }

  public String getAssetUrlWithParameter(String filename, String key, Object value, long issuerId) {
    return String.format("%s?%s=%s", getAssetUrl(filename, issuerId), key, encodeUrlParameter(value));
  }

  /**
   * Shorthand method for creating the "barcode.html" URL with common
   * parameters.
   *
   * @param partnerId
   * @return
   */
  public String getBarcodeUrl(long partnerId) {
    // Produces barcode.html with partnerId as the only query parameter.
    return getAssetUrlWithParameter(BARCODE_FILE_NAME, PARAM_PARTNER_ID, partnerId);
  }

  public static boolean isAssetUrl(String url) {
    // Throws NullPointerException for a null url.
    return url.startsWith(ASSET_PREFIX);
  }

  /**
   * Logs the given exception at debug level with the given object as origin. If the object is null, uses
   * the current class name as origin.
   *
   * @param origin
   * @param e
   */
  public static void log(Object origin, String message, Throwable e) {
    // The origin's simple class name becomes the log tag. A null origin uses this class's tag.
    String tag = origin != null ? origin.getClass().getSimpleName() : LOG_TAG;
    Log.d(tag, message + ": " + exceptionToString(e));
  }

  /*
   * Returns a summary string for the given exception, including all embedded causes.
   */
  public static String exceptionToString(Throwable e) {
    // Returns an empty string for null. Otherwise it gives one line per exception in the cause
    // chain, for example "IOException: a\n\t-> EOFException: b".
    StringBuilder s = new StringBuilder();
    if (e != null) {
      s.append(e.toString());
      // The e != e.getCause() test stops at an exception that names itself as its cause, and the
      // assignment moves to the next cause until none is left.
      while (e != e.getCause() && (e = e.getCause()) != null) {
        s.append("\n\t-> ");
        s.append(e.toString());
      }
    }
    return s.toString();
  }

  @Override
  public void onCreate() {
    // getPreferences after super.onCreate() creates prefs, which is why the filter check below can
    // use the field directly.
    super.onCreate();

    getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    // If none of the filter options is choosen, reset the filter
    if (!prefs.isFilterMulti() && !prefs.isFilterSingle())
      prefs.resetFilter();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the two filter keys (with or without the issuer id) matter. Clearing the tree makes the next getBranchTree call rebuild
    // it with the new categories.
    if (key != null && (key.startsWith(getString(R.string.preferencesFilterSingleKey))
            || key.startsWith(getString(R.string.preferencesFilterMultiKey)))) {
      branchTree = null;
    }
  }

  /**
   * Adds a listener to be notified about {@link Location} updates
   *
   * @param listener
   */
  @Override
  public void addLocationListener(LocationListener listener) {
    // Null listeners are ignored. Duplicates are not checked, so a listener added twice is called
    // twice per update.
    if (listener != null) {
      locationListeners.add(listener);
    }
  }

  /**
   * Add proximity alerts for the given partner (which must be in the cached partner list).
   */
  public void addProximityAlerts(long partnerId, float searchRadius) throws Exception {
    // Fails when the partner is not in the loaded issuer repository. The partner's old alerts are
    // removed first, so calling this again does not leave duplicate registrations.
    PartnerExportDto p = RepositoryFactory.getIssuerRepository().getPartnerById(partnerId);
    if (p == null) {
      throw new IllegalArgumentException("Partner " + partnerId + " doesn't exist");
    }

    removeProximityAlerts(partnerId);

    List<PendingIntent> intents = new ArrayList<PendingIntent>();
    // Branches without both coordinates get no alert. Each alert's intent carries the branch and
    // partner ids, and the branch id cast to int is used as the request code.
    for (PartnerBranchExportDto b : p.getBranches()) {
      if (b.getLatitude() != null && b.getLongitude() != null) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_BRANCHID, b.getId());
        intent.putExtra(EXTRA_PARTNERID, p.getId());

        PendingIntent pi = getGpsProvider().addProximityAlert(b.getLatitude(), b.getLongitude(), searchRadius,
                intent, (int) b.getId());
        intents.add(pi);
      }
    }

    // Partners without any located branch are not recorded, so removeProximityAlerts later finds
    // nothing for them.
    if (intents.size() > 0) {
      proximityIntents.put(partnerId, intents);
    }
  }

  /** Clear/remove saved preferences saved partners for proximity notifications. */
  public void clearProximityPartners() {
    // The service is started with the clear_partners extra set to true; what it clears is decided
    // inside GeofencingService.
    android.content.Intent in = new android.content.Intent(getApplicationContext(), GeofencingService.class);
    in.putExtra("clear_partners", true);
    startService(in);
  }

  /**
   * Create a voucher for the given partner & branch with the given value in the "vouchers_{username}.json", possibly
   * deleting existing ones.
   *
   * @return true if the voucher was stored, false if the voucher was discarded because there wasn't enough credit.
   */
  public boolean createVoucher(long partnerId, long branchId, boolean isRedeem, int value) {
    // The account check comes first and applies to coupons too. If value exceeds the account
    // value, the method returns false and changes nothing. For example, an account of 100 and a
    // regular voucher of 30 leave 70.
    boolean ret = false;
    if (value <= prefs.getAccountValue()) {
      // A missing username or a logged-out state throws instead of returning false.
      if (prefs.getUsername() == null || !prefs.isLoggedIn()) {
        throw new RuntimeException("User not logged in");
      } else {

        VoucherDto v = new VoucherDto();
        // A negative partner id throws. A negative branch id only leaves the branch unset.
        if (partnerId >= 0) {
          v.setPartnerId(partnerId);
        } else {
          throw new IllegalArgumentException("Voucher's partnerId can't be null");
        }

        if (branchId >= 0) {
          v.setBranchId(branchId);
        }

        v.setValue(value);
        Date redeemDate = new Date();
        // The redeem date is stored before the file is opened. getPartnerConfirmUrl later shows
        // it.
        prefs.setLastRedeemDate(redeemDate);
        v.setDateTime(ISODateFormatUtils.formatISODateTime(redeemDate));

        FileOutputStream fos = null;
        try {
          // MODE_PRIVATE opens the file without appending, so whatever saveVoucher writes replaces
          // the old contents.
          fos = openFileOutput(getVoucherLocation(prefs.getUsername()), MODE_PRIVATE);
        } catch (FileNotFoundException e) {
          return ret;
        }

        RepositoryFactory.getVoucherRepository().saveVoucher(v, fos);

        // coupon vouchers are remembered by partner id, regular vouchers reduce the account value
        if (isRedeem) {
          prefs.addRedeemedVoucherPartnerId(partnerId);
        } else { // regular Voucher
          prefs.setAccountValue(prefs.getAccountValue() - value);

        }
        // Queues a background send with sendEmpty false, so this voucher goes out at once if the
        // service can send.
        sendRedeemVouchersAsync(false, false, false);
        ret = true;
      }
    }
    return ret;
  }

  /** Delete the local redeem vouchers file */
  private void deleteRedeemVouchers(String username) {
    // Deleting the file makes the following doGetRedeem fail to open it and so create a fresh,
    // empty vouchers object for the same user.
    deleteFile(getVoucherLocation(username));
    RepositoryFactory.getVoucherRepository().unload();
    redeem = null;
    doGetRedeem();
  }

  /**
   * Returns false and logs instead of throwing, so loadAsync can report MSG_ISSUER_LOADING_FAILED.
   * Any exception, including missing data files, ends up here.
   */
  private boolean doGetIssuer() {
    boolean result = false;
    try {
      getAvailableIssuers();
      if (getIssuerId() <= 0) {

        // With asset folders export3 and export5 and no selection, issuer 3 is chosen.
        setIssuerId(getFirstAvailableIssuerId());
        Log.d(LOG_TAG, "issuer ID not set, setting it to default: " + getIssuerId());
      }
      long start = System.currentTimeMillis();
      Log.d(LOG_TAG, "loading issuer, issuerID = " + issuerId);
      checkDownloadedFolder(false);
      long end = System.currentTimeMillis();
      Log.d(getClass().getSimpleName(), "issuer loaded in " + (end - start) + " ms.");
      result = true;
    } catch (Exception ex) {
      Log.d(getClass().getSimpleName(), "loading issuer failed: " + ex.getMessage(), ex);
    }
    return result;
  }

  private void checkDownloadedFolder(boolean checkVersionDownloaded) throws Exception{
    // Looks for the highest data version already downloaded for this issuer.
    Long highestVersionFromDownloads = AppDataUtils.checkMaxVersionDirectory(getApplicationContext(),issuerId);

    if(highestVersionFromDownloads == 0L)
      downloadedVersion = null;

    // Reads the version inside the data.json that getAssetStream currently serves. That is the
    // bundled one when no download is active or when the download result was 0.
    Long latestAppDataVersion = FileUtils.findLatestAppDataVersionForJsonPath(getAssetStream(DATA_FILE_NAME));

    // A downloaded version wins only when it is newer. For example, a download of 12 against 10 in
    // data.json sets downloadedVersion to "12", and the streams below then come from the cache
    // folder.
    if (highestVersionFromDownloads != null &&(latestAppDataVersion == null || latestAppDataVersion < highestVersionFromDownloads))
      downloadedVersion = highestVersionFromDownloads.toString();

    // The file is opened again because the previous stream was consumed, and downloadedVersion may
    // have changed meanwhile. data.json is decrypted with DATA_KEY; category.json is read as it
    // is.
    InputStream is = getAssetStream(DATA_FILE_NAME);
    if (is == null) {
      throw new RuntimeException("data.json missing from export folder");
    }
    is = EncryptionUtils.decryptInputStream(is, EeuroConstants.DATA_KEY);

    //Loading Data
    issuer = RepositoryFactory.getIssuerRepository().loadFromData(getApplicationContext(), is, checkVersionDownloaded);

    //Loading Category
    is = getAssetStream(CATEGORY_FILE_NAME);
    if (is == null) {
      throw new RuntimeException("category.json missing from export folder");
    }
    RepositoryFactory.getCategoryRepository().loadFromData(is, checkVersionDownloaded);
  }


  /**
   * Returns the filename of the asset file for the given filename,
   * taking the currently loaded issuer into account.
   *
   * Replaces "export/" with "export{issuerId}/" (or the downloaded
   * data folder, if one is in use).
   * @param filename
   * @return
   *
   */
  public String getAssetFileName(String filename) {
    return getAssetFileName(filename, issuerId);
  }

  /**
   * Returns the filename of the asset file for the given filename,
   * taking the given issuer into account.
   *
   * Replaces "export/" with "export{issuerId}/" (or the downloaded
   * data folder, if one is in use).
   * @param filename
   * @param issuerId
   * @return
   */
  public String getAssetFileName(String filename, long issuerId) {
    // Only "export/..." paths with a positive issuer id are rewritten. Other names are returned
    // unchanged, so plain asset names pass straight through.
    if (filename != null && filename.startsWith("export/") && issuerId > 0) {
      if(downloadedVersion != null){
        filename = getFileNameFromDownloadOrAsset(filename, issuerId);
      }else{
        filename = getFileNameForAsset(filename, issuerId);
      }
    }
    return filename;
  }

  private String getFileNameFromDownloadOrAsset(String filename, long issuerId) {
      String path = getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + EXPORT_FOLDER_NAME + File.separator + EXPORT_FOLDER_NAME + issuerId + "_" + downloadedVersion;
      String fullPath = path + filename.substring(EXPORT_FOLDER_NAME.length());
      if(!AppDataUtils.isFallBack(getApplicationContext(),issuerId,downloadedVersion))
        fullPath = getFileNameForAsset(filename, issuerId);
      return fullPath;
    }

  private String getFileNameForAsset(String filename, long issuerId) {
      // "export/data.json" with issuer 7 becomes "export7/data.json".
      return "export"+issuerId + filename.substring(EXPORT_FOLDER_NAME.length());
    }

  /** Load the saved redeem vouchers from local file (if it exists) */
  private RedeemVouchersDto doGetRedeem() {
    // The file is read only when nothing is cached. Without a username a new object is created
    // instead, and a missing or unreadable file also leads to a new one.
    if (redeem == null) {
      if (prefs.getUsername() == null) {
        createNewRedeemVouchers();
      } else {
        FileInputStream fis = null;
        try {
          fis = openFileInput(getVoucherLocation(prefs.getUsername()));

          redeem = RepositoryFactory.getVoucherRepository().loadFromData(fis);

          // The device fields are refreshed after loading, so a stored file carries the current
          // device data when it is sent.
          fillDeviceFields(redeem);

        } catch (IOException e) {
          createNewRedeemVouchers();
        } catch (IllegalStateException ex) {
          // race condition: vouchers could have been set by another thread
        } finally {
          IOUtils.closeQuietly(fis);
        }
      }
    }
    return redeem;
  }

  private void createNewRedeemVouchers() {
    // Needs a loaded issuer. Anonymous issuers send no username, and they get the stored redeem
    // code instead.
    redeem = RepositoryFactory.getVoucherRepository().createNewRedeemVouchers(getIssuer().getId(),
            issuer.getAnonymous() ? null : prefs.getUsername(), prefs.getPassword());

    if (issuer.getAnonymous()) {
      redeem.setCode(prefs.getRedeemCode());
    }

    fillDeviceFields(redeem);
  }

  /**
   * Send voucher to the server
   *
   * @param sendEmpty
   *          send vouchers even if there are none
   * @param isStartup
   * @param login
   * @return the credit result of the server, -1 if nothing was sent
   * @throws Exception
   * @throws RuntimeException
   */
  public int doSendRedeemVouchers(boolean sendEmpty, boolean isStartup, boolean login) throws Exception {
    // The flag is cleared in the finally block whatever the outcome, including the early -1
    // return.
    if (vouchersSending) {
      throw new IllegalStateException("Vouchers are sending already");
    }
    vouchersSending = true;

    try {
      if (!hasNetworkConnection()) {
        throw new NoNetworkConnectionException();
      } else if (getIssuer() == null) {
        throw new RuntimeException("Issuer not loaded");
      } else {
        RedeemVouchersDto redeem = doGetRedeem();
        // At startup with no vouchers object, a minimal one with the issuer id and device fields
        // is sent instead.
        if (redeem == null && isStartup) {
          redeem = getStartupRedeem();
        }
        if (redeem == null) {
          throw new RuntimeException("Unknown error");
        }

        redeem.setOnStartup(isStartup);

        // A null or empty voucher list with sendEmpty false returns -1 without contacting the
        // server. Vouchers without a username throw.
        boolean empty = redeem.getVouchers() == null || redeem.getVouchers().size() == 0;

        if (empty && !sendEmpty) {
          return -1;
        } else if (prefs.getUsername() == null && !empty) {
          throw new RuntimeException("Not logged in");
        } else {

          Log.d(getClass().getSimpleName(), "" + "sending "
                  + (redeem.getVouchers() != null ? redeem.getVouchers().size() : 0)
                  + " vouchers" + (isStartup ? " (startup)" : ""));
          try {
            RedeemVouchersResponseDto response = getClient().redeemVouchers(redeem);

            // Server versions are compared as longs, for example "15" against the issuer's "12".
            // Any newer or first-known version starts a download unless one is still running.
            if (response.getLatestAppDataVersion() != null && (issuer.getLatestAppDataVersion()==null || Long.parseLong(response.getLatestAppDataVersion()) > Long.parseLong(issuer.getLatestAppDataVersion())) && (task == null || task.isDone() || task.isCancelled())){
              asyncExecuteDownloadTask();
              }

            prefs.setTotalNumberOfNews(response.getNumberOfNews());
            prefs.setRedeemedPartnerVoucherIds(response.getRedeemedPartnerVoucherIds());
            if (response.getCode() != null) {
              prefs.setRedeemCode(response.getCode());
            }

            // Outcomes by code. -3 sets the account to 0, shows a toast, marks the user logged in
            // and returns -3. -9999 leaves credit untouched and returns -2 for a login or 0
            // otherwise. -1 and -2 throw FailedLoginException. A value of 0 or more becomes the
            // credit.
            int value = response.getCredits();
            int credits;
            final int ERROR_CREDIT_RUN_OUT = -3;
            final int TOO_MANY_LOGIN_ATTEMPTS = -2;
            final int WRONG_USERPASS = -1;
            final int NO_SERVER_REDEEM = -9999;

            if (value == ERROR_CREDIT_RUN_OUT){
              prefs.setAccountValue(0);
              MiscUtils.postToast(getApplicationContext(), appHandler, R.string.textNoMoreCredits);
              credits = 0;
              prefs.setIsLoggedIn(true);
            } else if (value == NO_SERVER_REDEEM) {
              credits = -1;
              value = login ? TOO_MANY_LOGIN_ATTEMPTS : 0;
            } else if (value == WRONG_USERPASS || value == TOO_MANY_LOGIN_ATTEMPTS){ throw new FailedLoginException(); }
            else if (value < 0) {
              // Other negative codes return here, before the vouchers are deleted, so they stay
              // queued for the next send.
              return value;
            } else {
              credits = value;
              prefs.setIsLoggedIn(true); // even when there are no vouchers this should be set
            }

            // Update credits on success. We don't update credit for anonymous issuer
            if(!getIssuer().getAnonymous() && credits >= 0) {
              prefs.setAccountValue(credits);
            }

            // Be careful to remove it in any case we send vouchers (since vouchers
            // will be sent to the server for all types of users).
            if (prefs.getUsername() != null) {
              // Remove sent vouchers, but re-create the file
              deleteRedeemVouchers(prefs.getUsername());
            }

            return value;
          } catch (RuntimeException e) {
            // Runtime failures from the client or the parsing are wrapped. Checked exceptions pass
            // through unchanged.
            throw new RuntimeException("Transmit error", e);
          }
        }
      }
    }finally {
      vouchersSending = false;
    }
  }

  /** to asynchronous download the app data version, extract the zip file and load fallback data in
   * the issuer and category repositories when the version is valid. **/
  private void asyncExecuteDownloadTask() throws InterruptedException, ExecutionException {
    // A single-thread executor is made for each download. shutdown lets the submitted job finish
    // while refusing new ones.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    task = executor.submit(new Runnable() {
      public void run() {
        try {
          // Download and extraction come first, then checkDownloadedFolder reloads both
          // repositories from the newest folder. Failures are only printed, so the previous data
          // stays loaded.
          downloadAppDataVersionAndUnzip();
          checkDownloadedFolder(true);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    executor.shutdown(); // To prevent the excecutor from accepting incoming tasks
    // The calling thread, the voucher sender, blocks for up to 10 seconds. After that the job
    // keeps running, and task stays not-done, which blocks another download from starting.
    executor.awaitTermination(10, TimeUnit.SECONDS);
    System.out.println("Executor Thread done with their task");
  }

  /** to download the app data version ,save it in to cache Directory, calls {@link ZipUtils}
   * to extract the content of the zip file
   * cache/appdata.zip will be extracted in cache/export
   * **/
  public void downloadAppDataVersionAndUnzip() throws IOException {
    // Any old zip is deleted first. The issuer's data zip is then downloaded to cache/appdata.zip
    // and extracted under cache/export, which checkDownloadedFolder scans.
    String zipPath = getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + APP_DATA_ZIP_NAME;
    File file = new File(zipPath);
    if(file.exists())file.delete();
    String exportPath = getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + EXPORT_FOLDER_NAME;
    getClient().downloadZip(ApiUrls.appData(issuer.getId()),zipPath);
    ZipUtils.unZipFIle(zipPath,exportPath);
  }


  /** Used by the dialogs in LoadingActivities to switch back to the main page. */
  public void goBackToMain() {
    // Used by the dialogs in LoadingActivities to return to the main page.
    Intent i = getBackToMainIntent();
    startActivity(i);
  }

  /* Create a new Intent for the app main page. */
  private Intent getBackToMainIntent() {
    // NEW_TASK is required when starting from the Application context. CLEAR_TASK removes the
    // existing back stack, so the main page is the only activity left.
    Intent i = new Intent(getApplicationContext(), EeuroMainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return i;
  }

  /** Get the branch map (load it if necessary). */
  public QuadTree<GroupedBranchLocation> getBranchTree() {
    // Throws before an issuer is loaded. The tree is built once from the grouped branches that
    // match getFilterCategories() and then reused.
    if (getIssuer() == null) {
      throw new IllegalStateException("issuer not loaded");
    }

    if (branchTree == null) {
      branchTree = EeuroUtils.createBranchTree(RepositoryFactory.getIssuerRepository().searchGroupedBranches(
              null, getFilterCategories()));
    }
    return branchTree;
  }

  private void fillDeviceFields(RedeemVouchersDto redeem) {
    // Fills in the device id, the SDK level as a string and the model name, which every vouchers
    // request carries.
    redeem.setDeviceId(getAndroidId());
    redeem.setMobileOS(String.valueOf(android.os.Build.VERSION.SDK_INT));
    redeem.setMobileDevice(android.os.Build.MODEL);
  }

  /** Get the client (create it if necessary) */
  public IPartnerClient getClient() {
    // Throws before an issuer is loaded. Once created, the client keeps that issuer's server URL
    // until cleanup.
    if (client == null) {
      if (getIssuer() == null) {
        throw new IllegalStateException("Issuer not loaded, client can't be accessed");
      } else {
        client =  ClientFactory.getPartnerClient(getIssuer().getServerUrl(), shouldIgnoreServerCertificates());
      }
    }
    return client;
  }

  private ConnectivityManager getConnectivityManager() {
    if (connectivityManager == null) {
      connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }
    return connectivityManager;
  }

  /** Get the current GPS position as GeoPoint. */
  public GeoPoint getCurrentGpsPoint() {
    return getGpsProvider().getCurrentPoint();
  }

  /** Get the current GPS position as PointDto. */
  public PointDto getCurrentGpsPointDto() {
    return getGpsProvider().getCurrentPointDto();
  }

  /** Get the current location. */
  @Override
  public Location getCurrentLocation() {
    return getGpsProvider().getCurrentLocation();
  }

  /**
   * Synchronized because the UI thread and the background threads can both call it first, and only
   * one provider may register appHandler.
   */
  private synchronized GPSProvider getGpsProvider() {
    if (gpsProvider == null) {
      gpsProvider = new GPSProvider(this);
      gpsProvider.addHandler(appHandler);
    }
    return gpsProvider;
  }

  public IssuerExportDto getIssuer() {
    return issuer;
  }

  /** Get the configured issuer color as Integer */
  public Integer getIssuerColor() {
    // Returns 0 when no issuer is loaded and null for a missing or empty color. Otherwise the hex
    // string is parsed with "#" in front, for example "FF0000" gives 0xFFFF0000.
    Integer c;
    if (getIssuer() == null) {
      c = 0;
    } else {
      String clr = getIssuer().getButtonColor();
      c = clr == null || "".equals(clr) ? null : Color.parseColor("#" + clr);
    }

    return c;
  }

  /**
   * Launch an asynchronous charge request for the given charging code. The result is sent to all registered
   * callback handlers.
   */
  public synchronized void loadAsyncIssuerCharge(Handler handler, String code) {
    // The handler is queued even when a charge is already running. It then receives that charge's
    // result, and its own code is not used.
    synchronized (chargeCallbacks) {
      chargeCallbacks.add(handler);
    }

    if (!chargeLoading) {
      chargingCode = code;
      chargeLoading = true;
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (!hasNetworkConnection()) {
              throw new NoNetworkConnectionException();
            }
            ChargingCodeMobileDto value;
            synchronized (this) {
              value = createChargingCodeMobileDto(chargingCode);
            }

            // Each queued handler gets a message with what set to the total credit, arg1 set to
            // the credited amount and arg2 set to 0.
            RedeemVouchersResponseDto responseDto = getClient().issuerCharge(value);
            int credit = responseDto.getCredits();
            int chargeResult = responseDto.getCreditsCharged();
            addCallBackMessage(credit, chargeResult);
          } catch (NoNetworkConnectionException e) {
            // Without a network, the handlers get what -6 and arg1 0.
            addCallBackMessage(CHARGE_CONNECTION_FAILED, ZERO_INT_ARG);
            return;
          } catch (RuntimeException e) {
            // A server, client or parsing error, or no loaded issuer: the handlers get what -4.
            addCallBackMessage(PartnerClientErrorConstants.UNKNOWN_ERROR, ZERO_INT_ARG);
          } finally {
            // Runs on every exit from the thread, so a new charge can start after a success or a
            // failure.
            chargeLoading = false;
          }
        }
      }).start();
    }
  }

  /**
   * Sends to all queued handlers and clears the list under its lock, so each handler is notified
   * once.
   */
  private void addCallBackMessage(int credit, int chargeResult) {
    synchronized (chargeCallbacks) {
      for (Handler handler : chargeCallbacks) {
        Message.obtain(handler, credit, chargeResult, ZERO_INT_ARG).sendToTarget();
      }
      chargeCallbacks.clear();
    }
  }

  /**
   * The request carries the code, the selected issuer id, the stored credentials and the same
   * device fields that vouchers carry.
   */
  private synchronized ChargingCodeMobileDto createChargingCodeMobileDto(String chargingCode) {
    ChargingCodeMobileDto value = new ChargingCodeMobileDto();
    value.setCode(chargingCode);
    value.setIssuerId(issuerId);
    value.setUsername(prefs.getUsername());
    value.setPassword(prefs.getPassword());
    value.setDeviceId(getAndroidId());
    value.setMobileDevice(android.os.Build.MODEL);
    value.setMobileOS(String.valueOf(android.os.Build.VERSION.SDK_INT));
    return value;
  }

  /** Get confirm page url (including explanation and texts */
  public String getPartnerConfirmUrl(long partnerId, int value) {
    // The partner must exist, because its category id is read without a check. A missing category
    // only leaves the tag empty.
    PartnerExportDto partner = RepositoryFactory.getIssuerRepository().getPartnerById(partnerId);

    CategoryDto cat = RepositoryFactory.getCategoryRepository().getCategoryById(partner.getCategoryId());

    // The parameters are added in order: accountValue, redeemedValue, showBarcode, redeemDate,
    // name, tag, partnerId, then the code, voucher and logo fields.
    String uri = getAssetUrlWithParameter(PARTNER_CONFIRM_LOCATION, PARAM_ACCOUNT_VALUE,
            prefs.getAccountValue());
    uri = addGetParameter(uri, PARAM_REDEEM_AMOUNT, value);
    uri = addGetParameter(uri, PARAM_SHOW_BARCODE, partner.getShowBarcode());
    // The date is the last one stored by createVoucher.
    uri = addGetParameter(uri, PARAM_REDEEM_DATE, MiscUtils.formatDateAndTime(prefs.getLastRedeemDate()));
    uri = addGetParameter(uri, PARAM_NAME, partner.getName());
    uri = addGetParameter(uri, PARAM_TAG, cat == null ? "" : cat.getName());
    uri = addGetParameter(uri, PARAM_PARTNER_ID, partnerId);

    // Either the stored redeem code is passed, or showRedemptionCode=false so the page hides it.
    if (partner.getShowRedemptionCode()) {
      uri = addGetParameter(uri, PARAM_REDEEM_CODE, prefs.getRedeemCode());
    } else {
      uri = addGetParameter(uri, PARAM_SHOW_REDEEM_CODE, String.valueOf(false));
    }
    uri = addGetParameter(uri, PARAM_IS_VOUCHER, partner.getVoucher());
    if (partnerHasLogo(partnerId)) {
      // The logo URL is encoded only below Jelly Bean; on newer versions it is appended raw.
      uri = addGetParameter(uri, PARAM_LOGO_IMG, getAssetUrl(String.format(
              PARTNER_ICON_LOCATION, partnerId)), Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN);
    } else {
      uri = addGetParameter(uri, PARAM_HAS_LOGO, String.valueOf(false));
    }
    return uri;
  }

  private boolean partnerHasLogo(long partnerId) {
    // Opens the drawable just to test for it. Because getPartnerIcon falls back to the -1 default
    // icon, this is true when either icon can be opened.
    return getPartnerIcon(partnerId) != null;
  }

  /** Get intent to start {@link PartnerDetailActivity} (without transmitting a loaded partner) */
  public Intent getPartnerDetailIntent(long initialId, long branchId) {
    // No partner list, so the detail page gets only the partner and branch extras.
    return getPartnerDetailIntent(initialId, branchId, null, -1);
  }

  /** Get intent to start {@link PartnerDetailActivity} */
  public Intent getPartnerDetailIntent(long initialId, long branchId, long[] partners, int currentIndex) {
    Intent i = new Intent(getApplicationContext(), PartnerDetailActivity.class);

    // A negative branch id leaves the branch extra out.
    if (branchId >= 0) {
      i.putExtra(EXTRA_BRANCHID, branchId);
    }

    // The list extras are added only for a non-empty array with currentIndex below its length, and
    // a negative index is stored as 0. For example, length 3 with index 5 adds no list extras.
    if (partners != null && partners.length > currentIndex && partners.length > 0) {
      i.putExtra("partner_index", currentIndex < 0 ? 0 : currentIndex);
      i.putExtra("partners", partners);
    }

    i.putExtra(EXTRA_PARTNERID, initialId);

    return i;
  }

  /** Get partner detail url */
  public String getPartnerDetailUrl(long partnerId, boolean isVoucher) {
    // The page gets accountValue, then isLoggedIn, isVoucher and isVouched.
    String uri = getAssetUrlWithParameter(String.format(PARTNER_DETAIL_LOCATION, partnerId),
            PARAM_ACCOUNT_VALUE,
            prefs.getAccountValue());
    uri = addGetParameter(uri, PARAM_IS_LOGGED_IN, prefs.isLoggedIn());
    uri = addGetParameter(uri, PARAM_IS_VOUCHER, isVoucher);
    boolean isVouched = false;
    // With redeemed ids {4, 9} and partner 9 the flag becomes true. The preference array is read
    // again on each pass.
    for (int i = 0; i < prefs.getRedeemedPartnerVoucherIds().length; ++i) {
      if (prefs.getRedeemedPartnerVoucherIds()[i] == partnerId) {
        isVouched = true;
      }
    }
    uri = addGetParameter(uri, PARAM_IS_VOUCHED, isVouched);
    return uri;
  }

  /** Get issuer charge url */
  public String getIssuerChargeUrl() {
    // Charge page with the current account value and login flag.
    String uri = getAssetUrlWithParameter(ISSUER_CHARGE_LOCATION,
            PARAM_ACCOUNT_VALUE,
            prefs.getAccountValue());
    uri = addGetParameter(uri, PARAM_IS_LOGGED_IN, prefs.isLoggedIn());
    return uri;
  }

  /** Get customer card url */
  public String getIssuerCustomerCardUrl() {
    // The username is passed as the customercard parameter; a null username leaves it out of the
    // query.
    String uri = getAssetUrlWithParameter(ISSUER_CUSTOMER_CARD_LOCATION, CUSTOMER_CARD, prefs.getUsername());
    uri = addGetParameter(uri, PARAM_IS_LOGGED_IN, prefs.isLoggedIn());
    return uri;
  }

  /**
   * Gets the logobutton icon for specific partner in {issuerId}folder as Drawable. If not returns default
   * partner
   *
   * @param partnerId
   */
  public Drawable getPartnerIcon(long partnerId) {
    // Lookup order: with a download active, the file system at the icon path and then at the -1
    // default icon path, then the APK assets at both names. Returns null only when none of them
    // opens.
    String fName = getPartnerIconFilename(partnerId);
    BitmapDrawable icon = null;
    if(downloadedVersion!=null) {
      try {
        icon = new BitmapDrawable(getResources(), new FileInputStream(fName));
        return icon;
      }catch (FileNotFoundException fe){
        try {
          icon = new BitmapDrawable(getResources(), new FileInputStream(getPartnerIconFilename(-1)));
          return icon;
        }catch (FileNotFoundException ex){
          ex.printStackTrace();
        }
      }
    }try{
      // Reached when no download is active or when both file reads failed.
      icon = new BitmapDrawable(getResources(), getAssets().open(fName));
    }catch (IOException e){
      try {
        icon = new BitmapDrawable(getResources(), getAssets().open(getPartnerIconFilename(-1)));
      } catch (IOException ioException) {
        icon = null;
      }
    }
    return icon;
  }

  // return name of partner icon file
  private String getPartnerIconFilename(long partnerId) {
    return getAssetFileName(String.format(PARTNER_ICON_LOCATION, partnerId));
  }

  /** Return the current redeem vouchers object */
  public RedeemVouchersDto getRedeemVouchers() {
    return redeem;
  }

  /**
   * Minimal request with only the issuer id, the startup flag and device fields, with no vouchers
   * or credentials.
   */
  private RedeemVouchersDto getStartupRedeem() {
    RedeemVouchersDto st = new RedeemVouchersDto();
    st.setIssuerId(getIssuer().getId());
    st.setOnStartup(true);
    fillDeviceFields(st);
    return st;
  }

  /**
   * Get device unique issuer code if it's not null (Unique to both device and the app which is using
   * specific issuer data)
   */
  public long getUniqueDeviceAndIssuerCode() {
    // Needs a loaded issuer. For example, a device id hash of 10 and issuer 7 give 10*31+7 = 317.
    return getAndroidId().hashCode() * 31L + getIssuer().getId();
  }

  /**
   * @param username
   * @return
   */
  private String getVoucherLocation(String username) {
    // Username "u1" gives "vouchers_u1.json" in the app's private files.
    return String.format(VOUCHER_LOCATION, username);
  }

  /** Get the "welcome" page's URI */
  public String getWelcomePageUrl() {
    String url = getAssetUrlWithParameter(ABOUT_FILE_NAME, PARAM_ACCOUNT_VALUE,
            prefs.getAccountValue());
    url = addGetParameter(url, PARAM_IS_LOGGED_IN, prefs.isLoggedIn());
    return url;
  }

  /**
   * Launch asynchronous partner loading for the currently selected issuer
   */
  @Override
  public synchronized void loadAsync(final Handler callbackHandler, final boolean calledByService) {
    // Same queueing as loadAsyncIssuerCharge, in a list of its own: the handler always joins the
    // list, and only the first caller starts a thread.
    synchronized (loadingCallbacks) {
      loadingCallbacks.add(callbackHandler);
    }

    if (!issuerLoading) {
      issuerLoading = true;

      // start loading in new Thread
      new Thread() {

        @Override
        public void run() {
          try {
            // cleanup sets prefs to null, so getPreferences must run before doGetIssuer and
            // doGetRedeem, which use the field directly.
            cleanup();
            getPreferences();
            if (!doGetIssuer()) {
              Message m = Message.obtain();
              m.what = MSG_ISSUER_LOADING_FAILED;
              // Only the starting handler hears about the failure. Other queued handlers stay in
              // the list until a later load drains it.
              callbackHandler.sendMessage(m);
              return;
            }

            updateNewsErrorFilenames();

            doGetRedeem();
            // Loads started by a service skip building the branch tree.
            if (!calledByService) {
              getBranchTree();
            }

            synchronized (loadingCallbacks) {
              for (Handler h : loadingCallbacks) {
                // Don't clear the handlers, will clear later after messages
                // are sent out

                Message.obtain(h, MSG_ISSUER_COMPLETED).sendToTarget();
                // and CpApplication's code, for the cp services that wait for it
                Message.obtain(h, MSG_LOADING_COMPLETED).sendToTarget();
              }
              // Now we know that messages have been sent and we can clear
              // the callbacks
              loadingCallbacks.clear();
            }
            // Proximity alerts and GCM registration are refreshed only after the handlers have
            // been told that loading finished.
            updateBroadcastServices();
          } finally {
            // Cleared even when the load failed or threw, so a later call can retry.
            issuerLoading = false;
          }
        }
      }.start();
    }
  }

  @Override
  protected void cleanup() {
    // updateBroadcastServices runs before prefs is set to null, because it reads the field
    // directly.
    super.cleanup();
    RepositoryFactory.cleanup();
    updateBroadcastServices();

    issuer = null;
    client = null;
    branchTree = null;
    prefs = null;
    redeemAmount = 0;
    redeem = null;
  }

  /**
   * try to login with the given credentials.
   *
   * @return true if login can be tried (doesn't check validity of credentials, that's done on server side)
   */
  public boolean login(String username, String password) {
    // Returns false without trying while a send is running.
    boolean ret = false;
    if (!vouchersSending) {


      // check login: check fixed username first
      String fixedUsername = getIssuer().getFixedUsername();
      // When the issuer has a fixed username, the typed username must match it, ignoring case, or
      // start with the demo prefix. The password is then used as the username, for example fixed
      // "shop" with input "SHOP"/"1234" becomes doLogin("1234", null). A mismatch shows the
      // wrong-credentials dialog and returns false.
      if (!StringUtils.isBlank(fixedUsername)) {
        // only allow login if username matches fixed username or if it's an AppStore username
        if (fixedUsername.equalsIgnoreCase(username) || username.startsWith(APPLE_DEMO_PREFIX)) {
          // login with the password as username
          ret = doLogin(password, null);
        } else {
          loginFailed(EeuroConnectivityService.ERROR_WRONG_CREDENTIALS, false, true);
        }
      } else {
        ret = doLogin(username, password);
      }

    }
    return ret;
  }

  private boolean doLogin(String username, String password) {
    // The old user is logged out without sending, so their vouchers object is dropped before the
    // new credentials are stored.
    if (prefs.isLoggedIn()) {
      logout(false);
    }

    prefs.setCredentials(username, password);
    if (redeem != null) {
      redeem.setUsername(username);
      redeem.setPassword(password);
    }
    // Sends with sendEmpty, isLogin and isStartup all true. It always returns true, because the
    // credentials are checked by the server later.
    sendRedeemVouchersAsync(true, true, true);
    Log.d(getClass().getSimpleName(), "LOGIN: " + username);
    return true;
  }

  public void loginFailed(final int errorCode, final boolean sendBack, final boolean isWrongCredentials) {
    // show is computed before the login flag is cleared, so wrong credentials are shown when the
    // user was logged in or the caller says so.
    sendCallback(MSG_LOGIN_FAILED);
    final boolean show = prefs.isLoggedIn() || isWrongCredentials;
    prefs.setIsLoggedIn(false);
    appHandler.post(new Runnable() {

      @Override
      public void run() {
        int id;
        // Error codes: no network, a server failure, and wrong credentials, which shows nothing
        // unless show is true. Any other code gives the generic text.
        if (errorCode == EeuroConnectivityService.ERROR_NO_NETWORK) {
          id = R.string.textLoginFailedNoNetwork;
        } else if (errorCode == EeuroConnectivityService.ERROR_SERVER) {
          id = R.string.textLoginFailedServer;
        } else if (errorCode == EeuroConnectivityService.ERROR_WRONG_CREDENTIALS) {
          if (show) {
            id = R.string.textLoginFailedWrongCredentials;
          } else {
            return;
          }
        } else {
          id = R.string.textLoginFailedOther;
        }

        // With sendBack set, the dialog also gets the back-to-main intent.
        MiscUtils.showMessageDialog(EeuroApplication.this, getString(id), "",
                sendBack ? getBackToMainIntent() : null);
      }
    });
  }

  /**
   * Resets the last news id first so the news page shows the newest items, then shows a toast and
   * notifies the callbacks.
   */
  public void loginSuccess() {
    // Reset lastNewsId to show newest news next time the newsActivity
    // is opened
    getNewsRepository().resetLastNewsId();

    MiscUtils.postToast(getApplicationContext(), appHandler, R.string.textLoginSuccess);
    sendCallback(MSG_LOGIN_SUCCESS);
  }

  public void logout(boolean sendVouchers) {
    // Drops the repository's cached vouchers and the in-memory object. The voucher file stays.
    RepositoryFactory.getVoucherRepository().unload();

    prefs.setIsLoggedIn(false);
    redeem = null;
    if (sendVouchers)
      sendStartupCall();
  }

  public void onMainActivityStarted() {
    Date now = new Date();
    Date lastUsageDate = prefs.getLastUsageDate();
    // Startup is true with no stored date, or when now is later and on another day. Last use at
    // 23:00 and now 08:00 the next day gives true; a second start the same day gives false.
    boolean startup = lastUsageDate == null || now.after(lastUsageDate) && !MiscUtils.isSameDay(now, lastUsageDate);
    Log.d(getClass().getSimpleName(), String.format("onMainActivityStarted(), startup = " + startup));
    if (startup) {
      // Send the startup call only for the first time when app is being
      // launched or new day in case the app is in background
      sendStartupCall();

      prefs.setLastUsageDate(now);
    } else {
      // On the same day, pending vouchers are sent with sendEmpty true instead of a startup call.
      sendRedeemVouchersAsync(true, false, false);
    }
  }

  @Override
  public void onActivityResume(Activity activity) {
    super.onActivityResume(activity);
    // The first resume of an activity only records it. A repeated resume of the same activity
    // opens issuer select when shouldDisplayIssuerSelect allows.
    if (currentActivity == activity && shouldDisplayIssuerSelect()) {
      startIssuerSelect();
    } else {
      this.currentActivity = activity;
    }
  }

  @Override
  public void onActivityPause(Activity activity) {
  }

  private void startIssuerSelect() {
    Intent i = new Intent(getApplicationContext(), IssuerSelectActivity.class);
    // Starting from the recorded activity keeps the task. Without one, the Application context
    // needs NEW_TASK.
    if (currentActivity != null) {
      i.putExtra(EXTRA_CURRENT_ACTIVITY, currentActivity.getComponentName());
      currentActivity.startActivity(i);
    } else {
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    }
  }

  @Override
  protected void onNewsReceived(String newsId, String titel, String details) {
    // Incoming news triggers a send with sendEmpty true.
    super.onNewsReceived(newsId, titel, details);

    // Send automatic "vouchers" to the server
    sendRedeemVouchersAsync(true, false, false);
  }

  /*
   * Remove all currently active proximity alerts.
   */
  private void removeAllProximityAlerts() {
    // Every partner with registered alerts, also one no longer in the saved list.
    Long[] oldPartners = proximityIntents.keySet().toArray(new Long[0]);

    if (oldPartners != null) {
      Log.d(getClass().getSimpleName(), "removing proximity alert for " + oldPartners.length + " partners");
      for (long pId : oldPartners) {
        removeProximityAlerts(pId);
      }
    }
  }

  @Override
  public void removeLocationListener(LocationListener listener) {
    locationListeners.remove(listener);
  }

  /** Removes all currently active alerts for the given partner (given by id). **/
  public void removeProximityAlerts(long pId) {
    // remove both returns and forgets the entry, so a second call for the same partner does
    // nothing.
    Iterable<PendingIntent> pis = proximityIntents.remove(pId);
    if (pis != null) {
      // every branch of the partner has its own pending intent
      for (PendingIntent pi : pis) {
        getGpsProvider().removeProximityAlert(pi);
      }
    }
  }

  /**
   * Fire sendRedeemVouchers as an intent <br />
   * Only used for updating reward points
   *
   * @param sendEmpty
   * @param isLogin
   * @param isStartup
   */
  private void sendRedeemVouchersAsync(boolean sendEmpty, boolean isLogin, boolean isStartup) {
    // The action is built by getFullIntentAction from "CONNECTIVITY_SERVICE". The extras are read
    // by the service that handles it.
    Intent i = new Intent(getFullIntentAction("CONNECTIVITY_SERVICE")).setPackage(getPackageName());
    i.putExtra("send_empty", sendEmpty);
    i.putExtra("login", isLogin);
    i.putExtra("is_startup", isStartup);

    // action code for sending vouchers
    i.putExtra("action", EeuroConnectivityService.ACTION_SEND_VOUCHERS);
    startService(i);
  }

  /** Send a 0-credits vouchers call to the server */
  private void sendStartupCall() {
    Log.d(getClass().getSimpleName(), "sending startup call");
    sendRedeemVouchersAsync(true, false, true);
  }

  /**
   * Check if a proximity broadcast for the given branch of the given partner should be displayed.
   */
  public boolean shouldNotifyProximityPartner(long partnerId, long branchId) {
    // True only when partnerId is in the saved notification list; a null list gives false.
    long[] pids = prefs.getProximityNotificationPartners();
    if (pids != null) {
      for (Long pid : pids) {
        if (pid == partnerId) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void startLoading(Activity currentActivity) {
    startLoading(currentActivity, false);
  }

  public void startLoading(Activity currentActivity, boolean saveIntent) {
    // A negative id opens issuer select instead. Otherwise LoadingActivity replaces the caller,
    // which is finished, and can carry the caller's intent as restore_intent.
    if (getIssuerId() >= 0) {
      Intent loading = new Intent(getApplicationContext(), LoadingActivity.class);
      loading.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      if (saveIntent && currentActivity.getIntent() != null) {
        loading.putExtra("restore_intent", currentActivity.getIntent());
      }
      currentActivity.startActivity(loading);
      currentActivity.finish();
    } else
      startIssuerSelect();
  }

  /**
   * @param id
   */
  public void setIssuerId(long id) {
    issuerId = id;
  }

  /**
   * Returns false when no provider is available, so the caller does not wait for a coarse fix.
   */
  private boolean requestCoarseLocation() {
    boolean result = false;
    try {
      getGpsProvider().getSingleLocation(false);
      result = true;
    } catch (NoGpsProviderAvailableException e) {
      // no gps -> ignore
    }
    return result;
  }

  @Override
  public boolean startLocationService() {
    boolean result = true;

    // A single coarse fix is requested only when no location is known. coarseRequesting is set
    // only if that request was issued.
    if (getCurrentLocation() == null) {
      if (requestCoarseLocation()) {
        Log.d(getClass().getSimpleName(), "requesting single coarse location");
        coarseRequesting = true;
      }
    }
    // Continuous updates are then started. The method returns false only when no GPS provider is
    // available for them.
    try {
      getGpsProvider().startLocationService(GPS_UPDATE_INTERVAL, GPS_MIN_DISTANCE);
      getGpsProvider().startListening();
    } catch (NoGpsProviderAvailableException e) {
      result = false;
    }
    return result;
  }

  public void startLogin(Context context, int flags) {
    // The caller chooses the flags and the context; the intent is built from the Application
    // context.
    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class).addFlags(flags);
    context.startActivity(loginIntent);
  }

  public void startPartnerDetail(long partnerId, Long branchId) {
    startPartnerDetail(partnerId, branchId, (long[]) null, -1);
  }

  /**
   * If partners != null, <br/>
   * selectedPartnerIndex should be set (!= -1)
   *
   * @param partnerId
   * @param branchId
   * @param partners
   * @param selectedPartnerIndex
   */
  public void startPartnerDetail(long partnerId, Long branchId, Collection<Long> partners, int selectedPartnerIndex) {
    // partners must not be null here. It is copied in iteration order into the long[] that the
    // intent extra needs.
    long[] pa = new long[partners.size()];
    int ii = 0;
    for (Long pid : partners) {
      pa[ii++] = pid;
    }
    startPartnerDetail(partnerId, branchId, pa, selectedPartnerIndex);
  }

  public void startPartnerDetail(long partnerId, Long branchId, long[] partners, int selectedPartnerIndex) {
    boolean branchFound = false;
    // A branch is guessed only when none was given, an issuer is loaded and a location is known.
    // The nearest located branch is taken only if its distance is below 2, so 1.5 selects it and
    // 2.0 does not.
    if (branchId == null && getIssuer() != null && getCurrentLocation() != null) {
      PartnerExportDto pd = RepositoryFactory.getIssuerRepository().getPartnerById(partnerId);
      PointDto point = getCurrentGpsPointDto();
      PartnerBranchExportDto pb = EeuroUtils.findNearestBranch(pd, point);
      if (pb != null && pb.getLatitude() != null && pb.getLongitude() != null) {
        double maxDistance = 2;
        double distance = EeuroGeoUtils.distance(pb.getLatitude().doubleValue(), pb.getLongitude().doubleValue(),
                point.getLatitude().doubleValue(), point.getLongitude().doubleValue());
        if (distance < maxDistance) {
          branchFound = true;
          branchId = pb.getId();
        }
      }
    }

    // A null branch becomes -1, so getPartnerDetailIntent leaves out the branch extra. NEW_TASK is
    // needed because this starts from the Application context.
    Intent intent = getPartnerDetailIntent(partnerId, branchId == null ? -1 : branchId, partners, selectedPartnerIndex);
    intent.putExtra(EXTRA_BRANCH_ID_FROM_LOCATION, branchFound);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);

  }

  @Override
  public void stopLocationService() {
    // Only stops listening; the provider object is kept for the next start.
    getGpsProvider().stopListening();
  }

  /** Update registrations for broadcasts and notifications. */
  public void updateBroadcastServices() {

    // Reads prefs directly, so it needs prefs to be set.
    boolean isGeoFencing = prefs.isGeofencingActive();
    float radius = prefs.getProximityRadius();
    long[] pids = prefs.getProximityNotificationPartners();

    // Remove old notifications first
    removeAllProximityAlerts();

    if (pids != null && pids.length > 0 && isGeoFencing) {

      Log.d(getClass().getSimpleName(), "adding proximity alert for " + pids.length + " partners radius " + radius);
      try {
        for (long pId : pids) {
          addProximityAlerts(pId, radius);
        }
      } catch (Exception e) {
        Log.d(getClass().getSimpleName(), "exception in updateBroadcastServices", e);
      }
    }
    prefs.setProximityRadius(null);

    try {
      // GCM registration is refreshed on every call. Only UnsupportedOperationException is caught
      // and logged.
      updateGcmRegistration();
    } catch (UnsupportedOperationException ex) {
      Log.d(LOG_TAG, "couldn't register for GCM", ex);
    }
  }

  public int getRedeemAmount() {
    return redeemAmount;
  }

  public void setRedeemAmount(int redeemAmount) {
    this.redeemAmount = redeemAmount;
  }

  /**
   * Manual QR page URL for the selected issuer.
   */
  public String getManualQrPageUrl() {
    return getAssetUrl(MANUAL_QR_PAGE_LOCATION);
  }

  /**
   * Checks if the given indicated branch belongsTo this issuer on server
   *
   * @param branch
   * @param result
   * @return false if no connection
   */
  public boolean checkBranchId(final PartnerBranch branch, final ICheckQrScanResult result) {
    // Returns false without a network and starts nothing. Otherwise the server answer is handled
    // on a new thread, and the method returns true at once.
    if (!hasNetworkConnection()) {
      return false;
    } else {
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            boolean serverCheckResult = getClient().checkBranchBelongsToIssuer(getIssuer().getId(),
                    branch.partner.getId(), branch.getBranchId());
            // On a match, a toast is shown and the callback is posted to appHandler, so it runs on
            // the UI thread. A mismatch only shows a toast.
            if (serverCheckResult) {
              MiscUtils.postToast(getApplicationContext(), appHandler, R.string.branchCheckOK);
              appHandler.post(new Runnable() {

                @Override
                public void run() {
                  result.onCheckQrResult(branch);
                }

              });
            } else {
              MiscUtils.postToast(getApplicationContext(), appHandler, R.string.branchCheckNotOK);
            }
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "checkBranchId() error: " + e.toString()
                    + (e.getCause() != null ? ", " + e.getCause() : ""));
            MiscUtils.showMessageDialog(getApplicationContext(), R.string.branchCheckFailure);
          } finally {
            // Runs on every exit from the thread, so the dialog opened by doCheckQrScanResult is
            // closed after success, mismatch or error; posted, so it comes after that dialog opens.
            appHandler.post(new Runnable() {

              @Override
              public void run() {
                dismissProgressDialog();
              }
            });
          }
        }
      }).start();
      return true;
    }
  }

  public void checkQrScanResult(int resultCode, Intent intent, long shouldBePartnerId, Activity activity,
                                ICheckQrScanResult result) {
    // Branches are reported here only if they were resolved at once with an id above 0. Branches
    // sent to the server are reported later by checkBranchId.
    PartnerBranch branch = doCheckQrScanResult(resultCode, intent, shouldBePartnerId, activity, result);
    if (branch != null && branch.getBranchId() > 0) {
      result.onCheckQrResult(branch);
    }
  }

  private PartnerBranch doCheckQrScanResult(int resultCode, Intent intent, long shouldBePartnerId,
                                            Activity activity, ICheckQrScanResult result) {
    PartnerBranch branch = null;
    if (resultCode == Activity.RESULT_OK) {
      // Missing extras default to -1 and false.
      long branchId = intent.getLongExtra(EXTRA_BRANCHID, -1);
      long partnerId = intent.getLongExtra(EXTRA_PARTNERID, -1);
      boolean branchIdChecked = intent.getBooleanExtra(EXTRA_BRANCHID_CHECKED, false);

      IIssuerRepository rep = RepositoryFactory.getIssuerRepository();
      PartnerBranchExportDto b = rep.getPartnerBranchById(partnerId, branchId);
      PartnerBranch pb = null;
      // A branch unknown to the repository is wrapped with its raw id, so the server can still be
      // asked about it.
      if (b == null) {
        pb = new PartnerBranch(rep.getPartnerById(partnerId), branchId);
      } else {
        pb = new PartnerBranch(rep.getPartnerById(partnerId), b);
      }

      // A shouldBePartnerId of 0 or less accepts any partner. Otherwise a scan for a different
      // partner shows the invalid-code toast.
      if (shouldBePartnerId <= 0 || partnerId == shouldBePartnerId) {
        // unknown branches are checked on the server unless already done
        if (b == null && !branchIdChecked) {
          if (!checkBranchId(pb, result)) {
            MiscUtils.showMessageDialog(getApplicationContext(), R.string.branchNotFoundAndNoConnection);
          } else {
            String message = getString(R.string.messageProgress);
            String title = getString(R.string.textCheckBranchIdProgress);
            showProgressDialog(activity, message, title);
          }
          pb = null;
        }
        branch = pb;
      } else {
        MiscUtils.toast(getApplicationContext(), R.string.qr_code_invalid);
      }
    } else if (resultCode == QrScanActivity.RESULT_NO_BRANCH) { // custom result code of the QR scanner
      MiscUtils.toast(getApplicationContext(), R.string.qr_code_invalid);
    }
    return branch;
  }

  /**
   * Returns false without opening anything when a dialog is already showing. The dialog is
   * indeterminate and cannot be cancelled.
   */
  public boolean showProgressDialog(Activity activity, String message, String title) {
    boolean ret = true;
    if (progressDialog == null) {
      Log.d(getClass().getSimpleName(), "showing progress dialog");
      progressDialog = ProgressDialog.show(activity, title, message, true, false);
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * Always resets the field, so a later showProgressDialog can open a new dialog.
   */
  public void dismissProgressDialog() {
    if (progressDialog != null) {
      Log.d(getClass().getSimpleName(), "hiding progress dialog");
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  public boolean isWebUrl(String url) {
    return url != null && (MiscUtils.isHttpUrl(url) || url.startsWith("www"));
  }

  public boolean hasGeofencing() {
    // Needs a loaded issuer. Geofencing is offered only to issuers that are not marked as without
    // currency.
    return !getIssuer().getWithoutCurrency();
  }

  @Override
  public boolean handleMessage(Message msg) {
    boolean result = false;
    // location changed
    if (msg.what == GPSProvider.MSG_UPDATE_LOCATION) {
      updateLocationListeners();
      result = true;
    }
    return result;
  }

  private void updateLocationListeners() {
    // The first fix after a coarse request restarts the continuous service, and the flag is
    // cleared so this happens once.
    if (coarseRequesting) {
      Log.d(getClass().getSimpleName(), "single coarse location received");
      startLocationService();
      coarseRequesting = false;
    }
    for (LocationListener listener : locationListeners) {
      listener.onLocationUpdated(getCurrentLocation());
    }
  }

  public List<Long> getFilteredPartners() {
    // Null when the issuer is not loaded. With no filter, the issuer's sorted partner list is
    // returned unchanged.
    List<Long> fullPartnerList = isLoaded() ? getIssuer().getPartnersSorted() : null, filteredPartnerList = fullPartnerList;
    if (fullPartnerList != null) {
      long[] categories = getFilterCategories();

      if (categories != null) {
        // filter partners by category
        filteredPartnerList = new ArrayList<Long>();
        IIssuerRepository rep = RepositoryFactory.getIssuerRepository();

        // Keeps only partners whose category is in the filter array. With categories {2, 5}, a
        // partner in category 5 stays and one in 3 is dropped.
        for (long pId : fullPartnerList) {
          long cId = rep.getPartnerById(pId).getCategoryId();

          if (EeuroUtils.sortedArrayContains(categories, cId)) {
            filteredPartnerList.add(pId);
          }
        }
      }
    }
    return filteredPartnerList;
  }

  public int getResourceIdByName(String category, String name) {
    // Resources.getIdentifier returns 0 when no resource of that type and name exists.
    return getResources().getIdentifier(name, category, getPackageName());
  }

  @Override
  public String getServerUrl() {
    // Empty string until an issuer is loaded and matches the selected id.
    return isLoaded() ? getIssuer().getServerUrl() : "";
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Class<? extends NewsActivity<? extends CpApplication>> getNewsActivityClass() {
    return EeuroNewsActivity.class;
  }

  @Override
  public boolean isLoaded() {
    // False after setIssuerId picks another issuer, until that issuer has been loaded.
    return getIssuer() != null && getIssuer().getId() == issuerId;
  }

  @Override
  public EeuroPreferences getPreferences() {
    // Recreated on demand after cleanup has set it to null.
    if (prefs == null) {
      prefs = new EeuroPreferences(this);
    }
    return prefs;
  }

  @Override
  public long getIssuerId() {
    // Order of choice: the loaded issuer's id, then a positive selected id, then the superclass
    // value.
    return getIssuer() != null ? getIssuer().getId() : issuerId > 0 ? issuerId : super.getIssuerId();
  }

  public InputStream getAssetStream(String filename) {
    // Files from the download folder are used only when isFallBack accepts them. Both helpers
    // return null instead of throwing when the file is missing.
    if(downloadedVersion != null ){
      if(AppDataUtils.isFallBack(getApplicationContext(),issuerId,downloadedVersion))
        return getStreamFromDownloadFolder(filename);
      return getStreamFromAssetFolder(filename);
    }
    return getStreamFromAssetFolder(filename);
  }

  private InputStream getStreamFromDownloadFolder(String fileName){
    // getAssetFileName yields an absolute cache path here because a download is active.
    String assetFileName = getAssetFileName(fileName);
    InputStream is = null;
    try {
      is = new FileInputStream(assetFileName);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return is;
  }

  private InputStream getStreamFromAssetFolder(String fileName) {
    InputStream is = null;
    // Failures are logged with the issuer id and give null, which checkDownloadedFolder turns into
    // an exception.
    String assetFileName = getAssetFileName(fileName);
    try {
      is = getAssets().open(assetFileName);
    } catch (IOException e) {
      Log.d(LOG_TAG, "couldn't open asset: " + issuerId + "; exception: " + e);
    }
    return is;
  }

  /**
   * @return url of the issuer select page of the first available issuer
   */
  public String getIssuerSelectUrl() {
    // Always uses the lowest available issuer id.
    return getAssetUrlForSelectedIssuer(ISSUER_SELECT_FILE_NAME, getFirstAvailableIssuerId());
  }

  /**
   * @param filename
   * @param issuerId
   * @return asset url of the given file in the given issuer's asset folder
   */
  public String getAssetUrlForSelectedIssuer(String filename, long issuerId) {
    return ASSET_PREFIX + EXPORT_FOLDER_NAME + issuerId + filename.substring(EXPORT_FOLDER_NAME.length());
  }

  /**
   * Return true iff we're running on a Galaxy tab 2 10.1inch where x and y are mixed up.
   */
  public boolean shouldFlipOrientationAxes() {
    // Exact, case-sensitive match on Build.MODEL.
    return BUILD_MODEL_GALAXY_TAB_2_10INCH.equals(android.os.Build.MODEL);
  }

  /**
   * @return list of all available issuer IDs
   */
  public List<Long> getAvailableIssuers() {
    // Scans the asset root once. "export12" gives 12, while "export" alone or a non-numeric ending
    // fails to parse and is skipped. An IOException leaves the list empty for the rest of the
    // process.
    if (availableIssuerIds == null) {
      availableIssuerIds = new ArrayList<Long>();
      try {
        String[] files = getAssets().list("");
        for (String filename : files) {
          if (filename.startsWith(EXPORT_FOLDER_NAME)) {
            try {
              long id = Long.parseLong(filename.substring(EXPORT_FOLDER_NAME.length()));
              availableIssuerIds.add(id);
            } catch (NumberFormatException e) {
              // folder with unparseable ending found
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return availableIssuerIds;
  }

  public long getFirstAvailableIssuerId() {
    // Returns the smallest id, or 0 when there are none. For example {5, 3, 9} gives 3.
    long ret = 0;

    for (Long id : getAvailableIssuers()) {
      if (ret == 0 || ret > id) {
        ret = id;
      }
    }

    return ret;
  }

  public long getSecondAvailableIssuerId() {
    // returns the first id greater than the first listed one, otherwise the first listed one
    long excludeId = 0;

    // Works in list order, not by value. [5, 3, 9] gives 9, the first id above 5, and [5] gives 5.
    for (Long id : getAvailableIssuers()) {
      if (excludeId == 0) {
        excludeId = id;
      }
      if (id > excludeId) {
        excludeId = id;
        break;
      }
    }

    return excludeId;
  }

  @Override
  public Intent getNewsNotificationIntent(Intent gcmData) {
    Intent i = super.getNewsNotificationIntent(gcmData);

    // A missing or non-numeric issuerId in the message data is logged and sent as 0.
    String idString = gcmData.getStringExtra(GCM_DATA_ISSUER_ID);
    long id = 0;
    try {
      id = Long.parseLong(idString);
    } catch (NumberFormatException ex) {
      Log.d(getClass().getSimpleName(), "issuerId could not be parsed to a long: \"" + idString + "\", "
              + ex.getMessage());
    }

    i.putExtra("issuer_id", id);

    return i;
  }

  /**
   * @return true if the issuer select page should be shown
   */
  public boolean shouldDisplayIssuerSelect() {
    // Needs at least two issuers and the shown flag not yet set.
    return !getPreferences().getInvalidIssuerSelectShown() && getAvailableIssuers().size() >= 2;
  }

  /**
   * Checks the given qr code on the server and calls the given {@link ICheckQrCodeResponse} with the received branch.
   * If the network is not available, the call fails and returns false.
   *
   * @param partnerId
   * @param qrCode
   * @return true iff the request was issued
   */
  public boolean checkQrCodeOnline(final long partnerId, final String qrCode, final ICheckQrCodeResponse response) {
    // Returns false without a network. Otherwise the answer always reaches response.onResponse on
    // appHandler's thread, and the method returns true at once.
    if (!hasNetworkConnection()) {
      return false;
    } else {
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            final CheckQrCodeResponseDto responseDto = getClient().checkQrCode(getIssuer().getId(), partnerId, qrCode);
            appHandler.post(new Runnable() {

              @Override
              public void run() {
                PartnerBranch branch = null;
                // The result is null when the code is invalid or the partner or branch is not in
                // the local repository.
                if (responseDto != null && responseDto.getValid()) {
                  PartnerExportDto p = RepositoryFactory.getIssuerRepository()
                          .getPartnerById(responseDto.getPartnerId());
                  PartnerBranchExportDto b = RepositoryFactory.getIssuerRepository().getPartnerBranchById(
                          responseDto.getPartnerId(), responseDto.getBranchId());

                  if (p != null && b != null) {
                    branch = new PartnerBranch(p, b);
                  }
                }

                response.onResponse(branch);

              }
            });
            // This return skips the null answer posted below. Both paths still close the progress
            // dialog in finally.
            return;

          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "checkQrCode() error: " + e.toString()
                    + (e.getCause() != null ? ", " + e.getCause() : ""));

          } finally {

            dismissProgressDialog();
          }
          // Reached only after an exception, so the caller still gets one answer, null.
          appHandler.post(new Runnable() {

            @Override
            public void run() {
              response.onResponse(null);
            }
          });
        }
      }).start();
      return true;
    }
  }
}
