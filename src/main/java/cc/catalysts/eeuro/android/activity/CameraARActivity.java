/*
 * Shows a full-screen camera preview with an augmented-reality overlay of branch objects, or a
 * no-camera layout when the camera view cannot be created. The overlay is built only when the
 * orientation sensor is supported. The loading overlay is swapped for the AR controls only once
 * two flags are set: one when branch objects have been added (an issuer is known), one when a
 * current location exists. Location and orientation listening start in onResume and stop in
 * onPause. Meanwhile a text overlay shows the sensor state until the first orientation reading
 * hides it.
 */
package cc.catalysts.eeuro.android.activity;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.catalysts.cp.android.activity.CpActivity;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.OrientationListener;
import cc.catalysts.eeuro.android.util.OrientationManager;
import cc.catalysts.eeuro.android.util.ar.EeuroARViewAdapter;
import cc.catalysts.eeuro.android.view.CameraView;
import cc.catalysts.eeuro.android.view.TitleBar;
import cc.catalysts.eeuro.android.view.ar.AROverlay;
import cc.catalysts.eeuro.android.view.ar.AROverlayController;

public class CameraARActivity extends CpActivity<EeuroApplication> implements EeuroApplication.LocationListener, OrientationListener {

    private OrientationManager orientation;
    private AROverlay ar;
    private EeuroARViewAdapter adapter;
    private ViewGroup controls;
    private TextView textOverlayText;
    private View textOverlay;
    private int arMaxDisplayObjs;
    
    /**
     * Handed to the OrientationManager constructor in onCreate, so changing it later has no
     * effect.
     */
    private int orientationUpdateFrequency = 75;
    /**
     * Applied through setFilter only when the orientation sensor is supported.
     */
    private float orientationFilter = .3f;
    
    /**
     * Set by addBranches and checked with initLocation in checkInit; neither flag is ever reset.
     * Once both are true, each further location update rebuilds the controls.
     */
    boolean initBranches = false;
    boolean initLocation = false;
    
    public CameraARActivity() {
        super(EeuroApplication.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
        // Window features must be requested before any content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        LayoutInflater inf = getLayoutInflater();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        boolean hasCamera = true;
        CameraView cameraView = null;
        // CameraView signals a missing camera with UnsupportedOperationException, which switches
        // the whole screen to the no-camera layout.
        try {
            cameraView = new CameraView(getApplicationContext());
            addContentView(cameraView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (UnsupportedOperationException e) {
            hasCamera = false;
            Log.d(getClass().getSimpleName(),
                    "No camera support: " + e.getMessage(), e);
        }
        if (hasCamera) {
            adapter = new EeuroARViewAdapter(app);
            
            // Registered even when orientation is unsupported. In that case addBranches never
            // runs, initBranches stays false and the controls are never set up.
            app.addLocationListener(this);
            orientation = new OrientationManager(getApplicationContext(), orientationUpdateFrequency);
            orientation.setFlipAxes(app.shouldFlipOrientationAxes());
            if (orientation.isSupported()) {
                orientation.setFilter(orientationFilter);
                orientation.addListener(this);
                
                final Display display = ((WindowManager) getSystemService(
                        WINDOW_SERVICE)).getDefaultDisplay();
                ar = new AROverlay(this, adapter, orientation, app,
                        display.getWidth(), display.getHeight());
                if (cameraView != null) {
                    // Copies the camera's field of view so overlay positions match the preview.
                    ar.setHorizontalViewAngle(cameraView.getHorizontalViewAngle());
                    ar.setVerticalViewAngle(cameraView.getVerticalViewAngle());
                }
                ar.setMaxDistance(1500.0f);
                // The maximum is stored as a string preference and parsed to int, with the default
                // taken from a string resource.
                arMaxDisplayObjs = app.getPreferences().getStringSharedPreferenceAsInt(R.string.preferencesARMaxObjsKey,
                        R.string.preferencesARMaxObjsDefault);
                ar.setMaxDisplayObjs(arMaxDisplayObjs);
                
                ar.setShowRadar(true);
                addContentView(ar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                // Marks branches as ready only if an issuer is already known.
                addBranches();
            } else {
                addTextOverlay(getString(R.string.no_orientation));
            }
            
            // Holds the loading overlay until setupControls clears it and inflates the AR
            // controls.
            controls = new FrameLayout(this.getApplicationContext());
            inf.inflate(R.layout.loading_overlay_light, controls);
            addContentView(controls, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        } else {
            final View noCam = inf.inflate(R.layout.no_camera, null);
            addContentView(noCam, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            
            TitleBar title = (TitleBar) noCam.findViewById(R.id.no_camera_title);
            // The no-camera screen gets a back button so the user can leave it.
            title.setBackButton(true);
            title.setTitleText(R.string.textAR);
        }
    }
    
    private void addTextOverlay(String text) {
        // Inflates the overlay once, then reuses it by toggling visibility; each call only
        // replaces the text.
        if (textOverlay == null) {
            textOverlay = getLayoutInflater().inflate(R.layout.text_overlay, null);
            textOverlayText = (TextView) textOverlay.findViewById(R.id.text_overlay_text);
            addContentView(textOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        } else {
            textOverlay.setVisibility(View.VISIBLE);
        }
        textOverlayText.setText(text);
    }
    private void removeTextOverlay() {
        if (textOverlay != null) {
            textOverlay.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Covers a location that was already known before any listener callback arrives.
        updateLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location and sensors while paused. The overlay is hidden so that onResume can show
        // a fresh sensor state.
        app.stopLocationService();
        if (orientation != null) {
            orientation.stopListening();
        }
        removeTextOverlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If location cannot start, the location dialog is shown; its callback closes this activity.
        if (!app.startLocationService()) {
            showDialog(EeuroUtils.DIALOG_TURN_LOCATION_ON);
        }
        if (orientation != null) {
            // A false result means the sensor could not start. Otherwise the waiting message stays
            // until the first onOrientationChanged hides it.
            if (!orientation.startListening()) {
                addTextOverlay(getString(R.string.no_orientation));
            } else {
                addTextOverlay(getString(R.string.waiting_for_orientation));
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dialog;
        switch (id) {
        case EeuroUtils.DIALOG_TURN_LOCATION_ON:
            // onCreateDialog runs the first time showDialog asks for this id; Android then reuses
            // the dialog.
            dialog = EeuroUtils.locationDialog(CameraARActivity.this, new Runnable() {
                
                @Override
                public void run() {
                    CameraARActivity.this.finish();
                }
            });
            break;
        
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    private boolean addBranches(){
        if(app.getIssuer() != null) {
            initBranches = true;
            // Fills the overlay with objects from the adapter, limited to the application's filter
            // categories.
            adapter.addObjects(ar, app.getFilterCategories());
            checkInit();
        }

        return true;
    }

    private boolean updateLocation(){
        if(app.getCurrentLocation() != null){
            initLocation = true;
            checkInit();
        }

        return true;
    }

    private void checkInit(){
        if(initLocation && initBranches){
            setupControls();
        }
    }

    private void setupControls() {
        // Drops the loading overlay before inflating the AR controls, then wires the controller to
        // the overlay.
        controls.removeAllViews();
        getLayoutInflater().inflate(R.layout.ar_controls, controls);
        
        new AROverlayController().setup(ar, controls);
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
        // Unregisters so the application stops calling back into the destroyed activity.
        app.removeLocationListener(this);
        super.onDestroy();
    }

    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {
        // Runs on every reading; after the first it only sets an already hidden view to GONE.
        removeTextOverlay();
    }

    @Override
    public void onSideChanged(OrientationManager.Side side) {
    }

    @Override
    public void onLocationUpdated(Location location) {
        updateLocation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumes the menu key so no options menu opens over the camera view.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
