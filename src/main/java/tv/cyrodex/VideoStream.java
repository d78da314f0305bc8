/*
 * Records H.264 from the camera that CameraView shares, using MediaRecorder, and sends the output
 * through a local pipe to an H264Packetizer instead of a file. The constructor captures the
 * camera, quality and handler. prepare() then creates the pipe, hands the camera to the recorder
 * and configures it from VideoQuality. start() begins recording, notes the start time, starts the
 * SessionManager timer and starts the packetizer reading from the pipe. stop() tears these down in
 * turn, while pause and resume go to the packetizer and so need start to have run first.
 */
package tv.cyrodex;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class VideoStream {
	
	protected final static String TAG = "VideoStream";
	
	public final static int MODE_STREAMING = 0x00;
	public final static int MODE_DEFAULT = 0x01;
	
	H264Packetizer packetizer = null;
	
	/** SDP descriptor of the stream. */
	protected String sdpDescriptor;
	
	private MediaRecorder rec;
	
	/** Indicates if the MediaRecorder is streaming. */
	protected boolean streaming = false;
	
	protected SurfaceHolder.Callback surfaceHolderCallback = null;
	protected SurfaceHolder surfaceHolder = null;

	/** Default mode is streaming. */
	protected int mode = MODE_STREAMING;
	
	protected int frames = 0;
	
	protected Camera camera;
	private Context context;
	private Handler handler;
	private static int id = 0;
	
	
	private ParcelFileDescriptor parcelRead;
	private ParcelFileDescriptor parcelWrite;
	private long starttime;
	private VideoQuality quality;	

	
	public VideoStream(Context context,  Handler handler)
	{
		// Camera and quality are read once here; later changes to CameraView's fields do not reach
		// this stream.
		this.camera = CameraView.camera;
		this.context = context;
		this.handler = handler;
		quality = CameraView.videoQuality;
	}
	
	public boolean isStreaming() {
		return streaming;
	}

	public void prepare() throws IllegalStateException, IOException
	{
		createPipe();

		rec = new MediaRecorder();
		// The recorder writes into the pipe's write end, and start() gives the read end to the
		// packetizer.
		rec.setOutputFile(parcelWrite.getFileDescriptor());
		
		// The camera preview is stopped and the camera unlocked so that MediaRecorder can take it
		// over.
		camera.reconnect();
		camera.stopPreview();
		camera.unlock();
		rec.setCamera(camera);
		
			// MediaRecorder needs the source set before the output format, and size, rate and
			// encoder set after the format.
			rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			rec.setVideoSize(quality.resX, quality.resY);
			rec.setVideoFrameRate(quality.frameRate);
			rec.setVideoEncodingBitRate(quality.bitRate);
			SessionManager.log("H264 params == "+quality.resX+"x"+quality.resY+" | br: "+quality.bitRate+" | fr: "+quality.frameRate, "#bbeeee");
			rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			
		rec.setPreviewDisplay(CameraView.surfaceHolder.getSurface());
		// The largest int size limit keeps the recorder from stopping early on size.
		rec.setMaxFileSize(Integer.MAX_VALUE);
		rec.prepare();
		
	}
	
	public void pause(){
		packetizer.pause();
	}

	public void resume(){
		packetizer.resume();
	}	
	
	public void start() throws IllegalStateException {
		try {
			SessionManager.log("starting video recorder...", "#bbeeee");
			rec.start();
			// The time is taken just after recording starts and handed to the packetizer as the
			// base for its timing.
			starttime = SystemClock.elapsedRealtime();
			
				
				SessionManager.audio_sync = true;
				SessionManager.starttimer();
			
			SessionManager.log("video recorder started", "#bbeeee");

			packetizer = new H264Packetizer(handler);
			// The auto-close stream closes the read descriptor when the packetizer closes its
			// input.
			packetizer.setInputStream(new ParcelFileDescriptor.AutoCloseInputStream(parcelRead));
			packetizer.set_start_time(starttime);
			packetizer.start();
			SessionManager.log("h264 packetizer... started", "#bbeeee");

			streaming = true;
		} catch (IOException e) {
			throw new IllegalStateException("Something happened with the local sockets :/ Start failed");
		} catch (NullPointerException e) {
			// If prepare() was never called, rec is null, and that NullPointerException is
			// reported as an IllegalStateException.
			throw new IllegalStateException("setPacketizer() should be called before start(). Start failed");
		}
	}

	/** Stops the stream. */
	public void stop() {
		SessionManager.log("video stream stopping...", "#bbeeee");
		// The packetizer, made by start(), is stopped first; a prepared recorder is released even
		// if streaming never began.
		if (packetizer != null) packetizer.stop();
		if (rec != null) {
			try {
				// The pipe is closed before the recorder is stopped.
				closePipe();
				rec.stop();
			} catch (IllegalStateException e) {
				// Maybe recording has not been started
			} catch (RuntimeException e) {
				// Maybe recording has not been started
			} finally {
				Log.v(TAG,"stopping MediaRecorder");
				// reset comes before release, and streaming is cleared whether or not stop
				// succeeded.
				rec.reset();
				streaming = false;
				rec.release();		
				SessionManager.log("video recorder stopped", "#bbeeee");
			}
		}
	}
	
	/**
	 * Errors while closing are only printed, so stop() always goes on to release the recorder.
	 */
	private void closePipe(){		
		try {
			parcelRead.close();
			parcelWrite.close();
			SessionManager.log("pipe closed", "#bbeeee");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void createPipe() throws IOException {
		// createPipe returns two descriptors: index 0 is the read end and index 1 is the write
		// end.
		ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor
				.createPipe();

		parcelRead = new ParcelFileDescriptor(parcelFileDescriptors[0]);
		parcelWrite = new ParcelFileDescriptor(parcelFileDescriptors[1]);

	}


}
