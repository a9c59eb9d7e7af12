/*
 * Combines accelerometer and magnetic-field readings into azimuth, pitch and roll in degrees,
 * smooths them and reports them to listeners together with a coarse facing side. startListening
 * registers this object for both sensors. Each sensor event stores the latest reading, and once
 * both kinds have arrived it builds a rotation matrix and orientation angles, optionally with the
 * X and Y axes swapped. computeOrientation then throttles by updateDelay, low-pass filters the
 * angles with filter, derives the Side and notifies listeners. The reading arrays, smoothed angles
 * and side are shared state updated on each accepted event.
 */
package cc.catalysts.eeuro.android.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OrientationManager implements SensorEventListener {
    private static final float PI = (float) Math.PI;
    private List<OrientationListener> listeners;
    private Context context;
    private SensorManager sensorManager;
    /**
     * Set once a reading of that sensor type has arrived and never reset, so later events reuse
     * the last value of the other sensor.
     */
    private boolean hasAccVals;
    private boolean hasMagnVals;
    private float azimuth;
    private float pitch;
    private float roll;
    private float[] acceleration;
    private float[] magnetic;
    private float[] rotation;
    private float[] orientation;
    private boolean running;
    /**
     * Cached result of isSupported; null means the sensors have not been checked yet.
     */
    private Boolean supported;
    private int updateDelay;
    private long lastUpdate = -1;
    /**
     * Both null until the first accepted sample; oldSide holds the side last reported, so
     * onSideChanged fires only when the side actually changes.
     */
    private Side currentSide = null;
    private Side oldSide = null;
    /**
     * Smoothing weight: each accepted sample moves the angles by this fraction of the difference,
     * so 1 follows the raw values and smaller values react more slowly.
     */
    private float filter = 0.1F;
    /**
     * False until the first accepted sample, which is taken unfiltered.
     */
    private boolean init = false;
    /**
     * When true, onSensorChanged goes through doAxisFlip instead of reading the orientation
     * directly.
     */
    private boolean flipAxes = false;

    public OrientationManager(Context context, int updateDelay) {
        hasAccVals = false;
        hasMagnVals = false;
        acceleration = new float[3];
        magnetic = new float[3];
        rotation = new float[9];
        orientation = new float[3];
        running = false;
        lastUpdate = -1;
        this.context = context;
        this.listeners = new ArrayList<OrientationListener>();
        this.updateDelay = updateDelay;
        // Backdating by updateDelay lets the first sample pass the throttle in computeOrientation
        // immediately.
        this.lastUpdate = System.currentTimeMillis() - updateDelay;

    }

    public int getUpdateDelay() {
        return updateDelay;
    }

    /**
     * Milliseconds, since it is compared to differences of System.currentTimeMillis; takes effect
     * on the next sample.
     */
    public void setUpdateDelay(int updateDelay) {
        this.updateDelay = updateDelay;
    }

    public float getFilter() {
        return filter;
    }

    public void setFilter(float filter) {
        this.filter = filter;
    }

    public boolean isListening() {
        return running;
    }

    public void stopListening() {
        running = false;
        // Failures from unregistering are logged at debug level and swallowed, so they never reach
        // the caller.
        try {
            getSensorManager().unregisterListener(this);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "exception in stopListening(): " + e);
        }
    }

    @SuppressWarnings("deprecation")
    private SensorManager getSensorManager() {
        // Looked up lazily and cached; needs a non-null context.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    @SuppressWarnings("deprecation")
    public boolean isSupported() {
        // Computed once: true only if both a magnetic-field and an accelerometer default sensor
        // exist; a null context yields false.
        if (supported == null) {
            if (context != null) {
                Sensor sensor = getSensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                Sensor sensor2 = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                supported = sensor != null && sensor2 != null;
            } else {
                supported = false;
            }
        }
        return supported;
    }

    public void addListener(OrientationListener toAdd) {
        // Duplicates are allowed and each copy is notified; removeListener drops one occurrence.
        listeners.add(toAdd);
    }

    public void removeListener(OrientationListener toRemove) {
        listeners.remove(toRemove);
    }

    /**
     * Both sensors are required; if either registration fails both are unregistered and false is
     * returned.
     */
    @SuppressWarnings("deprecation")
    public boolean startListening() {
        // Both sensors run at the fastest rate; how often listeners hear about it is limited by
        // updateDelay in computeOrientation.
        boolean successMagn = getSensorManager().registerListener(this, sensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        boolean successAcc = getSensorManager().registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
        Log.d(getClass().getSimpleName(), "sensors started: magnetic: " + successMagn
                + ", acceleration: " + successAcc);

        if (!successMagn || !successAcc) {
            sensorManager.unregisterListener(this);
        }

        running = successMagn && successAcc;
        return (successMagn && successAcc);
    }

    @SuppressWarnings("deprecation")
    public void onSensorChanged(SensorEvent event) {

        // Only the first three values are copied; events of other sensor types store nothing but
        // still trigger a recomputation below.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetic, 0, 3);
            hasMagnVals = true;
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, acceleration, 0, 3);
            hasAccVals = true;
        }

        if (hasAccVals && hasMagnVals) {
            // When getRotationMatrix returns false the sample is skipped and no listener is
            // called.
            if (SensorManager.getRotationMatrix(rotation, null, acceleration, magnetic)) {
                if (flipAxes) {
                    doAxisFlip();
                } else {
                    getOrientation();
                }
                computeOrientation();
            }
        }
    }

    private void doAxisFlip() {
        // The matrix is remapped in place, swapping the device X and Y axes before the angles are
        // read.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_X, rotation);
        getOrientation();
        // When roll lies within plus or minus 90 degrees the azimuth is turned by a half turn;
        // then the azimuth is turned back a further quarter turn and the roll is negated.
        if (orientation[2] < Math.PI / 2 && orientation[2] > -Math.PI / 2) {
            orientation[0] -= Math.PI;
        }
        orientation[0] = (float) (orientation[0] - Math.PI / 2);
        orientation[2] = -orientation[2];
    }

    private void getOrientation() {
        SensorManager.getOrientation(rotation, orientation);
    }

    private void computeOrientation() {
        if (orientation != null && orientation.length == 3) {
            float vals[] = orientation;
            long timestamp = System.currentTimeMillis();
            long timeDiff = timestamp - lastUpdate;
            // Samples arriving sooner than updateDelay after the last accepted one are dropped
            // entirely, so the filter steps at most once per updateDelay.
            if (timeDiff >= updateDelay) {
                lastUpdate = timestamp;

                float azi2 = toDegrees(vals[0]);
                // Pitch is shifted by 180 and roll negated and shifted by 90, so both are stored
                // in positive ranges of 0 to 360 and 0 to 180; the shifts are undone when
                // reporting. Example: pitch -30 becomes 150, roll 20 becomes 70.
                float pitch2 = toDegrees(vals[1]) + 180;
                float roll2 = -toDegrees(vals[2]) + 90;

                if (!init) {
                    azimuth = azi2;
                    pitch = pitch2;
                    roll = roll2;
                    init = true;
                } else {
                    // Differences are wrapped to the short way round so the filter never sweeps
                    // across the whole circle. Example: stored azimuth 350, new 10: diff -340
                    // becomes 20, and with filter 0.1 the azimuth becomes 352.
                    float azi_diff = azi2 - azimuth;
                    float pitch_diff = pitch2 - pitch;
                    float roll_diff = roll2 - roll;
                    if (azi_diff > 180) {
                        azi_diff -= 360;
                    } else {
                        while (azi_diff < -180) {
                            azi_diff += 360;
                        }
                    }
                    if (pitch_diff > 180) {
                        pitch_diff -= 360;
                    } else if (pitch_diff < -180) {
                        pitch_diff += 360;
                    }
                    // Roll wraps with half the period because its stored range spans 180 degrees:
                    // a diff of 170 becomes -10.
                    if (roll_diff > 90) {
                        roll_diff -= 180;
                    } else if (roll_diff < -90) {
                        roll_diff += 180;
                    }

                    azimuth += filter * azi_diff;
                    pitch += filter * pitch_diff;
                    roll += filter * roll_diff;
                }
                // Brings the filtered value back into range: azimuth -2 becomes 358 and 362
                // becomes 2; this holds while the overshoot is under one period.
                if (azimuth < 0 || azimuth > 360) {
                    azimuth = (360 + azimuth) % 360;
                }
                if (pitch < 0 || pitch > 360) {
                    pitch = (360 + pitch) % 360;
                }
                if (roll < 0 || roll > 180) {
                    roll = (180 + roll) % 180;
                }

                // The side is judged on pitch and roll in their own ranges, with the shift undone.
                if(pitch - 180 < -25 && pitch - 180 > -115) {
                    currentSide = Side.TOP;
                } else if (pitch - 180 > 25 && pitch - 180 < 115) {
                    currentSide = Side.BOTTOM;
                } else if (roll - 90 > 45) {
                    currentSide = Side.RIGHT;
                } else if ( roll - 90 < -45) {
                    currentSide = Side.LEFT;
                } else {
                    currentSide = Side.NONE;
                }
                // Listeners hear onSideChanged before the orientation update of the same sample.
                if ((currentSide != null) && (!currentSide.equals(oldSide))) {
                    onSideChanged(currentSide);
                    oldSide = currentSide;
                  }

                // Reported pitch lies between -180 and 180, roll between -90 and 90 and azimuth
                // between 0 and 360.
                onOrientationChanged(azimuth, pitch - 180, roll - 90);
            }
        }
    }

    private float toDegrees(float radians) {
        return (180 * radians) / PI;
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Listeners are called in the order they were added, within the same onSensorChanged call.
     */
    private void onOrientationChanged(float azimuth, float pitch, float roll) {
        for (OrientationListener orientationListener : listeners) {
            orientationListener.onOrientationChanged(azimuth, pitch, roll);
        }
    }

    private void onSideChanged(Side side) {
        for (OrientationListener orientationListener : listeners) {
            orientationListener.onSideChanged(side);
        }
    }

    /**
     * Null until the first accepted sample.
     */
    public Side getCurrentSide() {
        return currentSide;
    }

    public boolean isFlipAxes() {
        return flipAxes;
    }

    public void setFlipAxes(boolean flipAxes) {
        // Read on each sensor event, so it applies from the next one.
        this.flipAxes = flipAxes;
    }

    /**
     * NONE is chosen when neither the pitch nor the roll offset falls in a side's band.
     */
    public enum Side {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        NONE
    }
}
