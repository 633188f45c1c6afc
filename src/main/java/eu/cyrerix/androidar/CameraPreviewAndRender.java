package eu.cyrerix.androidar;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

// Shows the camera preview in an external texture and hands its frames to the tracker

@SuppressWarnings ("deprecation")
public class CameraPreviewAndRender implements Camera.PreviewCallback
{
	// Android specific
	private Camera m_Camera;
	private SurfaceTexture m_SurfaceTexture;
	private int[] m_aiTextureHandle = { 0 };
	private int m_iWidth;
	private int m_iHeight;
	private int m_iFrameFormat;

	// Frames
	private byte[] m_abNewestFrame;
	// One flag for processing and one for rendering, so each frame is processed once and rendered
	// once. Each flag is cleared by its own consumer, and both are guarded by this object's lock.
	private boolean m_bNewFrameToProcess;
	private boolean m_bNewFrameToRender;
	private boolean m_bTrackingEnabled;
	// The list is only ever replaced whole, never changed in place. Volatile lets other threads
	// see the new list complete.
	private volatile ArrayList<Object> m_aTrackables = new ArrayList<Object> ();

	// Display Frame Rate
	private float m_Display_FrameRate;
	private float m_Display_Rate;
	private long m_Display_NumberFrames;
	private long m_Display_LastSystemTimeMS;

	// Initialise
	public void initialise(Context context)
	{
		// Seeds the display frame rate timer
		m_Display_LastSystemTimeMS = System.currentTimeMillis ();
	}

	// Deinitialise
	public void deinitialise()
	{
		// Drops the trackables of the last processed frame.
		m_aTrackables = new ArrayList<Object> ();
	}

	// Set Camera, Its Preview Size, Texture And Frame Callback
	public void SetCamera(Camera camera, int width, int height)
	{
		// A null camera leaves the earlier camera, texture and preview as they were.
		if (camera==null)
		{
			return;
		}
		m_Camera = camera;

		// Choose the supported preview size nearest to the one asked for
		Camera.Parameters parameters = m_Camera.getParameters ();
		Camera.Size nearestSize = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes ())
		{
			// Scores each size by the sum of its width and height differences; on a tie the
			// earlier listed size stays. Example: asked 600x400, 640x480 scores 120.
			if ((nearestSize==null)||(Math.abs (size.width-width)+Math.abs (size.height-height)
					< Math.abs (nearestSize.width-width)+Math.abs (nearestSize.height-height)))
			{
				nearestSize = size;
			}
		}
		parameters.setPreviewSize (nearestSize.width, nearestSize.height);
		m_Camera.setParameters (parameters);
		m_iWidth = nearestSize.width;
		m_iHeight = nearestSize.height;
		m_iFrameFormat = parameters.getPreviewFormat ();

		// Preview into an external texture
		GLES20.glGenTextures (1, m_aiTextureHandle, 0);
		// GL calls need a current GL context on this thread, and the texture is bound before the
		// SurfaceTexture takes its handle.
		GLES20.glBindTexture (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_aiTextureHandle[0]);
		m_SurfaceTexture = new SurfaceTexture (m_aiTextureHandle[0]);
		try
		{
			m_Camera.setPreviewTexture (m_SurfaceTexture);
		}
		catch (IOException ex)
		{
			// On failure the callback and preview still go ahead, so frames still reach the
			// tracker.
			Log.e("Cyrerix", "setPreviewTexture failed: " + ex);
		}

		// Frames arrive through the preview callback
		m_Camera.setPreviewCallback (this);
		// Started last, once the size, texture and callback are set, so the first frame finds them
		// ready.
		m_Camera.startPreview ();
	}

	// Stop Camera Preview
	public void StopCamera()
	{
		// The preview stops before its texture is released, so no frame arrives into a released
		// texture.
		if (m_Camera!=null)
		{
			m_Camera.stopPreview ();
			m_Camera.setPreviewCallback (null);
			m_Camera = null;
		}
		if (m_SurfaceTexture!=null)
		{
			m_SurfaceTexture.release ();
			m_SurfaceTexture = null;
		}
		// Zero means no texture. Resetting it means a second StopCamera deletes nothing.
		if (m_aiTextureHandle[0]!=0)
		{
			GLES20.glDeleteTextures (1, m_aiTextureHandle, 0);
			m_aiTextureHandle[0] = 0;
		}
	}

	// New Preview Frame
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		synchronized (this)
		{
			// A SurfaceTexture may never report a frame available, so the callback marks it new
			m_abNewestFrame = data;
			m_bNewFrameToProcess = true;
			m_bNewFrameToRender = true;
		}

		// Frames counted over the time gathered, refreshed once more than a second has built up
		long lCurrentSystemTimeMS = System.currentTimeMillis ();
		// Example: 31 frames gathered over 1010 ms give about 30.7 frames a second.
		m_Display_Rate += lCurrentSystemTimeMS - m_Display_LastSystemTimeMS;
		m_Display_LastSystemTimeMS = lCurrentSystemTimeMS;
		m_Display_NumberFrames++;
		if (m_Display_Rate>1000.0f)
		{
			m_Display_FrameRate = m_Display_NumberFrames/(m_Display_Rate*0.001f);
			m_Display_NumberFrames = 0;
			m_Display_Rate = 0.0f;
		}
	}

	// Update: Process The Newest Frame
	public void Update(final CyrerixAR cyrerixAR)
	{
		final byte[] abFrame;
		synchronized (this)
		{
			// Only a new frame, with tracking enabled and no frame still processing
			if (!m_bTrackingEnabled||!m_bNewFrameToProcess||cyrerixAR.m_ProcessingFrame)
			{
				return;
			}
			// Cleared under the lock, so a frame arriving meanwhile sets the flag again and waits
			// for the next Update.
			m_bNewFrameToProcess = false;
			abFrame = m_abNewestFrame;
		}
		// Set before the work starts, so later Updates skip until it finishes, whether it runs
		// here or on the worker thread.
		cyrerixAR.setProcessingFrame (true);

		Runnable processFrame = new Runnable()
		{
			@Override
			public void run()
			{
				// The gray plane leads the preview frame, one byte a pixel
				cyrerixAR.ProcessFrame (abFrame, m_iWidth, m_iHeight, m_iWidth, m_iFrameFormat);
				cyrerixAR.UpdateTrackingFrameRate ();

				// Read back the detected trackables
				ArrayList<Object> aTrackables = new ArrayList<Object> ();
				int iNumberDetected = cyrerixAR.GetNumberOfDetectedTrackables ();
				for (int iTrackableIndex=0; iTrackableIndex<iNumberDetected; iTrackableIndex++)
				{
					aTrackables.add (cyrerixAR.GetTrackableFromLibrary (iTrackableIndex));
				}
				// Swapped in whole, so getTrackable never sees a half-filled list.
				m_aTrackables = aTrackables;
				// Cleared only after the new trackables are published.
				cyrerixAR.setProcessingFrame (false);
			}
		};
		if (cyrerixAR.m_DoProcessFrameAsAsync)
		{
			new Thread (processFrame, "CyrerixProcessFrame").start ();
		}
		else
		{
			processFrame.run ();
		}
	}

	// Render: Update The Texture When A New Frame Came
	public boolean render()
	{
		synchronized (this)
		{
			if (!m_bNewFrameToRender||m_SurfaceTexture==null)
			{
				return false;
			}
			m_bNewFrameToRender = false;
		}
		// Called outside the lock. The texture update needs the GL context the texture was created
		// in.
		m_SurfaceTexture.updateTexImage ();
		return true;
	}

	public Object getTrackable(int iTrackableIndex)
	{
		// Read once into a local, so the bounds check and the get use the same list.
		ArrayList<Object> aTrackables = m_aTrackables;
		// Any index outside the list gives null, not an exception.
		return ((iTrackableIndex>-1)&&(iTrackableIndex<aTrackables.size ())) ? aTrackables.get (iTrackableIndex) : null;
	}

	public void setTrackingEnabled(boolean enabled)
	{
		m_bTrackingEnabled = enabled;
	}

	public int getWidth()
	{
		return m_iWidth;
	}

	public int getHeight()
	{
		return m_iHeight;
	}

	public int getTextureHandle()
	{
		return m_aiTextureHandle[0];
	}

	public float getCameraDisplayFrameRate()
	{
		return m_Display_FrameRate;
	}
}
