package eu.cyrerix.androidar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;

import java.nio.charset.Charset;
import java.util.ArrayList;

// Singleton used to communicate with C++ code of Cyrerix Plugin

public class CyrerixAR
{
	// Constants
	public static final int TRACKER_METHOD_STANDARD = 0;
	/**
	 * Bit index for the active-method mask: EnableTrackingMethod sets bit (1 << method), so this
	 * is mask value 2 and STANDARD is mask value 1.
	 */
	public static final int TRACKER_METHOD_MARKERLESS = 1;

	// Load native libraries
	static
	{
		// Cyrerix is loaded before CyrerixPlugin so the plugin's native symbols can bind to it; a
		// static block runs this once, when the class is first used.
		System.loadLibrary ("Cyrerix");
		System.loadLibrary ("CyrerixPlugin");
	}

	// Singleton instance
	private static CyrerixAR m_Instance;

	// Member variables
	public boolean m_ProcessingFrame = false;
	public boolean m_DoProcessFrameAsAsync = true;

	// Android specific
	private Camera m_Camera;
	private Context m_Context;
	private Activity m_Activity;
	private CameraPreviewAndRender m_CameraPreviewAndRender;
	private ArrayList<Integer> m_aiBackFacingCameraIndexes = new ArrayList<Integer> ();
	public float m_Tracking_FrameRate;
	public float m_Tracking_Rate;
	public long m_Tracking_NumberFrames;
	public long m_Tracking_LastSystemTimeMS;

	//Head tracker
	private HeadTracker mHeadTracker;
	private com.jme3.math.Quaternion mGyroOrientation;

	//Arbi position
	private Vector3 m_ArbiPosition = new Vector3();
	private Quaternion m_ArbiOrientation = new Quaternion();

	//Floor position
	private Vector3 m_FloorPosition = new Vector3();
	private Quaternion m_FloorOrientation = new Quaternion();

	//Active tracker methods
	private int m_iActiveTrackingMethods;

	//Update Gyro
	public void updateGyro() {
		//Get head tracker values
		float[] headView = new float[16];

		// Fills a 4x4 matrix of 16 floats, which is why the array has 16 entries; HeadTracker must
		// have been created by Initialise first.
		mHeadTracker.getLastHeadView(headView, 0);
		Matrix4f headViewMatrix = new Matrix4f(headView);
		
		com.jme3.math.Quaternion orientation = headViewMatrix.toRotationQuat();
		//Set gyro orientation
		synchronized (this) {
			// Written under the instance lock so updateArbi on another thread reads a whole
			// quaternion reference.
			mGyroOrientation = orientation;
		}
	}

	//Update Arbitrary Tracker
	public void updateArbi(float height)
	{
		//Get gyro orientation
		com.jme3.math.Quaternion orientation;
		synchronized(this){
			// Null until updateGyro has run once, and the getX() calls below then throw; call
			// updateGyro before updateArbi.
			orientation = mGyroOrientation;
		}

		//Update arbi tracker
		float[] outputs = nGetArbi(orientation.getX(), orientation.getY(), orientation.getZ(),
				orientation.getW(), height);

		//Rotate orientation about the Z axis
		com.jme3.math.Quaternion rotationZ = new com.jme3.math.Quaternion();
		// A rotation of PI about Z is applied on the left, turning the gyro orientation half a
		// turn about Z in the outer frame.
		rotationZ.fromAngleAxis(FastMath.PI, new Vector3f(0,0,1));

		com.jme3.math.Quaternion rotatedOrientation = new com.jme3.math.Quaternion();
		rotatedOrientation.set(rotationZ);
		rotatedOrientation.multLocal(orientation);

		//Flip orientation in the X axis
		com.jme3.math.Quaternion flipX = new com.jme3.math.Quaternion();
		flipX.fromAngleAxis(FastMath.PI, new Vector3f(1,0,0));
		// Multiplying on the right by a PI turn about X flips the result about its own X axis;
		// swapping the two multiplications gives a different orientation.
		rotatedOrientation.multLocal(flipX);

		//Set position
		m_ArbiPosition.set(outputs[0], outputs[1], outputs[2]);
		//Set orientation
		m_ArbiOrientation.set(rotatedOrientation.getX(), rotatedOrientation.getY(), rotatedOrientation.getZ(),
				rotatedOrientation.getW());

		//Set floor position
		m_FloorPosition.set(outputs[7], outputs[8], outputs[9]);
		// Floor and arbi share one orientation; only the positions differ. The position comes from
		// outputs[0..2] and the floor from outputs[7..9], so the native array must hold at least
		// 10 floats.
		m_FloorOrientation.set(rotatedOrientation.getX(), rotatedOrientation.getY(), rotatedOrientation.getZ(),
				rotatedOrientation.getW());
	}

	/**
	 * Lazy creation without synchronisation; two threads calling this at once can each build an
	 * instance.
	 */
	public static CyrerixAR getInstance()
	{
		// Create Instance
		if (m_Instance == null)
		{
			m_Instance = new CyrerixAR();
		}

		// Return Instance
		return m_Instance;
	}

	// Constructor
	public CyrerixAR()
	{
		// The constructor overwrites the singleton, so a second "new CyrerixAR()" replaces the
		// instance getInstance() returns.
		m_Instance = this;
	}

	// Initialise
	public boolean Initialise(Activity activity)
	{
		Log.d("Cyrerix", "CyrerixAR initialise called");

		m_Context = activity;
		m_Activity = activity;

		//Setup head tracker
		mHeadTracker = new HeadTracker(m_Context);

		// Init Frame Rate
		m_Tracking_FrameRate = 0.0f;
		m_Tracking_NumberFrames = 0;
		m_Tracking_Rate = 0.0f;
		// Seeds the timer, so the first UpdateTrackingFrameRate call measures from initialisation
		// rather than from epoch zero.
		m_Tracking_LastSystemTimeMS = System.currentTimeMillis ();

		// Get Number Of Back Facing Cameras Available
        if (m_Context!=null)
        {
            boolean hasCamera = m_Context.getPackageManager ().hasSystemFeature (PackageManager.FEATURE_CAMERA);
            if (hasCamera)
            {
                // Without the camera feature the index list stays empty, so startCamera opens
                // nothing and GetNumberOfBackFacingCameras rescans.
                getBackFacingCameraIndexes ();
            }

            // Assign Camera Preview And Render
            m_CameraPreviewAndRender = new CameraPreviewAndRender ();
            if (m_CameraPreviewAndRender!=null)
            {
                m_CameraPreviewAndRender.initialise (m_Context);
            }
        }

		// Initialize the C++ Interface
		return Init();
	}

	// Deinitialise
	public void Deinitialise()
	{
		// Deinitialise Camera Preview And Render
		if (m_CameraPreviewAndRender!=null)
		{
			m_CameraPreviewAndRender.deinitialise();
		}

		// Stop Camera
		stopCamera();

		// Deinitialise the C++ Interface
		Deinit();
	}

	public void startCamera(int iDeviceIndex, int width, int height)
	{
		// Set Camera
		if ((iDeviceIndex>-1)&&(iDeviceIndex<m_aiBackFacingCameraIndexes.size()))
		{
			// Maps the position among back-facing cameras to the system camera id; out-of-range
			// indexes open nothing, but head tracking still starts.
			int iCameraIndex = m_aiBackFacingCameraIndexes.get(iDeviceIndex);
			setCameraFromIndex(iCameraIndex, width, height);
		}

		//Start head tracker
		mHeadTracker.startTracking();
	}

	public void stopCamera()
	{
		Log.d("Cyrerix", "stopCamera() called");

		// Clean up Camera Preview and Render
		if (m_CameraPreviewAndRender!=null)
		{
			// The preview is stopped before the Camera is released, so nothing uses a released
			// camera.
			m_CameraPreviewAndRender.StopCamera ();
		}

		// Release Camera
		releaseCamera ();
		Log.d("Cyrerix", "stopCamera() finished");

		//Stop head tracker
		mHeadTracker.stopTracking();
	}

	public int[] getCameraResolution()
	{
		// Setup Empty Array
		int[] aiCameraResolution = { 0, 0 };

		// Get the camera preview and render
		if (m_CameraPreviewAndRender!=null)
		{
			aiCameraResolution[0] = m_CameraPreviewAndRender.getWidth ();
			aiCameraResolution[1] = m_CameraPreviewAndRender.getHeight ();
		}

		// Return Resolution
		return aiCameraResolution;
	}

	public int getTextureHandle()
	{
		int iTextureHandle = 0;
		if (m_CameraPreviewAndRender!=null)
		{
			iTextureHandle = m_CameraPreviewAndRender.getTextureHandle ();
		}
		return iTextureHandle;
	}

	public float getCameraDisplayFrameRate()
	{
		float fFrameRate = 0.0f;

		// Return Frame rate
		if (m_CameraPreviewAndRender!=null)
		{
			fFrameRate = m_CameraPreviewAndRender.getCameraDisplayFrameRate ();
		}
		return fFrameRate;
	}

	public float getTrackerFrameRate()
	{
		// Return Tracker Frame Rate
		return m_Tracking_FrameRate;
	}

	// Get Active Tracker Methods Bit Flags
	public int GetActiveTrackerMedthods()
	{
		return m_iActiveTrackingMethods;
	}

	public void setProcessingFrame(boolean value)
	{
		m_ProcessingFrame = value;
	}

	public void setProcessFrameAsAsync(boolean value)
	{
		m_DoProcessFrameAsAsync = value;
	}


	// Return Number Of Back Facing Cameras
	public int GetNumberOfBackFacingCameras()
	{
		// Update Number Of back facing cameras available if this has not already been done
		if (m_aiBackFacingCameraIndexes.size ()==0)
		{
			// Rescans only when the list is empty
			getBackFacingCameraIndexes ();
		}

		// Return Number Of cameras
		return m_aiBackFacingCameraIndexes.size ();
	}

	// Update
	public void update()
	{
		// Update Preview and Renderer
		if (m_CameraPreviewAndRender!=null)
		{
			m_CameraPreviewAndRender.Update(this);
		}
	}

	// Render
	public boolean render()
	{
		// Render All
		boolean bDraw = false;
		if (m_CameraPreviewAndRender!=null)
		{
			bDraw = m_CameraPreviewAndRender.render ();
		}

		// Return Success
		return bDraw;
	}

	// Update Tracking Frame Rate
	public void UpdateTrackingFrameRate()
	{
		// calculate the current system time
		long lCurrentSystemTimeMS = System.currentTimeMillis ();

		// Get the Elapsed Time
		long lElapsedTimeMS = lCurrentSystemTimeMS - m_Tracking_LastSystemTimeMS;

		// Store Last System Time
		m_Tracking_LastSystemTimeMS = lCurrentSystemTimeMS;

		m_Tracking_NumberFrames++;
		// Adds up elapsed milliseconds as a float; it is reset to 0 after each report.
		m_Tracking_Rate += lElapsedTimeMS;
		if( m_Tracking_Rate > 1000.0f )
		{
			// Frames counted over the time gathered since the last reset. For example, 31 frames
			// over 1020 ms gives 31 / 1.02, about 30.4 fps. The rate only refreshes once more than
			// a second has built up.
			m_Tracking_FrameRate = m_Tracking_NumberFrames/( m_Tracking_Rate*0.001f );
			m_Tracking_NumberFrames = 0;
			m_Tracking_Rate = 0.0f;
		}
	}

	// Set the Camera
	private void setCameraFromIndex(int iCameraIndex, int width, int height)
	{
		try
		{
			// open Camera
			m_Camera = Camera.open (iCameraIndex);
		}
		catch (Exception ex)
		{
			// On failure m_Camera is left unchanged and the preview is not handed it
			Log.e("Cyrerix", "Camera.open failed: " + ex);
			return;
		}

		// Get Instance of Camera Preview And Render Class and Set Camera
		if (m_CameraPreviewAndRender!=null)
		{
			// Runs only once the camera has opened
			m_CameraPreviewAndRender.SetCamera (m_Camera, width, height);
		}
	}

	// Release Camera
	private void releaseCamera()
	{
		Log.d("Cyrerix", "releaseCamera() called");

		// release the camera for other applications
		if (m_Camera!=null)
		{
			m_Camera.release ();
			// Cleared so a repeat call, from Deinitialise after stopCamera, does not release
			// twice.
			m_Camera=null;
		}
	}


	@SuppressWarnings ("deprecation")
	private void getBackFacingCameraIndexes()
	{
		// initialise the stored indexes
		m_aiBackFacingCameraIndexes = new ArrayList<Integer> ();
		
		// Get the number of cameras
		int kiNumCameras = Camera.getNumberOfCameras ();

		// Loop through the cameras finding which are back facing
		for (int iCameraIndex=0; iCameraIndex<kiNumCameras; iCameraIndex++)
		{
			// Get and and store camera Info
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(iCameraIndex, cameraInfo);

			// Is this camera back facing
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				m_aiBackFacingCameraIndexes.add(iCameraIndex);
			}
		}
	}

	// Get Trackable Object
	public Object GetTrackable( int iTrackableIndex )
	{
		Object trackable = null;
		if (m_CameraPreviewAndRender!=null)
		{
			trackable = m_CameraPreviewAndRender.getTrackable (iTrackableIndex);
		}
		else
		{
			// With no preview and render object, the trackable is fetched straight from the native
			// library.
			trackable = GetTrackableFromLibrary (iTrackableIndex);
		}
		return trackable;
	}

	// Set The Tracking Enabled Value
	public void SetTrackingEnabled( boolean enabled )
	{
		if (m_CameraPreviewAndRender!=null)
		{
			m_CameraPreviewAndRender.setTrackingEnabled (enabled);
		}
	}

	public boolean EnableTrackingMethod(int trackingMethod)
	{
		// trackingMethod is a bit index; shifts of 32 or more wrap in Java, because only the low 5
		// bits of the count are used.
		m_iActiveTrackingMethods = m_iActiveTrackingMethods | (1 << trackingMethod);
		Log.d("Cyrerix", "EnableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
		return true;
	}

	public boolean DisableTrackingMethod(int trackingMethod)
	{
		// Clears only this method's bit; the others are left as they are.
		m_iActiveTrackingMethods = m_iActiveTrackingMethods & ~(1 << trackingMethod);
		Log.d("Cyrerix", "DisableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
		return true;
	}

	/*
	-----------------------------------------------------------------------------------------------
		Wrapped JNIs
	-----------------------------------------------------------------------------------------------
	*/

	/*	NATIVE IMPLEMENTATION FUNCTIONS
		These functions are implemented in the native CyrerixPlugin library.
	*/

	/* Common / Base JNIs */
	private native float nGetPluginVersion();
	private native boolean nInit();
	private native void nDeinit();

	/* Marker JNIs */
	private native boolean nAddTrackableSet(byte[] picData, int picSize);

	/* State/Option Management JNIs */
	private native boolean nGetMarkerRecoveryStatus();
	private native void nSetMarkerRecoveryStatus(boolean recoverLostMarkers);

	private native void nSetApiKey(String licenseKey, String packageName);

	/* Frame Processing JNIs  */
    private native void nProcessFrame(byte[] gray, int w, int h, int p, int type);

    private native int nGetNumberOfTrackables();
	private native int nGetNumberOfDetectedTrackables();

	/* Enquiry JNI */
	private native float[] nGetProjectionMatrix(float nearClip, float farClip);

	/* Enquiry JNI Use With Caution!*/
	private native Object nGetTrackable(int index);

    /* Settings JNIs */
    private native void nGet(float[] result, byte[] strGetID);

	/**
	 * Returns position data that updateArbi indexes up to element 9.
	 */
	private native float[] nGetArbi(float qx, float qy, float qz, float qw, float height);

	private native void nArbiTrackStart(float x, float y, float z, float qx, float qy, float qz, float qw);

	private native boolean nArbiTrackIsTracking();

	/*
	-----------------------------------------------------------------------------------------------
		JNI METHODS
	-----------------------------------------------------------------------------------------------
	*/
	public float GetPluginVersion(){ return nGetPluginVersion(); }
	public boolean Init(){ return nInit(); }
	public void Deinit(){ nDeinit(); }
	public boolean AddTrackableSet(byte[] recPicData, int recPicSize) { return nAddTrackableSet(recPicData, recPicSize); }
	public boolean GetMarkerRecoveryStatus(){ return nGetMarkerRecoveryStatus(); }
	public void SetMarkerRecoveryStatus(boolean recoverLostMarkers){ nSetMarkerRecoveryStatus(recoverLostMarkers); }
	public void ProcessFrame(byte[] gray, int w, int h, int p, int type){ nProcessFrame(gray, w, h, p, type); }
	public int GetNumberOfTrackables(){ return nGetNumberOfTrackables(); }
	public int GetNumberOfDetectedTrackables(){ return nGetNumberOfDetectedTrackables(); }
	public float[] GetProjectionMatrix(float nearClip, float farClip) { return nGetProjectionMatrix(nearClip, farClip); }
	public Object GetTrackableFromLibrary(int index){ return nGetTrackable(index); }
	public void Get(float[] result, byte[] getID ) { nGet(result, getID); }

	public void ArbiTrackStart(float x, float y, float z, float qx, float qy, float qz, float qw){
		nArbiTrackStart(x, y, z, qx, qy, qz, qw);
	}
	public boolean ArbiTrackIsTracking(){ return nArbiTrackIsTracking(); }


	/* Set Key*/
	public void SetApiKey(byte[] recKeyBuffer)
	{
		// Decode the API Key
		String strApiKey = new String (recKeyBuffer, Charset.forName("UTF-8"));
		// The key is decoded as UTF-8 and bound to this app's package name; m_Context is set only
		// by Initialise, so call that first.
		nSetApiKey (strApiKey, m_Context.getPackageName ());
	}

}
