package cc.catalysts.cp.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import cc.catalysts.cp.android.CpApplication;

/**
 * An abstract implementation of an Android Service. It acts as base for all services in the app.
 * The actions the service can execute are stored in {@link #ACTIONS}.
 *
 * @param <APP>
 */
public abstract class ConnectivityService<APP extends CpApplication> extends Service
{

	/**
	 * Intent action string.
	 */
	public static final String INTENT_ACTION = "CONNECTIVITY_SERVICE";

	/**
	 * Name of intent extra which holds the action to execute.
	 */
	public static final String EXTRA_ACTION = "action";

	/**
	 * Name of intent extra indicating whether the service was started in the background.
	 */
	public static final String EXTRA_FROM_BACKGROUND = "from_background";

	/**
	 * Integer constant for {@link #EXTRA_ACTION} which tells the service to load the list of
	 * current news items.
	 */
	public static final int ACTION_LOAD_NEWS_LIST = 1;

	/**
	 * Log tag.
	 */
	protected final String LOG_TAG;

	/**
	 * Stores the class of the application. The application class is used to cast the running
	 * application to the expected type.
	 */
	private final Class<APP> appClass;

	/**
	 * The application the service is running in.
	 */
	protected APP app = null;

	/**
	 * Mapping between action integer constants and executable actions.
	 */
	protected final SparseArray<Action<Intent>> ACTIONS;

	/**
	 * Subclasses pass their concrete application class; it supplies the log tag and is used later
	 * to cast getApplication() to APP.
	 */
	public ConnectivityService(final Class<APP> appClass)
	{
		LOG_TAG = appClass.getSimpleName();
		this.appClass = appClass;
		ACTIONS = new SparseArray<Action<Intent>>();
		// Runs during construction, after the field initializers, so RUNNABLE_LOAD_NEWS_LIST is
		// already set here. New actions must be registered in the same way, under a key other than
		// 0.
		ACTIONS.put(ACTION_LOAD_NEWS_LIST, RUNNABLE_LOAD_NEWS_LIST);
	}

	/*
	* (non-Javadoc)
	* @see android.app.Service#onBind(android.content.Intent)
	*/
	@Override
	public IBinder onBind(final Intent intent)
	{
		// The service is started only, never bound, so binding always yields null.
		return null;
	}

	/**
	 * The application is cast lazily because getApplication() cannot be used in the constructor. A
	 * ClassCastException is thrown if the running application is not of type APP.
	 */
	protected APP getApp()
	{
		if (app == null)
		{
			app = appClass.cast(getApplication());
		}
		return app;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		Log.d(getClass().getSimpleName(), "onStartCommand()");

		// retrieve action to execute with intent
		final int action = intent.getIntExtra(EXTRA_ACTION, 0);

		// the right action gets chosen according to the action from the intent
		final Action<Intent> runnable = ACTIONS.get(action);

		// if an action was found it is executed
		if (runnable != null)
		{
			startAfterLoading(runnable, intent);
		}

		// The service is not restarted if the process is killed; pending actions are lost.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Runs an action after initialization.
	 * 
	 * @param action
	 * @param intent
	 */
	private void startAfterLoading(final Action<Intent> action, final Intent intent)
	{
		// getApp() must run before the field app is read in the branch below, because it fills
		// that field.
		if (!getApp().isLoaded())
		{
			// if not loaded, yet, the app is initialized with a Handler listening to messages that
			// tells when initialization is completed
			app.loadAsync(new Handler(new Handler.Callback()
			{

				@Override
				public boolean handleMessage(final Message msg)
				{
					// Other messages return false so the handler does not consume them.
					if (msg.what == CpApplication.MSG_LOADING_COMPLETED)
					{
						// if initialization is completed, the action is started
						startInNewThread(action, intent);
						return true;
					}
					return false;
				}
			}), true);
		}
		else
		{
			// if already initialized, the action is started in a new thread immediately
			startInNewThread(action, intent);
		}
	}

	/**
	 * Starts an action in a new thread.
	 * 
	 * @param action
	 * @param intent
	 */
	private void startInNewThread(final Action<Intent> action, final Intent intent)
	{
		// Each action gets its own thread, so actions from repeated starts can run at the same
		// time.
		new Thread()
		{

			@Override
			public void run()
			{
				action.run(intent);
			}
		}.start();
	}

	/**
	 * Simple interface for executable actions in {@link #ACTIONS}.
	 * 
	 * @param <T>
	 */
	public interface Action<T>
	{

		/**
		 * Executes the action.
		 * 
		 * @param t
		 */
		public void run(T t);
	}

	/**
	 * Action which loads the list of current news items.
	 */
	private final Action<Intent> RUNNABLE_LOAD_NEWS_LIST = new Action<Intent>()
	{

		@Override
		public void run(final Intent param)
		{
			getApp().doLoadNewsList();
		}
	};
}
