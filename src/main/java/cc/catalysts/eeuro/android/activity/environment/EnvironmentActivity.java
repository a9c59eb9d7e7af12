/*
 * Shows partner branches on a map as clustered groups in one itemized overlay, together with the
 * user's position and an optional partner passed by id in the intent. Every map change or tree
 * swap queries the current branch QuadTree around the visible area and feeds the groups found to
 * the overlay. Search text either restores the application's full tree at once or queues a
 * background search, whose completion message swaps in a filtered tree only if the text still
 * matches. When the application has no issuer yet, onCreate only starts loading and leaves the map
 * fields null; the lifecycle methods check for that.
 */
package cc.catalysts.eeuro.android.activity.environment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cc.catalysts.cp.android.util.BackgroundHelper;
import cc.catalysts.cp.android.util.BackgroundTask;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.view.SearchBox;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.core.util.GeoUtils;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.geo.Cluster;
import cc.catalysts.eeuro.android.util.geo.GroupedBranchLocation;
import cc.catalysts.eeuro.android.util.geo.QuadTree;
import cc.catalysts.eeuro.android.view.TitleBar;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;
import cc.catalysts.eeuro.test.Timer;

import com.bricolsoftconsulting.mapchange.MyMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

import java.util.Collection;
import java.util.List;

public class EnvironmentActivity extends MapActivity
    implements View.OnClickListener, Handler.Callback, TextWatcher, MyMapView.OnChangeListener, EeuroApplication.LocationListener
{

    /**
     * Message code for finished branch searches; it is given to each BackgroundTask and matched in
     * handleMessage.
     */
    private static final int MSG_SEARCH_COMPLETED = 469;

    /**
     * Created once by addBranches; refreshOverlays and centerMap dereference it, so both depend on
     * addBranches having run.
     */
    private PartnerItemizedOverlay partnerItemizedOverlay = null;
    private View loadingView = null;

    private MyLocationOverlay myLocationOverlay;
    
    private IIssuerRepository rep;

    private EeuroApplication app;
    private EditText searchBox;
    private MyMapView mapView;
    private MapController mapController;

    /**
     * Last GPS point taken from the application; while null, centerMap falls back to the issuer's
     * bounds.
     */
    private GeoPoint currentPoint;
    /**
     * Either the application's full branch tree or the latest matching search result;
     * getVisibleGroups queries whichever is current.
     */
    private QuadTree<GroupedBranchLocation> tree;
    /**
     * Becomes true after the first refreshCurrentPoint in onCreate, so only that call centres the
     * map; later resumes and location updates just refresh the point.
     */
    private boolean locationCentered = false;
    private boolean satellite;

    /**
     * Stays true until onResume records whether the location service started; centerMap uses it to
     * choose between the turn-on dialog and a toast.
     */
    private boolean locationAvailable = true;
    
    /**
     * The partner named by the intent's partnerId extra, or null; it sets the title and changes
     * what centerMap centres on.
     */
    private PartnerExportDto partner = null;
	

    /**
     * Runs search tasks off the UI thread and posts their completion messages back to this
     * activity.
     */
    private BackgroundHelper searchHelper = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_map);
        this.app = (EeuroApplication) getApplication();

        // Without an issuer everything below is skipped, so the map, controller, overlays and
        // search helper stay null in this instance.
        if (app.getIssuer() == null) {
            // application not yet loaded
            app.startLoading(this);
        	
            // will not continue loading activity, but wait for callback 
            // by the application
        } else {
        	
            tree = app.getBranchTree();
            rep = RepositoryFactory.getIssuerRepository();

            mapView = (MyMapView) findViewById(R.id.mapview);
            mapController = mapView.getController();

            Intent intent = getIntent();

            if (intent.hasExtra("partnerId")) {
            	long id = intent.getLongExtra("partnerId", -1);
            	
            	
            	partner = RepositoryFactory.getIssuerRepository().getPartnerById(id);
            }

            app.addLocationListener(this);
            mapView.setBuiltInZoomControls(true);
            
            myLocationOverlay = new MyLocationOverlay(this, mapView);
            mapView.getOverlays().add(myLocationOverlay);
            // Must come before centring, because centerMap passes the current point to the overlay
            // that addBranches creates.
            addBranches();

            loadSatelliteSetting();

            // title bar
            TitleBar title = (TitleBar) findViewById(R.id.environmentTitle);
            if (partner == null) {
            	title.setTitleText(R.string.textEnvironment);
            }        	
            else {
            	title.setTitleText(partner.getName());
            }        	

            title.setLeftButton(TitleBar.BTN_BACK);
            title.setRightButton(TitleBar.BTN_CUSTOM);

            ImageView btnCenterMap = title.getRightButton();
            btnCenterMap.setOnClickListener(this);
            btnCenterMap.setImageResource(R.drawable.center);
            
            SearchBox box = (SearchBox) findViewById(R.id.environment_search_box);
            searchBox = box.getTextBox();
            searchBox.addTextChangedListener(this);

            if (app.getIssuer().getWithoutCurrency()) {
                searchBox.setHint(R.string.searchbox_hint_bf);
            }

            refreshCurrentPoint(!locationCentered);
            
            locationCentered = true;

            View optionsButton = findViewById(R.id.environment_options_button);
            if (optionsButton != null) {
                optionsButton.setOnClickListener(this);
            }

            // The Handler is created here on the main thread, so completion messages reach
            // handleMessage on the main thread.
            searchHelper = new BackgroundHelper(2);
            searchHelper.setCallback(new Handler(this));
            searchHelper.start();

            // Registered last, so map changes only reach refreshOverlays once the overlay exists.
            mapView.setOnChangeListener(this);
        }

    }

    private void loadSatelliteSetting() {
        satellite = app.getPreferences().isMapViewSatellite();
        mapView.setSatellite(satellite);
    }

    /**
     * The overlay is filled with the visible groups before it is added, so it never appears empty;
     * the null check keeps a second call from adding a second overlay.
     */
    private void addBranches() {

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (partnerItemizedOverlay == null) {
            partnerItemizedOverlay = new PartnerItemizedOverlay(app,
                    getResources().getDrawable(R.drawable.ic_pin_map), mapView);

            refreshOverlays();
            mapView.getOverlays().add(partnerItemizedOverlay);
        }

    }



    private Collection<GroupedBranchExportDto> getVisibleGroups() {
        Projection p = mapView.getProjection();
        PointDto topLeft = GeoUtils.getPointDto(p.fromPixels(0, 0));
        PointDto bottomRight = GeoUtils.getPointDto(p.fromPixels(
                mapView.getMeasuredWidth(), mapView.getMeasuredHeight()));

        // The spans are twice the visible ones and centred on the screen, so the query covers the
        // screen plus half a screen on each side. A view 0.1 degrees wide gives longSpan 0.2, a
        // query from midLong - 0.1 to midLong + 0.1, and clusterSize 0.01, a tenth of the visible
        // width.
        double latSpan = (topLeft.getLatitude() - bottomRight.getLatitude()) * 2;
        double longSpan = (bottomRight.getLongitude() - topLeft.getLongitude()) * 2;
        double midLat = (topLeft.getLatitude() + bottomRight.getLatitude()) / 2;
        double midLong = (bottomRight.getLongitude() + topLeft.getLongitude()) / 2;
        double clusterSize = longSpan / 20;

        // The box starts at its south-west corner: latSpan is positive because the top latitude
        // exceeds the bottom one.
        List<Cluster> clusters = tree.queryWithin(midLong - longSpan / 2,
                midLat - latSpan / 2, longSpan, latSpan, clusterSize);
        return EeuroUtils.getVisibleBranchGroups(clusters);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case EeuroUtils.DIALOG_TURN_LOCATION_ON:
                dialog = EeuroUtils.locationDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        	}

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.environment_options_button:
                openOptionsMenu();
                break;
            case R.id.title_bar_btn_right:
                onButtonCenterMapClick();
                break;
        }
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // On screens larger than LARGE, the configuration reports LARGE only while the menu opens
        // and is restored right after, so other code still sees the true size.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
        		Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    private void onButtonCenterMapClick() {
        centerMap();
    }

    private void centerMap() {
    	
        // With a known position, the map centres on the partner's nearest branch if a partner was
        // given and one is found, and on the user otherwise.
        if (currentPoint != null) {
        	
        	GeoPoint center;
        	
        	if (partner != null) {
        		// center the partner branch nearest to the location
            	
        		PartnerBranchExportDto branch = EeuroUtils.findNearestBranch(partner, GeoUtils.getPointDto(currentPoint));

        		if (branch != null) {
        			PointDto point = new PointDto();
        			point.setLatitude(branch.getLatitude());
        			point.setLongitude(branch.getLongitude());
        			
        			center = GeoUtils.getGeoPoint(point);
        		}
        		else {
        			center = currentPoint;
        		}
        	}
        	else {
    			center = currentPoint;
    		}
        	
        	
            mapController.animateTo(center);
            // Each centring with a position also resets the zoom to 16 and turns on the location
            // marker and compass that onPause turns off.
            mapController.setZoom(16);
            partnerItemizedOverlay.setCurrentPoint(currentPoint);
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.enableCompass();
        	
        } else {
            // no location available, center on all branches
            Log.d(EnvironmentActivity.class.getSimpleName(),
            	"no location available, centering all items");
            IssuerExportDto issuer = app.getIssuer();
            if (issuer != null &&
                    issuer.getMinLatitude() != null && issuer.getMaxLatitude() != null) {
                // Without a position, the map centres on the midpoint of the issuer's bounding box
                // and zooms to fit its size.
                double midLat = (issuer.getMinLatitude() + issuer.getMaxLatitude()) / 2;
                double midLong = (issuer.getMinLongitude() + issuer.getMaxLongitude()) / 2;
                double spanLat = issuer.getMaxLatitude() - issuer.getMinLatitude();
                double spanLong = issuer.getMaxLongitude() - issuer.getMinLongitude();

                PointDto point = new PointDto();
                point.setLatitude(midLat);
                point.setLongitude(midLong);
                GeoPoint mid = GeoUtils.getGeoPoint(point);
                mapController.animateTo(mid);
                // GeoPoint uses microdegrees, so the spans are scaled by 1E6: a 0.5 degree span
                // becomes 500000.
                mapController.zoomToSpan(
                        (int)(1E6 * spanLat),
                        (int)(1E6 * spanLong));
                // If the location service did not start, the user is asked to turn location on;
                // otherwise a toast only says that no position is known yet.
                if (!locationAvailable) {
                    showDialog(EeuroUtils.DIALOG_TURN_LOCATION_ON);
                }
                else {
                    MiscUtils.toast(getApplicationContext(), R.string.environment_noLocation);
                }
            }
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    public boolean handleMessage(Message msg) {
        // Returns true only for search completions and leaves every other message unhandled.
        boolean rtn = false;

        switch (msg.what) {
            case MSG_SEARCH_COMPLETED:
                // Only the result for the text now in the box replaces the tree, so an older search
                // that ends late does not replace a newer result or the restored full tree.
                if (searchBox.getText().toString().equals(msg.getData().getString("query"))) {
                    tree = (QuadTree<GroupedBranchLocation>) msg.obj;
                    refreshOverlays();
                }

                rtn = true;
                break;
        }

        return rtn;
    }

    private void refreshCurrentPoint(boolean autoCenter) {
        // The previous point is kept when the application has none, so a missing fix does not
        // clear it.
        if (app.getCurrentGpsPoint() != null) {
            currentPoint = app.getCurrentGpsPoint();
        }
        if (autoCenter) {
            centerMap();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Restarted on every resume; the result decides what centerMap shows when there is no
        // position.
        locationAvailable = app.startLocationService();

        // Without loaded data onCreate built no map to centre.
        if (mapController != null) {
            refreshCurrentPoint(!locationCentered);
        }


        app.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The location service runs only between onResume and onPause.
        app.stopLocationService();

        // Created only when onCreate found the data loaded.
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
            myLocationOverlay.disableCompass();
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is interrupted only if onCreate created it.
        app.removeLocationListener(this);
        if (searchHelper != null) {
            searchHelper.interrupt();
        }
        super.onDestroy();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // not handled
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change starts a new filter.
        filterOverlays(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // not handled
    }

    private void filterOverlays(final String s) {

        // Empty text restores the full tree right away; because the text is now empty, any search
        // still running fails the query check in handleMessage and is dropped.
        if (s == null || "".equals(s)) {
            tree = app.getBranchTree();
            refreshOverlays();
        } else {
            Log.d(getClass().getSimpleName(), "adding search for branches: " + s);
            // The task is keyed by the query's hashCode. The worker builds the tree; the completion
            // message carries it with its query to handleMessage, which sets the tree field.
            searchHelper.addItem(new BackgroundTask(s.hashCode(), MSG_SEARCH_COMPLETED) {
                private QuadTree<GroupedBranchLocation> result;

                @Override
                public void onDoBackgroundWork() throws Exception {
                    // Runs on the helper's thread and searches with both the text and the
                    // application's current filter categories.
                    result = EeuroUtils.createBranchTree(rep.searchGroupedBranches(s, app.getFilterCategories()));
                }

                @Override
                public Message getMessage(Message msg) {
                    msg.obj = result;
                    msg.getData().putString("query", s);
                    return super.getMessage(msg);
                }
            });
        }
    }

    @Override
    public void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter,
            int newZoom, int oldZoom) {
        Timer t = new Timer();

        // Every pan or zoom recomputes the visible groups from the current tree; the timer only
        // logs how long that took.
        refreshOverlays();

        Log.d(getClass().getSimpleName(), "onChange(), time = " + t.stop().getElapsedMs());
    }

    private void refreshOverlays() {
    	
        // Dereferences partnerItemizedOverlay, so every caller must run after addBranches.
        partnerItemizedOverlay.setPartnerBranchesOverlay(getVisibleGroups());
        mapView.invalidate();
    }

	@Override
	public void onLocationUpdated(Location loc) {
        // Only the first point centres the map; later updates only store the new position.
        refreshCurrentPoint(!locationCentered);
        locationCentered = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_map, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Item 0 of menu_map is treated as the satellite toggle; its title names the mode the next
	    // tap switches to.
	    MenuItem item = menu.getItem(0);
	    item.setTitle(satellite ? R.string.map_disable_satellite : R.string.map_enable_satellite);
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.item_toggle_map_view) {
	        // The toggled value is saved first and then read back by loadSatelliteSetting, so the
	        // field, the map and the stored setting agree.
	        app.getPreferences().setMapViewSatellite(!satellite);
            loadSatelliteSetting();
	    }
	    return super.onOptionsItemSelected(item);
	}
}
