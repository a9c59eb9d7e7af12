package cc.catalysts.eeuro.android.util;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;

/** The side the orientation manager derives from the accelerometer and the compass. */
@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {

    private static final float G = SensorManager.GRAVITY_EARTH;

    /** The side found for the gravity (as the accelerometer reads it) and a magnetic field pointing north and down. */
    private static OrientationManager.Side side(float... gravity) {
        OrientationManager manager = new OrientationManager(RuntimeEnvironment.getApplication(), 0);
        manager.setFilter(1f);
        manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(gravity).build());
        manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{0, 22, -40}).build());
        return manager.getCurrentSide();
    }

    @Test
    public void sideFollowsTheTilt() {
        float sin60 = (float) Math.sin(Math.PI / 3), cos60 = 0.5f;
        assertEquals(OrientationManager.Side.NONE, side(0, 0, G));
        // top edge raised by 60°: pitch -60
        assertEquals(OrientationManager.Side.TOP, side(0, G * sin60, G * cos60));
        // top edge lowered by 60°: pitch 60
        assertEquals(OrientationManager.Side.BOTTOM, side(0, -G * sin60, G * cos60));
        // left edge lowered by 60°: roll -60 as given to the listeners
        assertEquals(OrientationManager.Side.LEFT, side(-G * sin60, 0, G * cos60));
        assertEquals(OrientationManager.Side.RIGHT, side(G * sin60, 0, G * cos60));
    }
}
