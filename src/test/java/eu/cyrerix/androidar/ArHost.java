package eu.cyrerix.androidar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the host's part for the AR plugin under Robolectric: Unity's Activity on a device with one
 * back camera and a rotation-vector sensor, the camera's frames and the sensor's events.
 */
final class ArHost {
    private ArHost() {
    }

    @SuppressWarnings("deprecation")
    static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The camera feature and a back camera are both present; the plugin's camera checks need
        // both.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Index 0 is the only camera, so any other index is out of range.
        ShadowCamera.addCameraInfo(0, back);
        // The rotation-vector sensor that updateGyro reads.
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        return activity;
    }

    /** The open camera delivers one preview frame of its resolution. */
    @SuppressWarnings("deprecation")
    static void frame(CyrerixAR cyrerixAR) {
        int[] resolution = cyrerixAR.getCameraResolution();
        // A YUV 4:2:0 frame is width*height*3/2 bytes: a gray plane, then half as much color.
        // Example: 640x480 gives 460800 bytes.
        shadowOf((Camera) field(cyrerixAR, "m_Camera")).invokePreviewCallback(new byte[resolution[0] * resolution[1] * 3 / 2]);
    }

    /** Waits while a frame is processed on the worker thread. */
    static void awaitProcessed(CyrerixAR cyrerixAR) throws InterruptedException {
        // Gives up after 5000 sleeps of at least 1 ms each, so a stuck worker fails later asserts
        // rather than hanging.
        for (int i = 0; i < 5000 && cyrerixAR.m_ProcessingFrame; i++) {
            Thread.sleep(1);
        }
    }

    /** The rotation-vector sensor reports the quaternion x, y, z, w. */
    static void rotate(Activity activity, float[] quaternion) {
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(quaternion).build());
    }

    /** A private field, read as Unity reads it through JNI. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test at once.
            throw new AssertionError(e);
        }
    }
}
