/*
 * Shows the camera preview on a SurfaceView, fits it to the display and runs a short H264 test
 * recording whose output is scanned for slice types. The surface callbacks drive the lifecycle:
 * surfaceCreated opens the camera through a provider picked by API level and calls init,
 * surfaceChanged reads the supported sizes and starts the preview, and surfaceDestroyed releases
 * the camera. Most state is static (the open camera, camera id, per-camera CamcorderProfile
 * arrays, bitrate bounds and videoQuality), so the provider classes and static getters read
 * whatever the last constructed instance set. testH264 needs an open camera and
 * videoQuality.resX/resY, which getOptimalPreviewSize fills in. Outcomes go back to the caller as
 * Handler messages.
 */
package tv.cyrodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import tv.cyrodex.libmp4.MP4Config;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	protected static final String TAG = "CameraView";

	/**
	 * Upper bound for maxBitRate in setBitrates: a high profile of 12000000 is cut to 2000000,
	 * while one of 1500000 is kept.
	 */
	private static final int MAX_BITRATE = 2000000;

	/**
	 * Base name of the sample recording in the app's external files directory; testH264 and
	 * findIDRs append camId to it.
	 */
	static final String TEST_FILE_NAME = "_sample_";
	
	/**
	 * Largest video height that getOptimalPreviewSize accepts as a recording size.
	 */
	static int MAXSIZE = 480;

	private CameraPreviewProvider previewProvider;
	
	/**
	 * Shared with the static provider classes; null whenever no camera is held.
	 */
	static Camera camera = null;

	/**
	 * Surface size the preview was last started for; surfaceChanged skips setup while the size
	 * matches, so zeroing both forces a fresh setup.
	 */
	private int lastReportedWidth;
	private int lastReportedHeight;

	private static Context ctx;

	private SharedPreferences settings;

	/**
	 * Editor taken from MainActivity; findIDRs writes the "reencoding_request" preference through
	 * it.
	 */
	private static SharedPreferences.Editor ed;

	int MAX_ZOOM = 200;
	/**
	 * Zero means zoom is unsupported or not yet queried, and zoomUp and zoomDown then do nothing.
	 */
	private int maxZoomLevel;
	private int currentZoomLevel;

	private int cameraCount;

	static SurfaceHolder surfaceHolder;

	/**
	 * The last constructed instance; the Gingerbread provider resizes it and getSurface returns
	 * it.
	 */
	private static CameraView camView;

	static float aspectRatio = 1;
	/**
	 * Step on a ten-step bitrate scale: 0 gives minBitRate and 10 gives maxBitRate.
	 */
	private static int currentBitratePos;
	static int minBitRate;
	static int maxBitRate;
	private static int camId;

	private static Handler handler;
	/**
	 * CamcorderProfile per camera index, high and low quality, filled when the view is
	 * constructed.
	 */
	private static CamcorderProfile[] max;
	private static CamcorderProfile[] min;

	static Display display;
	static Point display_size;
	static VideoQuality videoQuality;
	/**
	 * True until init has run once, so focus setup and profile logging happen only on the first
	 * camera open.
	 */
	private boolean init_state = true;

	/**
	 * Candidate recording sizes filled in surfaceChanged; getOptimalPreviewSize iterates this list
	 * rather than its sizes argument, so surfaceChanged must fill it first.
	 */
	private static List<Camera.Size> cameraSizeList;

	/**
	 * Log text built by getOptimalPreviewSize that traces each candidate size and the final
	 * choice.
	 */
	static String optimal_size;

	static String camcoder_info;

	private File sample_mp4;

	private SessionManager session;

	public static double optimal_size_ratio;

	/**
	 * Holds the display ratio during the first pass of getOptimalPreviewSize, then the ratio of
	 * the chosen recording size.
	 */
	private static double targetRatio;
	
	static MP4Config mp4config;

	public static Camera.Size optimalSize;
	
	public CameraView(Context context, Handler h)
	{
		super(context);

		ctx = context;
		setHandler(h);
		ed = MainActivity.ed;
		settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		camView = this;
		// Every new view starts with the first camera, whatever camId was before.
		camId = 0;

		cameraCount = Camera.getNumberOfCameras();
		max = new CamcorderProfile[cameraCount];
		min = new CamcorderProfile[cameraCount];
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        // Push buffers are required for a camera preview surface on releases before Honeycomb.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
	    
	    // That provider also resizes the view to the preview's aspect.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    	previewProvider = new CameraPreviewGingerbread();
		else
			previewProvider = new CameraPreviewFroyo();
	    
	    // Accumulates one block per camera listing the high and low profile values; init logs it
	    // on the first camera open.
	    camcoder_info = "";
	    //get CamcorderProfiles
	    for(int i=0; i<cameraCount; i++)
	    {
			max[i] = CamcorderProfile.get(i, CamcorderProfile.QUALITY_HIGH);
			min[i] = CamcorderProfile.get(i, CamcorderProfile.QUALITY_LOW);
			
			camcoder_info += "camera :"+i+"\n"+
			"max >> " +
			"br:"+max[i].videoBitRate+
			" | w:"+max[i].videoFrameWidth+
			" | h:"+max[i].videoFrameHeight+
			"| framerate: "+max[i].videoFrameRate+
			"\n\n"+
			"min >> " +
			"br:"+min[i].videoBitRate+
			" | w:"+min[i].videoFrameWidth+
			" | h:"+min[i].videoFrameHeight+
			"| framerate: "+min[i].videoFrameRate+
			"\n<br>\n";
	    }

		// Must run before initQuality, because getCurrBitrate reads the bounds and position set
		// here.
		setBitrates();
		initQuality();
	}	

	/* Initializes the VideoQuality structure with values read from shared preferences */
	private void initQuality()
	{
		// A new object on each call, so any resX/resY chosen earlier are not carried over until
		// getOptimalPreviewSize sets them again.
		videoQuality = new VideoQuality();
		videoQuality.bitRate = 	getCurrBitrate();

		// The frame rate always comes from the high-quality profile of the current camera.
		videoQuality.frameRate =	max[camId].videoFrameRate;	
	}


	public void surfaceCreated(SurfaceHolder holder)
	{
		SessionManager.log("surface created...", "yellow");
		// The camera is opened only while the GUI is in its init state; other states leave the new
		// surface unused.
		if(MainActivity.gui_level == MainActivity.GUI_INIT)
		{
			try
			{
				// A failed open or bind is retried once after releasing any partly opened camera;
				// a second failure sends MSG_CAMERA_ERROR and skips init.
				camera = previewProvider.openCamera();
				camera.setPreviewDisplay(holder); // to show preview on Surfaceview
			}
			catch(Exception e)
			{
				if(camera != null)
				{
					camera.release();
				}
				camera = null;

				try
				{		
					camera = previewProvider.openCamera();
					camera.setPreviewDisplay(holder);
				}
				catch(Exception e2)
				{
					if(camera != null)
					{
						camera.release();
					}
					camera = null;
					
					handler.obtainMessage(MainActivity.MSG_CAMERA_ERROR).sendToTarget(); // not supported camera 
					return;
				}	
			}

			init();

		}
	}

	private void init()
	{
		// The focus mode and the log of the profile info are set only on the first call.
		// MSG_CAMERA_READY is sent on every call.
		if(init_state)
		{
			// Continuous-picture focus is preferred, then continuous-video; if neither is listed,
			// or the API is below 9, the parameters are not touched.
			Camera.Parameters parameters = camera.getParameters();

			String mode="";			
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				List<String> modes = parameters.getSupportedFocusModes();
				if (modes != null)
				{
					String CAF_PICTURE = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

					if (modes.contains(CAF_PICTURE))
					{
						mode=CAF_PICTURE;
					}
					else
					{
						String CAF_VIDEO = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

						if (modes.contains(CAF_VIDEO))
						{
							mode=CAF_VIDEO;
						}
					}
				}
			}

			if(!mode.equals(""))
			{
				parameters.setFocusMode(mode);
				camera.setParameters(parameters);
			}

			SessionManager.log("- START TESTING CAMERA...", "yellow");

			SessionManager.log(camcoder_info, "yellow");
		}

		init_state = false;
		handler.obtainMessage(MainActivity.MSG_CAMERA_READY).sendToTarget();

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		SessionManager.log("CameraView: surface changed... "+w+"x"+h,"red");
		if(MainActivity.gui_level==MainActivity.GUI_INIT)
		{

			// only when the camera is open and the surface size has changed
			if (camera != null && (lastReportedHeight != h || lastReportedWidth != w))
			{

				// Reset before querying so the zoom methods stay inactive when this camera reports
				// no zoom support.
				maxZoomLevel = 0;
				// Now that the size is known, set up the camera parameters and began the preview
				Camera.Parameters param = camera.getParameters();
				currentZoomLevel = param.getZoom();
				if(param.isZoomSupported())
					maxZoomLevel = param.getMaxZoom();

				// getSupportedVideoSizes exists from API 11 and returns null when the camera has
				// no separate video sizes, in which case the preview sizes serve as recording
				// candidates.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					cameraSizeList = camera.getParameters().getSupportedVideoSizes();
					if(cameraSizeList == null)
						cameraSizeList = camera.getParameters().getSupportedPreviewSizes();
				}
				else
				{
					cameraSizeList = camera.getParameters().getSupportedPreviewSizes();
				}

				// Stored before the preview starts, so later callbacks with the same size do
				// nothing.
				lastReportedWidth = w;
				lastReportedHeight = h;
				if(camera != null)
				{
					// The display is passed on so the provider can read its rotation.
					display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					previewProvider.startPreview(camera, lastReportedWidth, lastReportedHeight, display);			    
				}

			}
		}
	}

	void setInitResolution()
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (camera != null)
		{
			// Once camera is null, the zoom methods and free do nothing until surfaceCreated opens
			// it again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}		
			SessionManager.log("CameraView: surf destroyed", "red");
	}

	/**
	 * Queries the profiles again and logs the text after each camera, so the log for camera N also
	 * repeats cameras 0 to N-1.
	 */
	void getCamcoderInfo()
	{
		camcoder_info = "";
		//get CamcorderProfiles
		for(int i=0; i<cameraCount; i++)
		{
			max[i] = CamcorderProfile.get(i, CamcorderProfile.QUALITY_HIGH);
			min[i] = CamcorderProfile.get(i, CamcorderProfile.QUALITY_LOW);
		
			camcoder_info += "camera :"+i+"\n"+
			"max >> " +
			"br:"+max[i].videoBitRate+
			" | w:"+max[i].videoFrameWidth+
			" | h:"+max[i].videoFrameHeight+
			"\n"+
			"min >> " +
			"br:"+min[i].videoBitRate+
			" | w:"+min[i].videoFrameWidth+
			" | h:"+min[i].videoFrameHeight
			;
			
			
			SessionManager.log(camcoder_info, "yellow");
		}
	}

	public boolean switchCameraView()
	{

		// Zeroed so the next surfaceChanged sets up the preview again even if the surface size is
		// unchanged.
		lastReportedWidth = 0;
		lastReportedHeight = 0;

		this.setVisibility(View.INVISIBLE);

		boolean switched = false;

		// With a single camera, nothing is switched and the view is left invisible.
		if(cameraCount > 1)
		{
			// Only toggles between ids 0 and 1, so on devices with more cameras the others are
			// never chosen.
			camId = camId == 0? 1:0;

			// Bounds and saved position are reloaded for the newly chosen camera before
			// videoQuality is rebuilt from them.
			setBitrates();
			initQuality();

			this.setVisibility(View.VISIBLE);

			handler.obtainMessage(MainActivity.MSG_CAMERA_SWITCH, 0).sendToTarget();

			switched = true;

		}

		return switched;
	}

	public void redraw()
	{
		// Restores the init state so the surface callbacks open the camera and start the preview
		// again.
		MainActivity.gui_level = MainActivity.GUI_INIT;
		lastReportedWidth = 0;
		lastReportedHeight = 0;
		this.setVisibility(View.GONE);
		this.setVisibility(View.VISIBLE);
	}

	private void setBitrates()
	{
		minBitRate = min[camId].videoBitRate;
		maxBitRate = max[camId].videoBitRate <= MAX_BITRATE? max[camId].videoBitRate:MAX_BITRATE;

		// Saved per camera under "video_bitrate_<id>", default 5. With min 200000 and max 2000000,
		// position 5 gives 200000 + 5*1800000/10 = 1100000.
		currentBitratePos  = settings.getInt("video_bitrate_"+camId, 5);		
	}


	/**
	 * Finds the "mdat" bytes in the current camera's sample, then walks up to 50 length-prefixed
	 * H.264 units. When a unit after the first matches the header test, it stores
	 * "reencoding_request" as "true" for slice type 1 and "false" otherwise. Read errors are only
	 * printed.
	 */
	private void findIDRs()
	{
		try 
		{
			byte[] buffer = new byte[8];

			// The sample of the current camera, as testH264 names it.
			RandomAccessFile fis  = new RandomAccessFile(ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + TEST_FILE_NAME + camId, "r");

			// look for the "mdat" atom
			while(true)
			{
				int c = fis.read();

				if(c == -1)
				{
					fis.close();
					return;
				}

				// Only an 'm' byte starts a match; the next three bytes must then spell "dat".
				if(c != 'm') continue;

				fis.read(buffer, 0, 3);

				if( buffer[0] != 'd' || buffer[1] != 'a' || buffer[2] != 't' )continue;

				break;
			}

			for(int i = 0 ;i< 50; i++)
			{
				fis.read(buffer, 0, 4);

				// Big-endian 32-bit unit length: bytes 00 00 01 2C give 300.
				int len = ((buffer[3]&0xFF) | (buffer[2]&0xFF)<<8 | (buffer[1]&0xFF)<<16 | (buffer[0]&0xFF)<<24); 

				fis.read(buffer, 0, 4);

				// The low five bits of the first header byte give the H.264 unit type: 1 is a
				// non-IDR slice and 5 is an IDR slice.
				int fragment_type =  buffer[0]&0x1F;

				int nal_type = buffer[1]&0x1F;

				byte id = buffer[1]; 

				if(	( fragment_type == 1 && id>>4 == 11 )
						||
						id>>2 == 37
						||
						id == -120
						||
						id == -118 
						||
						fragment_type == 5
						//idr
				)
				{

					Log.v(TAG, "i-slice ..."+fragment_type);
					// A match on the first unit is only logged; the preference is written only for
					// later units.
					if(i > 0)
					{
						Log.v(TAG, "len: "+len+" | nal type: "+nal_type+" | fragment type: "+fragment_type);

						String s = fragment_type == 1? "true":"false"; 

						ed.putString("reencoding_request", s).commit(); 

					}
				}

				// Four bytes of the unit have already been read, so len-4 skips to the next length
				// field.
				fis.skipBytes(len-4);

				Log.v(TAG, "len: "+len+" | nal type: "+nal_type+" | fragment type: "+fragment_type);

			}

			fis.close();

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	void testH264_()
	{
		// Records a 2500 ms sample under the base name, scans it with findIDRs and reports
		// MSG_CAMERA_TESTED whatever the result.
		File sample_file = new File(ctx.getExternalFilesDir(null).getAbsolutePath()+'/'+TEST_FILE_NAME);
		testMode(0, sample_file,2500);
		findIDRs();	
		handler.obtainMessage(MainActivity.MSG_CAMERA_TESTED, 0).sendToTarget();
	}

	void testH264()
	{
		sample_mp4 = new File(ctx.getExternalFilesDir(null).getAbsolutePath()+'/'+TEST_FILE_NAME+camId);
		// An existing sample file is reused. A new recording is made only when parsing it fails,
		// and a second failure reports a camera error.
		if(!make_mp4config())
		{
			testMode(0, sample_mp4,2000);
			if(!make_mp4config())
			{
				handler.obtainMessage(MainActivity.MSG_CAMERA_ERROR, 0).sendToTarget();
				return;
			}
		}
		findIDRs();
		handler.obtainMessage(MainActivity.MSG_CAMERA_TESTED, 0).sendToTarget();
	}

	private boolean make_mp4config()
	{
		// mp4config is replaced only when parsing succeeds; any IOException leaves it as it was
		// and returns false.
		boolean ret = false;
		try {
			mp4config = new MP4Config(sample_mp4);
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	private void testMode(int i,  final File sample_file, int duration)
	{
		int res_x = 0;
		int res_y = 0;

		// Starts at zero, so tryAcquire blocks until the info listener releases a permit.
		final Semaphore lock = new Semaphore(0);

		SessionManager.log("H264 Test started...", "#bbeeee");

		final MediaRecorder rec = new MediaRecorder();
		try
		{
			rec.setOutputFile(sample_file.getAbsolutePath());
			// The preview is stopped and the camera unlocked so MediaRecorder can take it through
			// setCamera.
			camera.reconnect();
			camera.stopPreview();
			camera.unlock();

			int frame_rate = videoQuality.frameRate;
			int bit_rate = videoQuality.bitRate;
			res_x = videoQuality.resX;
			res_y = videoQuality.resY;
			rec.setCamera(camera);
			rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			// Reaching this limit fires MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which releases
			// the lock.
			rec.setMaxDuration(duration);

			rec.setVideoSize(res_x,res_y);

			rec.setVideoFrameRate(frame_rate);
			rec.setVideoEncodingBitRate(bit_rate);
			rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			rec.setPreviewDisplay(surfaceHolder.getSurface());

			// The size limit is set to the largest int, so the duration limit is the one expected
			// to end the test.
			rec.setMaxFileSize(Integer.MAX_VALUE);

			SessionManager.log("H264 Test parameters: " + res_x +" x "+ res_y + " | framerate: " + frame_rate + " | bitrate:" +  bit_rate, "#bbeeee");
			
			rec.prepare();
			rec.start();
			rec.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra)
				{
					Log.d(TAG, "MediaRecorder callback called !");
	                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
	                {
	                    Log.d(TAG, "MediaRecorder: MAX_DURATION_REACHED");
	                } 
	                else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
	                {
	                    Log.d(TAG, "MediaRecorder: MAX_FILESIZE_REACHED");
	                }
	                else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN)
	                {
	                    Log.d(TAG, "MediaRecorder: INFO_UNKNOWN");
	                } 
	                else
	                {
	                    Log.d(TAG, "WTF ?");
	                }
	                lock.release();
				}
			});
			
				try
				{
					// Waits at most five seconds for the listener; if it fires, recording
					// continues 800 ms longer before the stop below.
					if (lock.tryAcquire(5,TimeUnit.SECONDS))
		            { 
						Thread.sleep(800);
		            }
					else
					{
						Log.d(TAG, "MediaRecorder callback was not called :(");
					}
				}
				catch (InterruptedException e)
				{
					SessionManager.log("H264 Test exception: "+e, "#bbeeee");
				}
				finally
				{
					// This runs even after an interrupt. The recorder is stopped and released, and the camera
					// is reconnected to take it back from MediaRecorder before the preview
					// restarts.
					rec.stop();
					rec.release();
					camera.reconnect();
					camera.startPreview();
				}
		}
		catch (IllegalStateException | IOException e)
		{
			// A failed setup gives the camera back to the preview and is not logged as a success.
			SessionManager.log("H264 Test exception: "+e, "#bbeeee");
			rec.release();
			try { camera.reconnect(); } catch (IOException e1) {}
			camera.startPreview();
			return;
		}

		// Reached after any run that got past setup, including one whose wait was interrupted.
		SessionManager.log("H264 Test succeded... | "+res_x +" x "+ res_y, "#bbeeee");

	}

	public SurfaceView getSurface()
	{
		return camView;
	}

	public void setHandler(Handler h) {handler = h;}

	public void zoomUp()
	{
		if(camera != null && maxZoomLevel != 0)
		{
			Camera.Parameters params = camera.getParameters();
			// Steps by a quarter of the maximum: with max 60 the step is 15, and a step from 60 to
			// 75 is undone, leaving 60.
			currentZoomLevel += maxZoomLevel/4;

			if(currentZoomLevel > maxZoomLevel)
			{
				currentZoomLevel -= maxZoomLevel/4;
			}

			params.setZoom(currentZoomLevel);
			camera.setParameters(params);
		}
	}

	public void zoomDown()
	{
		if(camera != null && maxZoomLevel != 0)
		{
			Camera.Parameters params = camera.getParameters();

			// Steps down a quarter of the maximum only while above zero: 15 goes to 0, then
			// further calls leave the zoom there.
			if(currentZoomLevel > 0)
			{
				currentZoomLevel -= maxZoomLevel/4;
				params.setZoom(currentZoomLevel);
			}
			camera.setParameters(params);
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera)
	{
	}

	public int getCameraNum()
	{
		return cameraCount;
	}


	/**
	 * Releases the camera without stopping the preview first; it does nothing if no camera is
	 * held.
	 */
	public void free()
	{
		if(camera != null)
		{
			camera.release();
			camera = null;
		}
	}

	/**
	 * Opens the camera for camId and starts its preview for a surface size; the constructor picks
	 * one of the two versions by API level.
	 */
	interface CameraPreviewProvider
	{
		public Camera openCamera();

		public void startPreview(Camera camera,int w, int h, Display display);

	}
	static class CameraPreviewFroyo implements CameraPreviewProvider
	{
		public Camera openCamera()
		{
			return Camera.open(camId);
		}

		/**
		 * The preview starts only when a size is found; otherwise the camera stays open without a
		 * preview.
		 */
		public void startPreview(Camera camera, int w, int h, Display display)
		{
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size optimalSize = getOptimalPreviewSize(sizes, w, h);
			
			if(optimalSize != null)
			{
				parameters.setPreviewSize(optimalSize.width, optimalSize.height);
				camera.setParameters(parameters);
				camera.startPreview();
				SessionManager.log("Camera StartPriview Froyo: " + optimal_size, "yellow");
			}
		}

		/**
		 * First, picks the recording size from cameraSizeList: the tallest height up to MAXSIZE,
		 * with ties broken by the ratio closest to the display's. It stores that size in
		 * videoQuality. Next, it picks a preview size whose width is at most 1.5 times the
		 * recording width and whose ratio is within 0.1, preferring the closest height. Later
		 * passes relax these tests. Example: display 1280x720 (ratio 1.78) with 640x480 and
		 * 720x480 gives 720x480 (ratio 1.5). A 1280x720 preview is then too wide at 1.78x, so a
		 * 720x480 preview wins.
		 */
		static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
		{
			int WIDTH = MainActivity.displayWidth;
			int HEIGHT = MainActivity.displayHeight;
			
			final double ASPECT_TOLERANCE = 0.1;
			double MAX_DOWNSIZE = 1.5;
			targetRatio = (double) WIDTH / HEIGHT;
			
			// With no preview sizes, it returns null and leaves videoQuality untouched.
			if (sizes == null) return null;

			int targetWidth = 0;
			int targetHeight = 0;

			// Starts larger than any possible ratio difference, so the first size at a height
			// always wins.
			double new_ratio_diff = 1000;
			optimal_size = "<br><br>Display: "+WIDTH+" x "+ HEIGHT+" | ratio: " + targetRatio; 

			optimal_size+= "<br><br>Find CAMERA size for " +MAXSIZE+"p ::";
			
			for (Camera.Size new_size : cameraSizeList)
			{
				double new_ratio = (double)new_size.width/new_size.height;
				optimal_size+= "<br>=>" + new_size.height + " x "+ new_size.width +" | ratio:"+new_ratio;
				if(new_size.height <= MAXSIZE)
				{
					optimal_size+= " + ";
					if(new_size.height > targetHeight)
					{
						targetWidth = new_size.width;	
						targetHeight = new_size.height;
						new_ratio_diff = 1000; // a new height: its own sizes compete on ratio
					}
					
					if(new_size.height == targetHeight &&  Math.abs(new_ratio - targetRatio) < new_ratio_diff)
					{
						new_ratio_diff = Math.abs(new_ratio - targetRatio);
						optimal_size+= "!";
						targetWidth = new_size.width;
						targetHeight = new_size.height;
					}
				}
			}

			// From here on targetRatio holds the chosen recording ratio, not the display's.
			targetRatio = (double) targetWidth / targetHeight;
			
			videoQuality.resX = targetWidth;
			videoQuality.resY = targetHeight;
			
			optimal_size+= "<br><br>Finding PREVIEW size for w:"+targetWidth+" h:"+targetHeight +" | ratio:" + targetRatio+" <br>"+"=> size match aspect ratio and size:";
			
			Camera.Size optimalSize = null;

			double minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes)
			{
				double ratio = (double) size.width / size.height;

				double downsize = (double)size.width / targetWidth;
				

				optimal_size+= "<br>===>" + size.height + " x "+ size.width +" | ratio:"+ratio;
				
				// Rejects previews much wider than the recording size, such as a 1280-wide preview
				// for 720 (ratio 1.78 > 1.5).
				if(downsize > MAX_DOWNSIZE) continue;
				
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
				
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			// Second pass: the ratio test is dropped but the width limit is kept.
			if (optimalSize == null)
			{
				optimal_size+= "<br> => not found. keep the max_downsize requirement:";
				
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes)
				{
					double downsize = (double)size.width / targetWidth;

					if(downsize > MAX_DOWNSIZE) continue;
					if (Math.abs(size.height - targetHeight) < minDiff)
					{
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}

			// Last pass: the closest height wins with no other test, so any non-empty list yields
			// a size.
			if(optimalSize == null)
			{
				// closest height, ignoring ratio and downsize
				
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes)
				{
					if (Math.abs(size.height - targetHeight) < minDiff)
					{
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			
			optimal_size+= "\n<br>:: set PREVIEW SIZE : w = "+optimalSize.width+" ; h = " + optimalSize.height;

			return optimalSize;
		}
	}

	// the api 9 class
	class CameraPreviewGingerbread implements CameraPreviewProvider
	{
		public Camera openCamera()
		{
			return Camera.open(camId);
		}

		public void startPreview(Camera camera, int w, int h, Display display)
		{
			int displayRotation = display.getRotation();

			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size optimalSize = CameraPreviewFroyo.getOptimalPreviewSize(sizes, w, h);

			if(optimalSize != null)
			{
				int realW = optimalSize.width;
				int realH = optimalSize.height;

				// Resize the cameraPreview
				parameters.setPreviewSize(realW, realH);
				camera.setParameters(parameters);

				camera.startPreview();

				SessionManager.log("Camera StartPriview Gingerbread: " + optimal_size, "yellow");

				// The view is sized to the full display height, with width scaled to the preview
				// aspect. For a 720x480 preview and a display height of 720, the width is
				// 720*720/480 = 1080, using integer division.
				ViewGroup.LayoutParams params = camView.getLayoutParams();

				params.width = MainActivity.displayHeight*realW/realH;

				params.height = MainActivity.displayHeight;

				camView.setLayoutParams(params);
			}
		}
	}

	public static int getCurrBitrateId()
	{
		return currentBitratePos;
	}
	
	public static int getCurrBitrate()
	{
		// Integer interpolation between the bounds: position 3 with 200000 and 2000000 gives
		// 200000 + 3*1800000/10 = 740000.
		return minBitRate + (currentBitratePos*(maxBitRate-minBitRate)/10) ;
	}
	
	public static int getTempBitrate(int br_pos)
	{
		// Same formula for a position that is not applied, so callers can show a bitrate before
		// choosing it.
		return minBitRate + ((maxBitRate-minBitRate)*br_pos/10);
	}

	public static int getCameraId()
	{
		return camId;
	}

	
	/**
	 * Updates the position and videoQuality but does not save it to preferences; videoQuality must
	 * already exist, so a view must have been constructed first.
	 */
	public static void setCurrBitrate(int br)
	{
		currentBitratePos = br;
		videoQuality.bitRate = getCurrBitrate();
	}

	public static int getMaxBitrate()
	{
		// Reads camera 0's high profile without the MAX_BITRATE cap, whichever camera is active.
		return max[0].videoBitRate;
	}
	
	public static int getMinBitrate()
	{
		// Reads camera 0's low profile, whichever camera is active.
		return min[0].videoBitRate;
	}

	
}
