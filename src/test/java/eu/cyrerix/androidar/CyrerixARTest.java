/*
 * Checks the AR plugin's camera, frame, marker, gyro and engine paths under Robolectric. Each test
 * gets a fresh CyrerixAR initialised on ArHost's Activity, which has one back camera and a
 * rotation-vector sensor, and Deinitialise runs after it. track asks for synchronous processing,
 * so each update returns with the frame's trackables already read back. Frames come from
 * ArHost.frame, which needs the camera open.
 */
package eu.cyrerix.androidar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

// Every test of the AR plugin stays in this class: the native stand-ins load once per class loader

@RunWith(RobolectricTestRunner.class)
public class CyrerixARTest
{
	/**
	 * Any bytes serve as a marker set, as long as the size passed matches them.
	 */
	private static final byte[] MARKER = { 1, 2, 3, 4 };

	private Activity m_Activity;
	private CyrerixAR m_CyrerixAR;

	@Before
	public void initialise()
	{
		m_Activity = ArHost.start();
		// A new instance per test, not the shared getInstance, so no state carries from one test
		// to the next.
		m_CyrerixAR = new CyrerixAR();
		assertTrue(m_CyrerixAR.Initialise(m_Activity));
	}

	@After
	public void deinitialise()
	{
		m_CyrerixAR.Deinitialise();
	}

	// Starts the camera with tracking of one marker, processing frames in the call
	private void track()
	{
		m_CyrerixAR.setProcessFrameAsAsync(false);
		m_CyrerixAR.SetTrackingEnabled(true);
		assertTrue(m_CyrerixAR.AddTrackableSet(MARKER, MARKER.length));
		// Camera 0 is asked for 600 x 400, which becomes its nearest supported preview size.
		m_CyrerixAR.startCamera(0, 600, 400);
	}

	@Test
	public void initialiseFindsTheBackCameraAndDeinitialiseReleasesAll()
	{
		track();
		// ArHost registers exactly one camera, and it faces back.
		assertEquals(1, m_CyrerixAR.GetNumberOfBackFacingCameras());

		m_CyrerixAR.Deinitialise();

		// Deinitialise frees the texture and drops the marker sets. The After method then calls it
		// again on the emptied plugin.
		assertEquals(0, m_CyrerixAR.getTextureHandle());
		assertEquals(0, m_CyrerixAR.GetNumberOfTrackables());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void cameraPreviewsAtTheNearestSupportedSizeUntilStopped()
	{
		track();
		Camera camera = ArHost.field(m_CyrerixAR, "m_Camera");
		// Nearness sums the width and height differences: 640 x 480 lies 40 + 80 = 120 from 600 x
		// 400, which the test expects to be the closest of the camera's sizes.
		assertArrayEquals(new int[] { 640, 480 }, m_CyrerixAR.getCameraResolution());
		assertTrue(m_CyrerixAR.getTextureHandle() != 0);
		assertTrue(shadowOf(camera).isPreviewing());

		m_CyrerixAR.stopCamera();

		// stopCamera releases the camera itself, and the texture handle goes back to 0.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, m_CyrerixAR.getTextureHandle());
	}

	@Test
	public void anOutOfRangeCameraIndexOpensNothing()
	{
		// Index 1 is past the single camera, so no camera opens and no texture is made.
		m_CyrerixAR.startCamera(1, 600, 400);
		assertNull(ArHost.field(m_CyrerixAR, "m_Camera"));
		assertEquals(0, m_CyrerixAR.getTextureHandle());
	}

	@Test
	public void withoutTheCameraFeatureThereIsNoBackCameraToOpen()
	{
		m_CyrerixAR.Deinitialise();
		// Without camera info or the camera feature, Initialise still succeeds but finds no back
		// camera.
		ShadowCamera.clearCameraInfo();
		shadowOf(m_Activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		m_CyrerixAR = new CyrerixAR();
		assertTrue(m_CyrerixAR.Initialise(m_Activity));

		m_CyrerixAR.startCamera(0, 600, 400);
		assertNull(ArHost.field(m_CyrerixAR, "m_Camera"));
		assertEquals(0, m_CyrerixAR.GetNumberOfBackFacingCameras());
	}

	@Test
	public void eachNewFrameIsProcessedAndRenderedOnce() throws Exception
	{
		track();
		assertEquals(0, m_CyrerixAR.GetNumberOfDetectedTrackables());
		ArHost.frame(m_CyrerixAR);
		m_CyrerixAR.update();

		// One frame, processed in the call, gives one detected trackable, read back as "Trackable
		// 0". An index past the list gives null.
		assertEquals(1, m_CyrerixAR.GetNumberOfDetectedTrackables());
		assertEquals("Trackable 0", m_CyrerixAR.GetTrackable(0));
		assertNull(m_CyrerixAR.GetTrackable(1));
		assertTrue(m_CyrerixAR.render());
		// The render flag clears on the first call, and only a new preview frame sets it again.
		assertFalse(m_CyrerixAR.render());

		// Frame rates refresh once more than a second has built up
		Thread.sleep(1100);
		ArHost.frame(m_CyrerixAR);
		m_CyrerixAR.update();
		assertTrue(m_CyrerixAR.getCameraDisplayFrameRate() > 0.0f);
		assertTrue(m_CyrerixAR.getTrackerFrameRate() > 0.0f);
	}

	@Test
	public void noFrameIsProcessedWhileTrackingIsDisabledOrAnotherIsProcessing()
	{
		track();
		m_CyrerixAR.SetTrackingEnabled(false);
		ArHost.frame(m_CyrerixAR);
		// With tracking off, Update returns before taking the frame, so the frame stays marked
		// new.
		m_CyrerixAR.update();
		assertEquals(0, m_CyrerixAR.GetNumberOfDetectedTrackables());

		m_CyrerixAR.SetTrackingEnabled(true);
		m_CyrerixAR.setProcessingFrame(true);
		// While a frame counts as processing, Update also returns early.
		m_CyrerixAR.update();
		assertEquals(0, m_CyrerixAR.GetNumberOfDetectedTrackables());

		// The frame still waits for its turn
		m_CyrerixAR.setProcessingFrame(false);
		// The frame kept from before is processed now, with no new frame from the camera.
		m_CyrerixAR.update();
		assertEquals(1, m_CyrerixAR.GetNumberOfDetectedTrackables());
	}

	@Test
	public void asyncProcessingRunsOnAWorkerThread() throws Exception
	{
		track();
		m_CyrerixAR.setProcessFrameAsAsync(true);
		ArHost.frame(m_CyrerixAR);
		// Update returns once the worker thread has started. awaitProcessed polls until the worker
		// clears the processing flag, which it does after storing the trackables.
		m_CyrerixAR.update();
		ArHost.awaitProcessed(m_CyrerixAR);

		assertFalse(m_CyrerixAR.m_ProcessingFrame);
		assertEquals("Trackable 0", m_CyrerixAR.GetTrackable(0));
	}

	@Test
	public void markerSetsNeedDataOfTheirSize()
	{
		// Null data, a size past the end of the data and a size of zero are all refused.
		assertFalse(m_CyrerixAR.AddTrackableSet(null, 4));
		assertFalse(m_CyrerixAR.AddTrackableSet(MARKER, MARKER.length + 1));
		assertFalse(m_CyrerixAR.AddTrackableSet(MARKER, 0));
		assertTrue(m_CyrerixAR.AddTrackableSet(MARKER, MARKER.length));
		assertEquals(1, m_CyrerixAR.GetNumberOfTrackables());

		// The recovery status is stored and read back as set.
		m_CyrerixAR.SetMarkerRecoveryStatus(true);
		assertTrue(m_CyrerixAR.GetMarkerRecoveryStatus());
	}

	@Test
	public void arbiTrackingFollowsTheGyroAndHeight() throws Exception
	{
		m_CyrerixAR.startCamera(0, 600, 400);
		// A quarter turn about Z
		ArHost.rotate(m_Activity, new float[] { 0f, 0f, 0.70710677f, 0.70710677f });
		m_CyrerixAR.updateGyro();
		// The gyro alone does not start arbitrary tracking; ArbiTrackStart does.
		assertFalse(m_CyrerixAR.ArbiTrackIsTracking());
		m_CyrerixAR.ArbiTrackStart(1f, 2f, 3f, 0f, 0f, 0f, 1f);
		assertTrue(m_CyrerixAR.ArbiTrackIsTracking());

		// With height 1.5, the arbitrary position stays where it was started and the floor lies at
		// y = -1.5.
		m_CyrerixAR.updateArbi(1.5f);

		Vector3 arbiPosition = ArHost.field(m_CyrerixAR, "m_ArbiPosition");
		Vector3 floorPosition = ArHost.field(m_CyrerixAR, "m_FloorPosition");
		Quaternion floorOrientation = ArHost.field(m_CyrerixAR, "m_FloorOrientation");
		assertArrayEquals(new float[] { 1f, 2f, 3f, 0f, -1.5f, 0f }, new float[] { arbiPosition.x, arbiPosition.y, arbiPosition.z,
				floorPosition.x, floorPosition.y, floorPosition.z }, 1e-6f);
		// Half turns about Z and X around the quarter turn
		assertArrayEquals(new float[] { 0.70710677f, 0.70710677f, 0f, 0f }, new float[] { Math.abs (floorOrientation.x),
				Math.abs (floorOrientation.y), floorOrientation.z, floorOrientation.w }, 1e-6f);
	}

	@Test
	public void trackingMethodsFormABitMask()
	{
		m_CyrerixAR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
		m_CyrerixAR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
		// STANDARD and MARKERLESS act as separate bits, 1 and 2, so both together give 3 and
		// removing STANDARD leaves 2.
		assertEquals(3, m_CyrerixAR.GetActiveTrackerMedthods());
		m_CyrerixAR.DisableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
		assertEquals(2, m_CyrerixAR.GetActiveTrackerMedthods());
	}

	@Test
	public void engineAnswersItsQueries()
	{
		m_CyrerixAR.SetApiKey("key".getBytes(StandardCharsets.UTF_8));
		assertEquals(1.0f, m_CyrerixAR.GetPluginVersion(), 0f);

		float[] projection = m_CyrerixAR.GetProjectionMatrix(1f, 3f);
		// The entries fit an OpenGL perspective matrix in column order. With near 1 and far 3, -(3
		// + 1) / (3 - 1) = -2 and -2 * 3 * 1 / (3 - 1) = -3, with -1 at index 11.
		assertEquals(-2f, projection[10], 1e-6f);
		assertEquals(-1f, projection[11], 0f);
		assertEquals(-3f, projection[14], 1e-6f);

		float[] result = { 7f };
		// An unknown name leaves the result array as it was.
		m_CyrerixAR.Get(result, "unknown".getBytes(StandardCharsets.UTF_8));
		assertEquals(7f, result[0], 0f);
	}
}
