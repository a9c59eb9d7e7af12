package cc.catalysts.eeuro.android.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Custom view for camera previews.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback,
		View.OnKeyListener {

	/** Used to access the camera */
	Camera camera = null;

	/**
	 * Creates a new <tt>CameraView</tt> instance.
	 * 
	 * @param context
	 */
	public CameraView(Context context) {
		super(context);

		setClickable(true);
		setOnKeyListener(this);
		setFocusableInTouchMode(true);
		// The view takes focus, once it can, so onKey can receive the camera focus key.
		requestFocus();

		// initialize camera
		try {
			// Camera.open() returns null on devices without a back-facing camera, which is handled
			// below.
			camera = Camera.open();
			if (camera != null)
				setDisplayOrientation(context);
		} catch (RuntimeException ex) {
			// A camera that is in use or unavailable makes open() throw, which is rethrown as
			// unsupported.
			throw new UnsupportedOperationException("Camera couldn't be opened", ex);
		}

		if (camera == null)
			throw new UnsupportedOperationException("The device doesn't have a camera");
	}
	
	/**
	 * Sets the camera display orientation according to the current display rotation.
	 * 
	 * @param context the current context for obtaining the window manager
	 */
	private void setDisplayOrientation(Context context) {
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    // Orientation is read for camera 0, the same one Camera.open() opens.
	    Camera.getCameraInfo(0, info);
	    int rotation = info.orientation;

	    WindowManager windowManager = (WindowManager)context.getSystemService(
	    		Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    int rotationInt = display.getRotation();
	    int degrees = 0;
	    switch (rotationInt) {
	    	case Surface.ROTATION_0:
	    		degrees = 0;
	    		break;
	    	case Surface.ROTATION_90:
	    		degrees = 90;
	    		break;
	    	case Surface.ROTATION_180:
	    		degrees = 180;
	    		break;
	    	case Surface.ROTATION_270:
	    		degrees = 270;
	    		break;
	    	default:
	    		// Other values that are multiples of 90 are normalized into 0 to 359; anything
	    		// else is rejected.
	    		if (rotationInt % 90 == 0) {
	    			degrees = (rotationInt + 360) % 360;
	    			break;
	    		} else {
	    			throw new IllegalArgumentException("Bad rotation: " + rotationInt);
	    		}
	    }

	    // Adding 360 keeps the result non-negative, e.g. sensor 90 and display 270 give (90 + 360
	    // - 270) % 360 = 180.
	    int result =  (rotation + 360 - degrees) % 360;
	    camera.setDisplayOrientation(result);
	}
	
	/**
	 * Get the horizontal view angle in degrees.
	 *
	 * @return view angle in degrees.
	 */
	public float getHorizontalViewAngle(){
		float horizontalViewAngle = 0.0f;
		try {
			// Returns -1 when no camera is held and 0 if reading the parameters throws a
			// NullPointerException.
			horizontalViewAngle = camera != null ? camera.getParameters().getHorizontalViewAngle() : -1.0f;
		} catch (NullPointerException e) {
			//Do nothing
		}
		return horizontalViewAngle;
	}
	
	/**
	 * Get the vertical view angle in degrees.
	 *
	 * @return view angle in degrees.
	 */
	public float getVerticalViewAngle(){
		float verticalViewAngle = 0.0f;
		try {
			verticalViewAngle = camera != null ? camera.getParameters().getVerticalViewAngle() : -1.0f;
		} catch (NullPointerException e) {
			//Do nothing
		}
		return verticalViewAngle;
	}

	/**
	 * Initialize the view with a holder.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SurfaceHolder holder = getHolder();
		// set type of surface as push buffer
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// register to callback
		holder.addCallback(this);
	}

	/**
	 * Release camera instance.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (camera != null) {
			// The camera is released when detaching so other apps can open it.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// not used
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera == null) {
				// Reopens the camera if the surface was destroyed earlier, since surfaceDestroyed
				// releases it.
				camera = Camera.open();
				setDisplayOrientation(getContext());
			}
			camera.setPreviewDisplay(holder);
			// Preview starts only after the display surface is attached.
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			// A camera held by another app makes open() throw; the view then stays without preview.
			Log.d(getClass().getSimpleName(), "Exception in surfaceCreated(): " + e.getMessage(), e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// release resources
		if (camera != null) {
			// Releasing here pairs with the reopen in surfaceCreated, so the camera is held only
			// while a surface exists.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Log.d(getClass().getSimpleName(), "onAutoFocus(" + success + ")");
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		boolean up = event.getAction() == KeyEvent.ACTION_UP;
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			if (camera != null) {
				// Consumes the focus key only when a camera is available to focus; it focuses on
				// the press.
				if (!up)
					camera.autoFocus(this);
				result = true;
			} else {
				result = up ? super.onKeyUp(keyCode, event) : super.onKeyDown(keyCode, event);
			}
			break;
		default:
			// Other keys fall back to the default key handling of the view.
			result = up ? super.onKeyUp(keyCode, event) : super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
