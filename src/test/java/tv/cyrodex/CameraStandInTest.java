package tv.cyrodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.googlecode.mp4parser.h264.model.SeqParameterSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import tv.cyrodex.libmp4.MP4Config;
import tv.cyrodex.stubs.Device;

/** The app's MP4 and H.264 readers on what the camera stand-in records. */
@RunWith(RobolectricTestRunner.class)
public class CameraStandInTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		Device.setUp(RuntimeEnvironment.getApplication());
	}

	private static MediaRecorder recorder() {
		MediaRecorder rec = new MediaRecorder();
		rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		rec.setVideoSize(640, 480);
		rec.setVideoFrameRate(30);
		rec.setVideoEncodingBitRate(1000000);
		rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		rec.setMaxFileSize(Integer.MAX_VALUE);
		return rec;
	}

	@Test
	public void cameraTestRecordsAnMp4WithParameterSets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity.ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
		MainActivity.gui_level = MainActivity.GUI_INIT;
		MainActivity.displayWidth = 800;
		MainActivity.displayHeight = 480;
		CameraView view = new CameraView(app, new Handler(Looper.getMainLooper()));
		view.setLayoutParams(new ViewGroup.LayoutParams(800, 480));
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 800, 480);
		assertEquals(720, CameraView.videoQuality.resX); // getOptimalPreviewSize: <= 480 high
		assertEquals(480, CameraView.videoQuality.resY);
		Thread test = new Thread(view::testH264); // as MainActivity: waits for the recorder off the UI
		test.start();
		while (test.isAlive()) {
			test.join(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		view.free();

		MP4Config config = CameraView.mp4config; // read from the recording by new MP4Config(file)
		assertEquals(0x67, config.getSPS()[0]); // NAL headers, as in a phone's avcC
		assertEquals(0x68, config.getPPS()[0]);
		SeqParameterSet sps = SeqParameterSet.read(
				new ByteArrayInputStream(config.getSPS(), 1, config.getSPS().length - 1));
		assertEquals(720, (sps.pic_width_in_mbs_minus1 + 1) * 16);
		assertEquals(480, (sps.pic_height_in_map_units_minus1 + 1) * 16);
		assertEquals("false", PreferenceManager.getDefaultSharedPreferences(app) // findIDRs: an IDR
				.getString("reencoding_request", null));
	}

	@Test(expected = IOException.class)
	public void mp4WithoutAvcCIsRejected() throws Exception {
		File file = tmp.newFile("no_avcc.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0,
					0, 0, 0, 8, 'm', 'd', 'a', 't'});
		}
		new MP4Config(file);
	}

	@Test
	public void streamToPipeIsCutIntoFragmentsPerIdr() throws Exception {
		File sample = tmp.newFile("_sample_0");
		MediaRecorder probe = recorder();
		probe.setOutputFile(sample.getAbsolutePath());
		probe.setMaxDuration(100);
		probe.start();
		probe.stop();
		SessionManager.mp4config = new MP4Config(sample);
		SessionManager.sps = SessionManager.mp4config.getSPS();
		SessionManager.dataSessionPath = tmp.newFolder("session").getAbsolutePath();
		SessionManager.videosync = new Semaphore(0);
		SessionManager.video_frames = new ArrayList<>();
		SessionManager.video_duration = new ArrayList<>();
		SessionManager.video_frames_total = new ArrayList<>();
		SessionManager.video_duration_total = new ArrayList<>();

		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe(); // as VideoStream
		MediaRecorder rec = recorder();
		rec.setOutputFile(pipe[1].getFileDescriptor());
		rec.prepare();
		rec.start();
		H264Packetizer packetizer = new H264Packetizer(null);
		packetizer.setInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]));
		packetizer.set_start_time(SystemClock.elapsedRealtime());
		packetizer.start();
		assertTrue(SessionManager.videosync.tryAcquire(4, TimeUnit.SECONDS)); // at the 2nd IDR
		packetizer.stop();
		Thread.sleep(100);
		rec.stop();
		rec.release();

		assertEquals(Integer.valueOf(30), SessionManager.video_frames.get(0)); // one second a fragment
		byte[] h264 = Files.readAllBytes(new File(SessionManager.dataSessionPath, "data1.h264").toPath());
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOf(h264, 5));
		byte[] header = Files.readAllBytes(new File(SessionManager.dataSessionPath, "data1.sps").toPath());
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf(header, 5));
	}

	@Test
	public void previewFramesComeOnTheMainLooperAndTheMicrophoneTakesRealTime() throws Exception {
		assertEquals(2, Camera.getNumberOfCameras());
		assertEquals(1280, android.media.CamcorderProfile.get(1, android.media.CamcorderProfile.QUALITY_HIGH).videoFrameWidth);
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		assertTrue(p.isZoomSupported() && p.getSupportedVideoSizes().size() == 5);
		byte[][] frame = new byte[1][];
		camera.setPreviewCallback((data, c) -> {
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			frame[0] = data;
		});
		camera.startPreview();
		for (int i = 0; i < 100 && frame[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		camera.stopPreview();
		camera.release();
		if (frame[0] == null) fail("no preview frame");
		assertEquals(640 * 480 * 3 / 2, frame[0].length);

		android.media.AudioRecord mic = new android.media.AudioRecord(
				MediaRecorder.AudioSource.MIC, 44100, android.media.AudioFormat.CHANNEL_IN_MONO,
				android.media.AudioFormat.ENCODING_PCM_16BIT, 8820);
		mic.startRecording();
		long t0 = System.nanoTime();
		byte[] buf = new byte[8820];
		for (int i = 0; i < 3; i++) assertEquals(8820, mic.read(buf, 0, buf.length)); // 0.1 s each
		assertTrue(System.nanoTime() - t0 >= 290000000L);
		mic.release();
	}
}
