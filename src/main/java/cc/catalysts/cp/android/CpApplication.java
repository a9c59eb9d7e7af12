/*
 * Abstract application base that connects an Android app to a news server. It lazily builds a news
 * client from the subclass's server URL, builds a news repository from that client, and passes the
 * activity handler on to the repository. On creation it sets the error page asset URLs and, when
 * online, registers or unregisters the device for GCM push, sending the token to the server on a
 * background thread. Loading news goes through a service intent, and progress reaches the handler
 * of the last resumed activity that implements Handler.Callback as MSG_NEWSLIST_* messages.
 * Incoming GCM messages become a notification that opens the subclass's news activity.
 */
package cc.catalysts.cp.android;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import cc.catalysts.cp.android.activity.NewsActivity;
import cc.catalysts.cp.android.gcm.GCMReceiver;
import cc.catalysts.cp.android.gcm.GCMRegistrationUtil;
import cc.catalysts.cp.android.news.NewsCache;
import cc.catalysts.cp.android.news.repository.INewsRepository;
import cc.catalysts.cp.android.service.ConnectivityService;
import cc.catalysts.cp.android.util.CpPreferences;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.cp.shared.client.android.ClientFactory;
import cc.catalysts.cp.shared.client.android.exception.NoNetworkConnectionException;
import cc.catalysts.cp.shared.client.android.news.INewsClient;
import cc.catalysts.cp.shared.entities.PushClientDto;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class CpApplication extends Application {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static int MSG_LOADING_COMPLETED = 12873;
    public static int MSG_LOADING_FAILED = 12880;

    /**
     * Values for the what field of messages sent through sendCallback while doLoadNewsList runs.
     */
    public static final int MSG_NEWSLIST_LOADED = 303;
    public static final int MSG_NEWSLIST_NOT_LOADED = 304;
    public static final int MSG_NEWSLIST_LOAD_STARTED = 307;
    public static final int MSG_NEWSLIST_LOAD_ERROR = 309;
    public static final int MSG_NEWS_COUNT_CHANGED = 2592;

    /**
     * Extra keys read from GCM intents: payload carries the issuer name shown as the notification
     * title, and id carries the news id parsed in getNewsNotificationIntent.
     */
    private static final String GCM_DATA_PAYLOAD = "payload";
    private static final String GCM_DATA_TITLE = "title";
    private static final String GCM_DATA_NEWS_ID = "id";
    private static final String GCM_DATA_ISSUER_ID = "issuerId";
   
    /**
     * Per-issuer cache folder for the repository; with the default issuer id of -1 it becomes
     * /news/-1/.
     */
    private static final String NEWS_LOCATION = "/news/%d/";

    protected final String LOG_TAG = getClass().getSimpleName();

    private INewsClient newsClient;
    protected INewsRepository newsRepository;
    /**
     * Kept so that a repository created after the handler was set still receives it in
     * getNewsRepository.
     */
    private Handler activityCallback;
	private CpPreferences prefs;
	/**
	 * Asset URLs of error pages, filled by updateNewsErrorFilenames during onCreate; they are null
	 * before that.
	 */
	protected String NO_CONNECTION_FILE_NAME;
	protected String NEWS_LOAD_ERROR_FILE_NAME;

	protected CpApplication() {
	}

	public static boolean isAssetUrl(String url) {
    	return url.startsWith(ASSET_PREFIX);
    }

    public String getAssetUrl(String filename) {
    	return ASSET_PREFIX + filename;
    }
    
    public String getAssetUrlWithParameter(String filename, String paramName, Object paramValue) {
    	return String.format("%s?%s=%s", getAssetUrl(filename), paramName, encodeUrlParameter(paramValue));
    }
    
    public static String addGetParameter(String url, String paramName, Object paramValue) {
		return addGetParameter(url, paramName, paramValue, true);
	}

    /**
     * Uses & when the URL already contains a question mark and ? otherwise, so ("p?a=1", "b", 2)
     * gives "p?a=1&b=2". A null value returns the url unchanged, even a null one; a null url with
     * a value is treated as "".
     */
    public static String addGetParameter(String url, String paramName, Object paramValue, boolean encode) {
		if (paramValue != null) {
			if (url == null) url = "";
			String format = url.indexOf("?") >= 0 ? "%s&%s=%s" : "%s?%s=%s";
			url = String.format(format, url, paramName, encode ? encodeUrlParameter(paramValue) : paramValue);
		}
		return url;
	}
    
    public static String encodeUrlParameter(Object o) {
    	return encodeUrlParameter(o, false);
    }

    /**
     * A null object yields an empty string. With htmlEscape, "a&b" becomes "a&amp;b" and then
     * "a%26amp%3Bb", so the HTML entity itself survives URL decoding.
     */
    public static String encodeUrlParameter(Object o, boolean htmlEscape) {
    	String s = "";
    	if (o == null) {
    		// do nothing
    	}
    	else {
			s = htmlEscape ? StringEscapeUtils.escapeHtml(o.toString()) : o.toString(); // html escape first, then url encode
			try {
				s = URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {
			}
    	}
		return s;
	}

    
	@Override
	public void onCreate() {
		super.onCreate();
		// Error page names are set first so that they exist before any screen asks for them.
		updateNewsErrorFilenames();
		updateGcmRegistration();
	}

	protected void updateNewsErrorFilenames() {
		NO_CONNECTION_FILE_NAME = getAssetUrl("export/no_connection.html");
		NEWS_LOAD_ERROR_FILE_NAME = getAssetUrl("export/load_news_failed.html");
	}
	
	/**
	 * Does nothing without a network or when isLoaded is false. With notifications enabled, it
	 * registers with GCM unless preferences already mark the device as registered, and only a
	 * successful registration leads to the server call. With notifications disabled, it
	 * unregisters. Registration exceptions are logged and count as failure.
	 */
	public void updateGcmRegistration() {
	    	
		if (hasNetworkConnection() && isLoaded()) {
			if (getPreferences().isNewsNotifactionsActive()) {
				
				if (!getPreferences().isGcmRegistered()) {
					boolean successfulRegistered = false;
	
					try {				
						successfulRegistered = GCMRegistrationUtil.registerPush(getApplicationContext());			
					}
					catch(Exception e) {
						Log.d(LOG_TAG, "can't register for push", e);
					}
				
					if (successfulRegistered) registerPush();
				}
			}
			else {
				GCMRegistrationUtil.unregisterPush(getApplicationContext());
			}
		}
    }
	
	public void registerPush() {
		// A separate thread is used because doRegisterPush calls the server through the news
		// client and waits for its return code.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				doRegisterPush();
			}
		}).start();
		
    }
	
	/**
	 * Skips the server call when the stored token equals the current GCM id, ignoring case. Only a
	 * return code of 0 stores the token and sets the registered flag; otherwise the flag stays
	 * false and updateGcmRegistration tries again later. Nothing is sent while the server URL is
	 * blank.
	 */
	private void doRegisterPush() {
		String token = GCMRegistrar.getRegistrationId(getApplicationContext());
		String storedToken = getPreferences().getGcmToken();		
		
		if (storedToken==null || !storedToken.equalsIgnoreCase(token)) {
			PushClientDto pushClientDto = new PushClientDto();
			pushClientDto.setDeviceId(getAndroidId());
			pushClientDto.setToken(token);
			pushClientDto.setIssuerId(getIssuerId());
			String url = getServerUrl();
			
			if (!StringUtils.isBlank(url)) {
				Log.d(this.getClass().getSimpleName(), "sending PushClientDto to server");				
				int rc = getNewsClient().registerPushClientAndroid(pushClientDto);
				
				if (rc==0) {					
					getPreferences().setGcmToken(token);
					Log.d(getClass().getSimpleName(), "success! the device was successfully registered for GCM");
					getPreferences().setIsGcmRegistered(true);
				}
				else {
					Log.d(getClass().getSimpleName(), "error! couldn't register the device for GCM on the app server");
				}
			}
		}
	}
	
	public String getAndroidId() {  	
	    return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	} 
	
	
	public int getAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getDeviceName() {
		return Build.MODEL;
	}
	
	/**
	 * Created on first use and reused afterwards.
	 */
	public CpPreferences getPreferences() {
		if (prefs == null)
			prefs = new CpPreferences(this);
		return prefs;
	}

	/**
	 * Gate for GCM registration in updateGcmRegistration; it returns true by default.
	 */
	public boolean isLoaded() {
		return true;
	}
	
	/**
     * hook for starting to load data; does nothing by default
     */
    public void startLoading(Activity currentActivity) {
    	// nothing to do
    }
	
	/**
     * by default reports loading as completed right away
     * @param callback the message handler which gets called when loading finishes
     * @param calledFromService whether the call comes from a service
     */
	public void loadAsync(Handler callback, boolean calledFromService) {
		final Message msg = Message.obtain();
		msg.what = MSG_LOADING_COMPLETED;
		callback.sendMessage(msg);
    }
	
	public NewsCache getNews() {
		return getNewsRepository().getNews();
    }
	
	/**
	 * Passes the handler to a repository that already exists; a repository created later picks it
	 * up in getNewsRepository.
	 */
	public void setCallbackHandler(Handler handler) {
		this.activityCallback = handler;
		INewsRepository repository = getNewsRepository();
		if (repository != null) {
			repository.setCallback(handler);
		}
	}
	
	public INewsRepository getNewsRepository() {
		// The repository comes from the shared RepositoryFactory instance. It stays null while
		// getNewsClient returns null, which is the case when no server URL is set.
		if (newsRepository == null && getNewsClient() != null) {
			newsRepository = RepositoryFactory.getNewsRepository(this, getNewsClient(), String.format(NEWS_LOCATION, getIssuerId()));
			if (activityCallback != null) newsRepository.setCallback(activityCallback);
		}
		return newsRepository;
	}
	
	protected INewsClient getNewsClient() {
		// Built on first use once the server URL is non-blank; it is null until then.
		if (newsClient == null && !StringUtils.isBlank(getServerUrl())) {
			newsClient = ClientFactory.getNewsClient(getServerUrl(), shouldIgnoreServerCertificates());
		}
		return newsClient;
	}
	
	/**
	 * determines whether server certificates should be ignored when connecting to a server
	 */
	protected boolean shouldIgnoreServerCertificates() {
		return false;
	}
	
	public int getUnseenNewsCount() {
		// The repository derives the unseen count from the total news count stored in preferences.
		return getNewsRepository().getUnseenNewsCount(getPreferences().getTotalNumberOfNews());
	}

	public boolean loadNewsListAsync() {
		boolean success = false;
		if (hasNetworkConnection()){
			// The action is the package name plus ".CONNECTIVITY_SERVICE", and setPackage limits
			// the intent to this app. The method returns false when offline or when startService
			// finds no matching service.
			Intent serviceIntent = new Intent(getFullIntentAction("CONNECTIVITY_SERVICE")).setPackage(getPackageName());
			// Add new parameters as "extras" to the intent:
			serviceIntent.putExtra("action", ConnectivityService.ACTION_LOAD_NEWS_LIST);
			success = startService(serviceIntent) != null;
		}
		return success;
	}
	
	public String getFullIntentAction(String intentAction) {
		// Example: "NEWS_DETAIL" becomes "<package name>.NEWS_DETAIL".
		return getPackageName()+"."+intentAction; 
	}

	/**
	 * @return true if there is a network connection available; false otherwise
	 */
	public boolean hasNetworkConnection() {
		boolean isConnected = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				isConnected = true;
			}
		} catch (SecurityException ignore) {
			// without the network state permission, report no connection
			Log.d(LOG_TAG, "hasNetworkConnection() called, but apparently no permission for network: " + ignore.getMessage());
		}
		return isConnected;
	}

	public void doLoadNewsList() {
		// LOAD_STARTED is posted first. Then LOADED follows on success, NOT_LOADED on
		// IllegalStateException and LOAD_ERROR on NoNetworkConnectionException; other exceptions
		// propagate after LOAD_STARTED.
		sendCallback(MSG_NEWSLIST_LOAD_STARTED);
		try {
			getNewsRepository().getNewsFromServer();
			sendCallback(MSG_NEWSLIST_LOADED);
		} catch (IllegalStateException e) {
			sendCallback(MSG_NEWSLIST_NOT_LOADED);
		} catch (NoNetworkConnectionException e) {
			sendCallback(MSG_NEWSLIST_LOAD_ERROR);
		}
	}
	
	public void sendCallback(int msg) {
		// Message.obtain takes a message from the pool; when no handler is set, the message is not
		// sent.
		final Message m = Message.obtain();
		m.what = msg;
		sendCallback(m);
	}

	public void sendCallback(Message msg) {
		if (activityCallback != null)
			activityCallback.sendMessage(msg);
	}

	public void startNewsDetail(int newsIndex, long[] newsIds) {
		// Null or empty arrays and out-of-range indexes are ignored; for example, index 3 with
		// three ids does nothing.
		if (newsIds != null && newsIds.length > 0 && newsIndex < newsIds.length && newsIndex >= 0) {
			Intent i = new Intent(getFullIntentAction("NEWS_DETAIL"));

			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("news_ids", newsIds);
			i.putExtra("news_index", newsIndex);
			startActivity(i);
		}
	}
	
	public boolean browseUrl(String uriString, int chooserTitleResId) {
		boolean success = false;
		if (uriString != null) {
			String uriScheme = uriString.matches("[a-zA-Z]+:.*") ? null : "http://";
			if (uriScheme != null) uriString = uriScheme + uriString;
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));

			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(i, 0);
			// The activity is started only when some app can handle the URI; otherwise the method
			// returns false.
			if (resolvedActivities.size() > 0) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(i);
					success = true;
				} catch (ActivityNotFoundException e) {
					Log.d(getClass().getSimpleName(), "error at browseUrl(" + uriString + "): " + e.getMessage());
				}
			}
		}
		
		return success;
	}

	public String getNoConnectionFileName() {
		return NO_CONNECTION_FILE_NAME;
	}
	
	public String getNewsLoadErrorFileName() {
		return NEWS_LOAD_ERROR_FILE_NAME;
	}
	
	public Intent getNewsNotificationIntent(Intent newsData) {
		// A missing or non-numeric id makes the method return null, because parseLong throws
		// NumberFormatException for null as well.
		String newsIdString = newsData.getStringExtra(GCM_DATA_NEWS_ID);
		long newsId;
		try {
			newsId = Long.parseLong(newsIdString);
		} catch (NumberFormatException e) {
			Log.d(getClass().getSimpleName(), "newsId could not be parsed to a long: \"" + newsIdString + "\", " + e.getMessage());
			return null;
		}
		Intent intent = new Intent(getApplicationContext(), getNewsActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("news_id", newsId);
		return intent;
	}

	/**
	 * Default issuer id, used for the cache folder path and in push registration; subclasses can
	 * override it.
	 */
	public long getIssuerId() {
		return -1L;
	}

	protected void log(String msg, Throwable e) { /* hook for subclasses; does nothing by default */ }
	
	protected void log(String msg) {
		log(msg, null);
	}

	/**
	 * Returns false when notifications are off or when the title or payload extra is missing.
	 * Otherwise it shows the notification, calls onNewsReceived and returns true.
	 */
	public boolean handleGcmMessage(Intent data) {
		boolean isMessageFromServerHandled = true;
		final boolean isNewsNotification = getPreferences().isNewsNotifactionsActive();
		if (!isNewsNotification) {
			isMessageFromServerHandled = false;
		}
		else {
			String newsTitle = data.getStringExtra(GCM_DATA_TITLE);
			String newsIssuer = data.getStringExtra(GCM_DATA_PAYLOAD);
			String newsMessage = newsIssuer + ": " + newsTitle;
			
			if (newsIssuer != null && newsTitle != null) {
				Log.v(getClass().getSimpleName(), "handle message from " + newsIssuer);
			
				// This can be null when the id cannot be parsed; it is passed to the notification
				// as it is.
				final Intent newsIntent = getNewsNotificationIntent(data);
				// Always uses the same NOTIFICATION_ID, so each new news notification replaces the
				// previous one.
				NotificationUtil.showAppNotification(getApplicationContext(), GCMReceiver.NOTIFICATION_ID, newsIntent, R.drawable.ic_launcher, newsIssuer, newsTitle, newsMessage);
				onNewsReceived(data.getStringExtra(GCM_DATA_NEWS_ID), newsTitle, newsIssuer);
			}
			else {
				Log.v(getClass().getSimpleName(), "GCM message does not contain payload or title");
				isMessageFromServerHandled = false;
			}
		}
		
		return isMessageFromServerHandled;
	}
	
	protected void onNewsReceived(String newsId, String newsTitle, String newsIssuer) {
		// can be used by dedicated apps to be able to get the received payload
	}

	public void handleGcmError(String errorId) {
		// Only ACCOUNT_MISSING gets an intent to the sync settings and its own message. Other
		// error ids get a generic message and a null callAfter.
		boolean isAccountMissing = "ACCOUNT_MISSING".equals(errorId);
		
		Intent openSyncSettings = null;
		if (isAccountMissing) {
			openSyncSettings = new Intent(Settings.ACTION_SYNC_SETTINGS);
		}
		
		Bundle infos = new Bundle();
		infos.putBoolean("cancelButton", true);
		infos.putString("cancelText", getString(R.string.ok));
		infos.putString("okText", getString(R.string.gcm_go_to_account_settings));
		infos.putParcelable("callAfter", openSyncSettings);
		
        final String message = getString(isAccountMissing ? R.string.gcm_error_account_missing : R.string.gcm_error_misc );
        
        MiscUtils.showMessageDialog(getApplicationContext(), message, getString(R.string.error), infos );
	}
	
	public void onActivityResume(Activity activity) {
		// Only activities that implement Handler.Callback receive loading messages; for any other
		// activity the previous handler stays in place.
		if (activity instanceof Handler.Callback) {
			setCallbackHandler(new Handler((Handler.Callback) activity));
		}
	}
	
	public void onActivityPause(Activity activity) {
		// nothing to do here by default
	}
	
	/**
	 * Clears the shared repository and both cached instances, so the next getter calls build them
	 * again.
	 */
	protected void cleanup() {
	    RepositoryFactory.cleanup();
	    newsRepository = null;
	    newsClient = null;
    }

	protected abstract Class<? extends NewsActivity<? extends CpApplication>> getNewsActivityClass();

	public abstract String getServerUrl();
}
