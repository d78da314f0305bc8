/*
 * Robolectric tests that drive MainActivity through the Driver and Start helpers, against a server
 * whose uploads land in target/server under the session's md5 id. Each test signs up a new user
 * through signUp, which keeps the screen in the static field, so the @After hook can stop a
 * broadcast that is still running. The broadcasting and stop helpers hold the usual order: START,
 * wait until SHARE is enabled (the stream is ready) and fragments exist, then STOP and wait for
 * the end text. Most checks read the uploaded dataN.aac, dataN.h264 and dataN.sps files from that
 * folder.
 */
package tv.cyrodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.cyrodex.libmp4.MP4Config;

/** The broadcast from the camera screen, and the jobs around it. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	@Test
	public void broadcastIsUploadedAndEndsWithItsText() throws Exception {
		MainActivity main = signUp("broadcast@example.org");
		Driver.click(main, R.id.btnStart);
		// SHARE stays disabled until the server reports the stream ready, which may take up to the
		// 60 s allowed below.
		assertFalse(main.findViewById(R.id.btnShare).isEnabled());
		Driver.idleUntil("stream ready", () -> main.findViewById(R.id.btnShare).isEnabled(), 60000);
		assertTrue(main.findViewById(R.id.btnComments).isEnabled());
		String hint = "INVITE your FRIENDS to WATCH"; // 3 s of each 30 from the stream being ready
		Driver.idleUntil("share hint", () -> Start.texts(main).contains(hint), 5000);
		// Both waits together check that the hint shows up and then goes away again within its
		// window.
		Driver.idleUntil("share hint hidden", () -> !Start.texts(main).contains(hint), 5000);
		File dir = serverDir();
		assertEquals(Utils.md5(dir.getName()), main.link); // the link names the server's session
		String clock = Driver.text(main, R.id.tvStatusSec);
		// A change in the seconds text shows that the status clock is running.
		Driver.idleUntil("the seconds count", () -> !clock.equals(Driver.text(main, R.id.tvStatusSec)), 5000);
		// data3.aac on the server means three fragments have been uploaded.
		Driver.idleUntil("3 fragments", () -> new File(dir, "data3.aac").isFile(), 30000);

		stop(main);
		assertTrue(Start.texts(main).contains("It is saved for your FRIENDS")); // the privacy shown
		byte[] sps = Files.readAllBytes(new File(dir, "sps_").toPath()); // from the camera test's MP4
		// A four-byte start code followed by the NAL header byte that H.264 uses for a sequence
		// parameter set.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf(sps, 5));
		for (int n = 1; n <= 3; n++) {
			byte[] fragmentSps = Files.readAllBytes(new File(dir, "data" + n + ".sps").toPath());
			// Past its first 8 bytes, a fragment's SPS is not compared and may differ.
			assertArrayEquals(Arrays.copyOf(sps, 8), Arrays.copyOf(fragmentSps, 8)); // header, profile, level
			// Each fragment's video begins with a start code and the NAL header byte of an H.264
			// IDR slice, so each can be decoded on its own.
			assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, head(new File(dir, "data" + n + ".h264")));
			assertTrue(new File(dir, "data" + n + ".aac").length() > 0);
		}
		assertTrue(new File(dir, "log.htm").isFile());

		Driver.click(main, R.id.btnCloseUploadDial); // back to the camera, and on the air again
		assertTrue(main.findViewById(R.id.btnStart).isShown());
		Driver.click(main, R.id.btnStart);
		Driver.idleUntil("recording again", () -> main.findViewById(R.id.btnStop).isEnabled(), 30000);
	}

	@Test
	public void pauseHoldsTheClockAndMuteSilencesTheSound() throws Exception {
		MainActivity main = broadcasting("pause@example.org");
		Driver.click(main, R.id.btnPause);
		assertTrue(main.findViewById(R.id.btnPause).isSelected());
		String held = Driver.text(main, R.id.tvStatusSec);
		// 2.5 s of idling spans more than one tick, so an unchanged text shows the clock is held.
		Start.idle(2500);
		assertEquals(held, Driver.text(main, R.id.tvStatusSec));
		Driver.click(main, R.id.btnPause);
		Driver.idleUntil("clock runs", () -> !held.equals(Driver.text(main, R.id.tvStatusSec)), 5000);

		Driver.click(main, R.id.btnMute);
		assertTrue(main.findViewById(R.id.btnMute).isSelected());
		// The fragment two above SessionManager.inFileNum at the time of the click is the one
		// checked, leaving a margin so it holds no sound recorded before MUTE.
		File silent = new File(serverDir(), "data" + (SessionManager.inFileNum + 2) + ".aac");
		Driver.idleUntil("a fragment after MUTE", silent::isFile, 30000);
		stop(main);
		// data1 was recorded before MUTE and must hold some non-zero byte; the muted fragment must
		// be all zeros, since ExtAudioRecorder writes zeros while muted.
		assertTrue(loud(new File(serverDir(), "data1.aac")));
		assertFalse(loud(silent));
	}

	@Test
	public void aPauseOverTheLimitEndsTheBroadcast() throws Exception {
		MainActivity main = broadcasting("pauselimit@example.org");
		Driver.click(main, R.id.btnPause);
		// Moving the pause counter near the limit saves waiting through the real pause; the toast
		// is expected within a few ticks.
		main.pause_seconds = MainActivity.PAUSE_TIME_LIMIT - 2; // the pause has lasted 57 s
		String limit = main.getString(R.string.pause_time_limit_reached);
		Driver.idleUntil("pause limit", () -> limit.equals(ShadowToast.getTextOfLatestToast()), 10000);
		Driver.idleUntil("end of session", () -> Start.texts(main).contains("Your broadcast is over."), 30000);
	}

	@Test
	public void commentsPanelPostsTitleAndComment() throws Exception {
		MainActivity main = broadcasting("comments@example.org");
		Driver.click(main, R.id.btnComments);
		assertTrue(main.findViewById(R.id.btnComments).isSelected());
		Driver.type(main, R.id.etTitle, "Harbour at dusk");
		Driver.type(main, R.id.etComment, "The boats come in");
		Driver.click(main, R.id.btnMessSend);
		assertFalse(main.findViewById(R.id.btnComments).isSelected());
		File messages = new File(serverDir(), "messages.json");
		// The messages file is polled until it exists and holds the posted comment.
		Driver.idleUntil("messages", () -> messages.isFile() && read(messages).contains("boats"), 15000);
		stop(main);
		JSONObject got = new JSONObject();
		JSONArray list = new JSONArray(read(messages));
		// The file is an array of name/value pairs, folded here into one object keyed by name; a
		// later duplicate name replaces an earlier one.
		for (int i = 0; i < list.length(); i++)
			got.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("value"));
		assertEquals("Harbour at dusk", got.getString("title"));
		assertEquals("The boats come in", got.getString("comment"));
	}

	@Test
	public void shareAsksToBindFacebookThenAfterTheStopInvitesWithTheLink() throws Exception {
		MainActivity main = broadcasting("share@example.org");
		Driver.click(main, R.id.btnShare); // no Facebook account linked
		assertEquals(main.getString(R.string.bind_to_facebook_to_use_this_function), ShadowToast.getTextOfLatestToast());
		stop(main);
		Driver.click(main, R.id.btnShareAfterStop);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent under EXTRA_INTENT, and its text must end with
		// the session link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith(" http://videohost.example/v/" + Utils.md5(serverDir().getName())));
	}

	@Test
	public void cameraSwitchTestsTheOtherCamera() throws Exception {
		MainActivity main = signUp("switch@example.org");
		Driver.click(main, R.id.btnCamRotate);
		assertEquals(View.VISIBLE, main.findViewById(R.id.flShadowPanel).getVisibility());
		// The surface is replaced first, then the camera is reported ready on it.
		Driver.cameraReady(newSurface(main));
		assertEquals(1, CameraView.getCameraId());
		assertTrue(main.findViewById(R.id.btnCamRotate).isSelected());
		assertEquals(View.GONE, main.findViewById(R.id.flShadowPanel).getVisibility());
		// The switch writes a sample file named TEST_FILE_NAME plus the camera id, here 1 for the
		// front camera.
		assertTrue(new File(main.getExternalFilesDir(null), CameraView.TEST_FILE_NAME + 1).isFile());
	}

	@Test
	public void aCameraThatRecordsNoSampleShowsTheError() throws Exception {
		MainActivity main = signUp("camerror@example.org");
		// A folder made at the sample file's path makes writing that file fail.
		assertTrue(new File(main.getExternalFilesDir(null), CameraView.TEST_FILE_NAME + 1).mkdir());
		Driver.click(main, R.id.btnCamRotate); // the front camera's sample can't be written
		newSurface(main);
		Driver.idleUntil("camera error", () -> Start.texts(main).contains("OPEN CAMERA ERROR!"), 20000);
		Start.idle(500);
		// Every started activity is drained, and none may be the crash report: the camera failure
		// must be shown on screen, not passed to the crash handler.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null;)
			assertNotEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test(expected = IOException.class)
	public void anMp4WithoutParameterSetsIsRejected() throws Exception {
		File file = File.createTempFile("no_avcc", ".mp4");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 16-byte ftyp box (size, type, brand "isom", zero minor version) and an empty
			// 8-byte mdat box; with no moov box there is no avcC, so MP4Config must throw.
			out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0,
					0, 0, 0, 8, 'm', 'd', 'a', 't'});
		}
		new MP4Config(file);
	}

	@Test
	public void flashKeyTurnsTheTorchOnAndOff() throws Exception {
		MainActivity main = signUp("flash@example.org");
		assertTrue(main.findViewById(R.id.btnFlesh).isEnabled());
		Driver.click(main, R.id.btnFlesh);
		assertTrue(main.findViewById(R.id.btnFlesh).isSelected());
		// "torch" and "off" are Camera.Parameters flash mode values.
		assertEquals("torch", CameraView.camera.getParameters().getFlashMode());
		Driver.click(main, R.id.btnFlesh);
		assertFalse(main.findViewById(R.id.btnFlesh).isSelected());
		assertEquals("off", CameraView.camera.getParameters().getFlashMode());
	}

	@Test
	public void volumeKeysZoomInQuartersUpToTheMaximum() throws Exception {
		MainActivity main = signUp("zoom@example.org");
		for (int i = 0; i < 5; i++)
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Each press moves the zoom by 15: four presses reach 60, the fifth stays there, and one
		// VOLUME_DOWN gives 45.
		assertEquals(60, CameraView.camera.getParameters().getZoom());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(45, CameraView.camera.getParameters().getZoom());
		Driver.click(main, R.id.btnCamRotate);
		Driver.cameraReady(newSurface(main));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(15, CameraView.camera.getParameters().getZoom()); // from the front camera's own 0
	}

	/** The camera screen of the running test. */
	static MainActivity screen;

	/** A new user's camera screen. */
	static MainActivity signUp(String email) throws Exception {
		// Kept in the field so that endBroadcast can reach this screen after the test ends.
		return screen = Driver.signUp(email, "secret1");
	}

	/** A broadcast a test left running is stopped, so it can't reach the next test's screen. */
	@After
	public void endBroadcast() {
		// Acts only if the screen is still starting or running a stream; otherwise there is
		// nothing to stop.
		if (screen != null && (MainActivity.gui_level == MainActivity.GUI_STREAM_INITTING
				|| MainActivity.gui_level == MainActivity.GUI_STREAM)) {
			// STOP can be disabled while the stream is still starting, so the hook waits for it
			// before clicking.
			Driver.idleUntil("STOP enabled", () -> screen.findViewById(R.id.btnStop).isEnabled(), 60000);
			screen.findViewById(R.id.btnStop).performClick();
			Driver.idleUntil("broadcast ended", () -> MainActivity.gui_level != MainActivity.GUI_STREAM
					&& MainActivity.gui_level != MainActivity.GUI_STREAM_INITTING, 60000);
		}
		screen = null;
	}

	/** A signed-up user's broadcast, once the server said the stream is ready. */
	static MainActivity broadcasting(String email) throws Exception {
		MainActivity main = signUp(email);
		Driver.click(main, R.id.btnStart);
		Driver.idleUntil("stream ready", () -> main.findViewById(R.id.btnShare).isEnabled(), 60000);
		// Waiting for a second fragment makes sure the recording has run for more than one
		// fragment before the test goes on.
		Driver.idleUntil("2 fragments", () -> new File(serverDir(), "data2.aac").isFile(), 30000);
		return main;
	}

	/** STOP, and the end-of-session text. */
	static void stop(MainActivity main) {
		assertTrue(main.findViewById(R.id.btnStop).isEnabled());
		Driver.click(main, R.id.btnStop);
		Driver.idleUntil("end of session", () -> Start.texts(main).contains("Your broadcast is over."), 30000);
	}

	/** Where the server keeps the current session's uploads. */
	static File serverDir() {
		// Uses the session id current at the time of the call, so after a new START it points to
		// the new session's folder.
		return new File("target/server", SessionManager.sess_id_md5);
	}


	/** The window system: the camera view was hidden and shown again, so its surface is new. */
	private static MainActivity newSurface(MainActivity main) {
		// The camera's SurfaceView is taken to be the first child of rlCameraView.
		SurfaceView view = (SurfaceView) ((ViewGroup) main.findViewById(R.id.rlCameraView)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
		Start.createSurfaces(main);
		return main;
	}

	private static byte[] head(File f) throws IOException {
		// Arrays.copyOf pads with zeros when the file is shorter than five bytes.
		return Arrays.copyOf(Files.readAllBytes(f.toPath()), 5);
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (IOException e) {
			// A missing or unreadable file gives "", so a polling condition stays false instead of
			// throwing.
			return "";
		}
	}

	/**
	 * True on the first non-zero byte; an empty file counts as silent.
	 */
	private static boolean loud(File aac) throws IOException {
		for (byte b : Files.readAllBytes(aac.toPath()))
			if (b != 0)
				return true;
		return false;
	}
}
