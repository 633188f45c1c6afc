/*
 * Runs the AR plugin end to end from system properties, as Unity would. It initialises the shared
 * instance, loads a marker set, starts the back camera and pushes camera frames through update and
 * render. It then feeds one rotation-vector reading to the gyro and arbitrary tracking, and prints
 * what Unity reads. Frames must follow startCamera, because ArHost.frame reads the open camera's
 * resolution. The camera is stopped before Deinitialise.
 */
package eu.cyrerix.androidar;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example start of the AR plugin, doing Unity's part: tracks the marker file of -Dmarker in
 * -Dframes camera frames asked at -Dwidth x -Dheight, then turns the device to the quaternion
 * -Drotation ("x,y,z,w") at -Dheight.floor above the floor; -Dnear and -Dfar clip the projection.
 */
@RunWith(RobolectricTestRunner.class)
public class ArHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = ArHost.start();
        // The shared instance Unity uses; the tests build a new one each time instead.
        CyrerixAR cyrerixAR = CyrerixAR.getInstance();
        System.out.println("Initialise: " + cyrerixAR.Initialise(activity));
        cyrerixAR.SetApiKey("example-key".getBytes(StandardCharsets.UTF_8));
        cyrerixAR.SetTrackingEnabled(true);
        byte[] marker = Files.readAllBytes(Paths.get(System.getProperty("marker")));
        // The size is the whole file length. The tests show that a size larger than the data, or a
        // size of zero, is refused.
        System.out.println("AddTrackableSet: " + cyrerixAR.AddTrackableSet(marker, marker.length));
        cyrerixAR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        // Index 0 is the one back camera ArHost registers, and the size asked for becomes the
        // nearest supported preview size.
        cyrerixAR.startCamera(0, Integer.getInteger("width"), Integer.getInteger("height"));

        int rendered = 0;
        for (int i = 0; i < Integer.getInteger("frames"); i++) {
            ArHost.frame(cyrerixAR);
            cyrerixAR.update();
            // render is true only for a frame not yet copied into the texture, so rendered counts
            // the frames shown.
            rendered += cyrerixAR.render() ? 1 : 0;
            // Processing may run on a worker thread, so the loop waits for it, at most about five
            // seconds, before the next frame.
            ArHost.awaitProcessed(cyrerixAR);
            // The camera's pace, about 30 frames a second
            Thread.sleep(33);
        }

        String[] rotation = System.getProperty("rotation").split(",");
        float[] quaternion = new float[4];
        for (int i = 0; i < 4; i++) {
            quaternion[i] = Float.parseFloat(rotation[i]);
        }
        ArHost.rotate(activity, quaternion);
        cyrerixAR.updateGyro();
        // The first three values set the arbitrary-tracking position, as the tests show; the last
        // four here are 0, 0, 0, 1.
        cyrerixAR.ArbiTrackStart(0f, 0f, -1f, 0f, 0f, 0f, 1f);
        // The floor is placed at minus this height on the y axis.
        cyrerixAR.updateArbi(Float.parseFloat(System.getProperty("height.floor")));

        System.out.println("back-facing cameras: " + cyrerixAR.GetNumberOfBackFacingCameras());
        System.out.println("camera resolution: " + Arrays.toString(cyrerixAR.getCameraResolution()));
        System.out.println("texture handle: " + cyrerixAR.getTextureHandle());
        System.out.println("frames rendered: " + rendered);
        System.out.println("camera frame rate: " + cyrerixAR.getCameraDisplayFrameRate() + ", tracker frame rate: " + cyrerixAR.getTrackerFrameRate());
        System.out.println("trackables: " + cyrerixAR.GetNumberOfTrackables() + ", detected: " + cyrerixAR.GetNumberOfDetectedTrackables());
        System.out.println("GetTrackable(0): " + cyrerixAR.GetTrackable(0));
        System.out.println("projection matrix: " + Arrays.toString(cyrerixAR.GetProjectionMatrix(
                Float.parseFloat(System.getProperty("near")), Float.parseFloat(System.getProperty("far")))));
        System.out.println("plugin version: " + cyrerixAR.GetPluginVersion());
        System.out.println("arbi tracking: " + cyrerixAR.ArbiTrackIsTracking());
        // Read by reflection, as Unity reads them. Each holds public float fields x, y and z, plus
        // w for the orientations.
        for (String name : new String[] { "m_ArbiPosition", "m_ArbiOrientation", "m_FloorPosition", "m_FloorOrientation" }) {
            Object value = ArHost.field(cyrerixAR, name);
            StringBuilder fields = new StringBuilder(name + ":");
            for (java.lang.reflect.Field field : value.getClass().getFields()) {
                fields.append(' ').append(field.getName()).append('=').append(field.getFloat(value));
            }
            System.out.println(fields);
        }

        // Stopping the camera also frees its texture, before Deinitialise tears down the rest.
        cyrerixAR.stopCamera();
        cyrerixAR.Deinitialise();
    }
}
