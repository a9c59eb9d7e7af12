/*
 * Ties each screen to a typed application object: it lazily casts getApplication to the class
 * given in the constructor, hands the application a Handler whose callback is this activity, and
 * asks it to start loading when it is not yet loaded and the subclass allows it. Resume and pause
 * are reported to the application. A theme attribute decides whether the support action bar is
 * hidden on pre-Honeycomb devices. A ListView with id android.R.id.list, if the layout has one, is
 * wired so its clicks arrive in onListItemClick.
 */
package cc.catalysts.cp.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.util.ActivityUtils;

public abstract class CpActivity<APP extends CpApplication> extends ActionBarActivity implements AdapterView.OnItemClickListener, Handler.Callback {
        /**
         * Runtime class that getApp uses to cast the Application object; the assert only runs when
         * assertions are enabled.
         */
        private final Class<APP> appClass;
        /**
         * Evaluated per instance, so it holds the concrete subclass name rather than CpActivity.
         */
        protected final String LOG_TAG = getClass().getSimpleName();
        protected APP app;
        private boolean hideActionBar;
        private ListView list;

        public CpActivity(Class<APP> appClass) {
            assert appClass != null;
            this.appClass = appClass;
        }

        /**
         * gets the application, identical to getApplication but with lazy cast (only if app == null)
         */
        protected APP getApp() {
            if (app == null) {
                // Class.cast throws ClassCastException if the application is not an instance of
                // appClass; after the first success the cached field is returned.
                app = appClass.cast(getApplication());
            }
            return app;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            Log.d(getClass().getSimpleName(), "CpActivity.onCreate(), runtime type is: " + getClass().getSimpleName());
            // Fills the app field, which is null until here; startLoading, onResume and onPause
            // all read the field directly.
            getApp();
            // The Handler is bound to the calling thread's looper, so messages the application
            // posts to it reach handleMessage of this instance.
            this.app.setCallbackHandler(new Handler(this));
            // Loading is requested before super.onCreate, so it starts before the subclass sets up
            // its views.
            if (!this.app.isLoaded()) {
                if (shouldLoadBeforeStart()) {
                    startLoading();
                }
            }
            super.onCreate(savedInstanceState);

            TypedValue tv = new TypedValue();
            // Passing true resolves attribute references, so tv.data holds the final value; a
            // non-zero value means the theme sets windowNoTitle.
            getTheme().resolveAttribute(R.attr.windowNoTitle, tv, true);
            hideActionBar = tv.data != 0;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            boolean result = super.onCreateOptionsMenu(menu);
            ActivityUtils.initActionBar(getSupportActionBar());
            return result;
        }

        @Override
        public ActionBar getSupportActionBar() {
            ActionBar result = null;
            try {
                // Any exception is logged and null is returned, so callers must check for null.
                result = super.getSupportActionBar();
            } catch (Exception e) {
                Log.d(LOG_TAG, "no support actionbar available in " + this.getClass().getSimpleName() + ": " + e.toString());

            }
            return result;

        }

        protected void startLoading() {
            app.startLoading(this);
        }

        /**
         * should we start loading the whole app in this activity?
         * needs to be overriden if no loading is required
         *
         * @return loading is required?
         */
        protected boolean shouldLoadBeforeStart() {
            return true;
        }


        @Override
        protected void onStart() {
            super.onStart();
            // Hiding is done here only below Honeycomb, and only when the theme asked for no title
            // and a support action bar exists.
            if (hideActionBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            app.onActivityResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            app.onActivityPause(this);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                // The home/up item closes this activity rather than navigating to a parent, and
                // reports the item as handled.
                case android.R.id.home:
                    finish();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
            return result;
        }

        //list batteries included!
        public ListView getListView() {
            ListView result;
            // The cached list skips the lookup; until a ListView is found, each call searches
            // again and returns null.
            if (list != null) {
                result = list;
            } else {
                View t = findViewById(android.R.id.list);
                if (t instanceof ListView) {
                    this.list = (ListView) t;
                    // The click listener is registered only here, so onItemClick can rely on list
                    // being set.
                    this.list.setOnItemClickListener(this);
                    result = this.list;
                } else {
                    result = null;
                }
            }
            return result;
        }

        /**
         * Provide the adapter for the list view.
         */
        public boolean setListAdapter(BaseAdapter adapter) {
            boolean result = true;
            // Returns false without setting anything when the layout has no ListView with the list
            // id.
            if (getListView() == null) {
                result = false;
            } else {
                list.setAdapter(adapter);
            }
            return result;
        }

        @Override
        final public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the cached list field rather than parent; both are the same view because only
            // that list has this listener.
            onListItemClick(list, view, position, id);
        }

        /**
         * This method will be called when an item in the list is selected.
         * Subclasses should override.
         *
         * @param l        The ListView where the click happened
         * @param v        The view that was clicked within the ListView
         * @param position The position of the view in the list
         * @param id       The row id of the item that was clicked
         */
        protected void onListItemClick(ListView l, View v, int position, long id) {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // False means the message was not handled; subclasses override to react.
            return false;
        }

        protected void startActivity(Class<? extends Activity> activity) {
            startActivity(activity, null);
        }

        protected void startActivity(Class<? extends Activity> activity, Bundle extras) {
            // Builds an explicit Intent from the application context; null extras are skipped so
            // no empty bundle is attached.
            Intent i = new Intent(getApplicationContext(), activity);
            if (extras != null) {
                i.putExtras(extras);
            }
            startActivity(i);
        }
    }
