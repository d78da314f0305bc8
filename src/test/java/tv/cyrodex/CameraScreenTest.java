/*
 * Robolectric tests that sign a user up through Driver and then drive the camera screen the way a
 * user would. They cover the settings panel, the paid preview and bit-rate dialogs, the privacy
 * choice, the network status icon and the notification left when the user leaves. The helpers read
 * default preferences, press alert buttons, switch the simulated network through Device, and
 * replay the pause/stop and restart/start/resume lifecycle on the same activity. Every action is
 * followed by idling the main looper, so that posted work and server replies land before a check.
 * Tests that set system properties for the stubs clear them in finally.
 */
package tv.cyrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import tv.cyrodex.stubs.Device;

/** The camera screen's own jobs: settings, privacy, network status and notifications. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {


	/**
	 * Returns false both for a stored false and for a key never written, so a fresh install and an
	 * explicit "off" cannot be told apart here.
	 */
	private static boolean pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
	}

	private static void press(int button) {
		// Acts on whichever alert dialog was shown last, so it must come right after the click
		// that opens that dialog; the 50 ms idle lets the button's handlers run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Start.idle(50);
	}

	/** The network changes; Android tells the manifest receiver only while it is enabled. */
	private static void network(boolean wifi, boolean mobile) {
		Application app = RuntimeEnvironment.getApplication();
		// The simulated connectivity changes before any broadcast, so the receiver reads the new
		// state when it is told.
		Device.setNetwork(app, wifi, mobile);
		ComponentName receiver = new ComponentName(app, MainActivity.NetworkChangeReceiver.class);
		// Robolectric registers manifest receivers at start whatever their enabled state.
		if (receiverEnabled(receiver))
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idles even when no broadcast was sent, so the screen keeps its old state and the
		// caller's checks see the same timing either way.
		Start.idle(100);
	}

	private static boolean receiverEnabled(ComponentName receiver) {
		// Only an explicit ENABLED counts; a receiver left at the default state reads as not
		// enabled here.
		return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(receiver)
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	/** The user leaves the app (home, or a task moved back); Android pauses and stops it. */
	static void leave(MainActivity main) {
		// Pause comes before stop, as on a device; the activity is not destroyed, so comeBack
		// resumes this same instance.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
	}

	private static void comeBack(MainActivity main) {
		// After restart, start and resume, the camera surface is created again and the test waits
		// for GUI_READY, as after a first launch.
		ShadowInstrumentation.getInstrumentation().callActivityOnRestart(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnStart(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Driver.cameraReady(main);
	}

	@Test
	public void settingsPanelShowsTheAccountAndStoresTheLocationChoice() throws Exception {
		MainActivity main = Driver.signUp("screen-settings@example.org", "secret");
		Driver.click(main, R.id.btnSettings);
		assertEquals(View.VISIBLE, main.findViewById(R.id.vaTopPanel).getVisibility());
		// A new account starts unlinked from Facebook and with paid preview off.
		assertEquals("Not linked", Driver.text(main, R.id.tvFaceBookInfo));
		assertEquals("Logged in <screen-settings@example.org>", Driver.text(main, R.id.tvClickLogoutInfo));
		assertEquals("disabled", Driver.text(main, R.id.tvPaidSettingsInfo));
		// 256 kbps low, 2000 kbps high (the 3000 kbps profile capped), middle step of ten
		assertEquals("Video bit rate: 1128 kbps", Driver.text(main, R.id.tvAdvancedSettingsInfo));
		assertEquals("Cyrodex-1.0", Driver.text(main, R.id.tvClickAboutInfo));
		assertTrue(pref("allowLocation"));
		// The click toggles the box and stores the choice at once, before the panel is closed.
		main.findViewById(R.id.cbLocation).performClick();
		assertFalse(pref("allowLocation"));
		Driver.click(main, R.id.btnSettings);
		// The second click on the settings button closes the panel; the test waits for GONE rather
		// than checking it at once.
		Driver.idleUntil("panel closed", () -> main.findViewById(R.id.vaTopPanel).getVisibility() == View.GONE, 5000);
		// A new launch must read the stored false, both in preferences and in the checkbox.
		MainActivity again = Driver.cameraReady(Start.launch()); // the app started again
		assertFalse(pref("allowLocation"));
		Driver.click(again, R.id.btnSettings);
		assertFalse(((CheckBox) again.findViewById(R.id.cbLocation)).isChecked());
	}

	@Test
	public void facebookIsBoundAndUnboundOnlyWithANetwork() throws Exception {
		MainActivity main = Driver.signUp("screen-fb@example.org", "secret");
		Driver.click(main, R.id.btnSettings);
		// Gives the Facebook link a token; it is cleared in finally so that it does not reach
		// later tests.
		System.setProperty("facebook.accessToken", "screen-fb-token");
		try {
			// Offline, the confirmation is accepted, but the app answers with a toast and leaves
			// the info unchanged.
			network(false, false);
			Driver.click(main, R.id.clickableSettingsFB);
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
			assertEquals("Not linked", Driver.text(main, R.id.tvFaceBookInfo));

			// With WiFi, the same click and confirmation binds the account; the wait allows up to
			// 15 s for the server round trip.
			network(true, false);
			Driver.click(main, R.id.clickableSettingsFB);
			press(AlertDialog.BUTTON_POSITIVE);
			Driver.idleUntil("bound", () -> Driver.text(main, R.id.tvFaceBookInfo).startsWith("Linked to <fb_"), 15000);
			assertEquals("You're bound with Facebook", ShadowToast.getTextOfLatestToast());

			// The same entry on a bound account asks to unbind, and is confirmed the same way.
			Driver.click(main, R.id.clickableSettingsFB);
			press(AlertDialog.BUTTON_POSITIVE);
			Driver.idleUntil("unbound", () -> Driver.text(main, R.id.tvFaceBookInfo).equals("Not linked"), 15000);
			assertEquals("Facebook account unbound", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("facebook.accessToken");
		}
	}

	@Test
	public void paidPreviewIsStoredOnOkOnlyAndOffersThePaidChoice() throws Exception {
		MainActivity main = Driver.signUp("screen-paid@example.org", "secret");
		// The parent of view id 3 is the paid choice on the camera screen; it stays hidden until
		// paid preview is stored as active.
		View paidChoice = (View) main.findViewById(3).getParent();
		assertEquals(View.INVISIBLE, paidChoice.getVisibility());
		Driver.click(main, R.id.btnSettings);

		Driver.click(main, R.id.clickablePaid);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.sbPaidTime)).setProgress(7);
		((SeekBar) dialog.findViewById(R.id.sbPaidPrice)).setProgress(8);
		dialog.findViewById(R.id.switchPaidActive).performClick();
		// The dialog labels follow the seek bars live, before anything is stored.
		assertEquals("Free preview time (10 sec.)", ((TextView) dialog.findViewById(R.id.tvPaidTime)).getText().toString());
		assertEquals("Price (9 \u20ac)", ((TextView) dialog.findViewById(R.id.tvPaidPrice)).getText().toString());
		// OK stores the values, writes the summary and shows the paid choice.
		dialog.findViewById(R.id.dialogOK).performClick();
		Start.idle(50);
		assertEquals("Free preview time 10 s. | Price 9\u20ac", Driver.text(main, R.id.tvPaidSettingsInfo));
		assertEquals(View.VISIBLE, paidChoice.getVisibility());

		Driver.click(main, R.id.clickablePaid);
		dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.sbPaidTime)).setProgress(0);
		dialog.findViewById(R.id.switchPaidActive).performClick();
		dialog.findViewById(R.id.dialogCancel).performClick();
		Start.idle(50);
		assertEquals("Free preview time 10 s. | Price 9\u20ac", Driver.text(main, R.id.tvPaidSettingsInfo));
		assertTrue(pref("paidActivated"));

		Driver.click(main, R.id.clickablePaid);
		dialog = ShadowDialog.getLatestDialog();
		// The switch opens as on, from the stored state, so one click turns it off; OK then clears
		// the summary to "disabled" and hides the paid choice again.
		dialog.findViewById(R.id.switchPaidActive).performClick();
		dialog.findViewById(R.id.dialogOK).performClick();
		Start.idle(50);
		assertEquals("disabled", Driver.text(main, R.id.tvPaidSettingsInfo));
		assertEquals(View.INVISIBLE, paidChoice.getVisibility());
	}

	@Test
	public void videoBitRateIsChosenInElevenStepsPerCamera() throws Exception {
		MainActivity main = Driver.signUp("screen-bitrate@example.org", "secret");
		Driver.click(main, R.id.btnSettings);
		Driver.click(main, R.id.clickableSettingsAdvanced);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar steps = (SeekBar) dialog.findViewById(R.id.sbVidQuality);
		TextView rate = (TextView) dialog.findViewById(R.id.tvVidQuality);
		// A maximum of 10 gives eleven positions, 0 to 10; a new account opens at step 5.
		assertEquals(10, steps.getMax());
		assertEquals("1128 kbps", rate.getText().toString());
		steps.setProgress(10);
		assertEquals("2000 kbps", rate.getText().toString());
		steps.setProgress(0);
		assertEquals("256 kbps", rate.getText().toString());
		// Step 2 works out as 256 + 2 × (2000 − 256) / 10 = 604.8 kbps, shown as 604 and given to
		// the recorder as 604800 bit/s.
		steps.setProgress(2);
		dialog.findViewById(R.id.dialogOK).performClick();
		Start.idle(50);
		assertEquals("Video bit rate: 604 kbps", Driver.text(main, R.id.tvAdvancedSettingsInfo));
		assertEquals(604800, CameraView.videoQuality.bitRate); // what VideoStream gives the recorder
		// The step, not the rate, is stored, under a key made from the current camera id; the -1
		// default would show a missing entry.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main)
				.getInt("video_bitrate_" + CameraView.getCameraId(), -1));
		// The other camera has no stored step, so it shows the middle step's 1128 kbps.
		Driver.click(main, R.id.btnCamRotate); // the other camera has its own step
		assertEquals("Video bit rate: 1128 kbps", Driver.text(main, R.id.tvAdvancedSettingsInfo));
	}

	@Test
	public void privacyChoiceGoesToTheServerAndEndsWithItsText() throws Exception {
		MainActivity main = Driver.signUp("screen-privacy@example.org", "secret");
		View choices = main.findViewById(R.id.vaExpended);
		// A new account's default privacy is FRIENDS.
		assertEquals("FRIENDS", Driver.text(main, R.id.tvPrivacy));
		Driver.click(main, R.id.btnShowPrivacyScheme);
		Driver.idleUntil("choices open", () -> choices.getVisibility() == View.VISIBLE, 5000);
		// View id 0 is the PRIVATE entry; performClick returns true only if a click listener
		// handled it.
		assertTrue(main.findViewById(0).performClick()); // PRIVATE
		Driver.idleUntil("choices closed", () -> choices.getVisibility() == View.INVISIBLE, 5000);
		assertEquals("PRIVATE", Driver.text(main, R.id.tvPrivacy));
		// The button's background must be the drawable of the chosen scheme, not just the label.
		assertEquals(R.drawable.n30_privacy_private_black,
				shadowOf(main.findViewById(R.id.btnShowPrivacyScheme).getBackground()).getCreatedFromResId());

		// Starts a real broadcast so that the stop text and the server feed reflect the privacy
		// chosen above.
		Driver.click(main, R.id.btnStart);
		// a live broadcast of a few fragments (one of two or less is dropped as aborted at start)
		Driver.idleUntil("broadcast live", () -> MainActivity.gui_level == MainActivity.GUI_STREAM
				&& SessionManager.inFileNum > 3, 60000);
		// Stopping leads to the end-of-session view, whose text names the privacy the session was
		// saved with.
		Driver.click(main, R.id.btnStop);
		Driver.idleUntil("end of session", () -> main.findViewById(R.id.tvSessStopInfo) != null, 60000);
		assertEquals("Your broadcast is over. It is saved as PRIVATE: only you can watch it in your library.",
				Driver.text(main, R.id.tvSessStopInfo));
		// The id of the session that just ended; the owner's token must find it in the feed, and a
		// guest's empty token must not.
		String session = SessionManager.sess_id_md5;
		assertTrue(feed(MainActivity.authToken).contains(session)); // the owner sees it
		assertFalse(feed("").contains(session)); // a guest does not
	}

	/** The public feed as the server gives it to the holder of the token ("" for a guest). */
	private static String feed(String authToken) throws IOException {
		// setDoOutput makes the request a POST, with a JSON body that carries only the token.
		HttpURLConnection c = (HttpURLConnection) new URL("http://media.example/urls/feed/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"authToken\":\"" + authToken + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an error status, so a failing server fails the test
		// instead of returning an empty feed.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void networkStatusFollowsTheNetworkWhileInFront() throws Exception {
		MainActivity main = Driver.signUp("screen-net@example.org", "secret");
		View icon = main.findViewById(R.id.imStatusNet);
		ComponentName receiver = new ComponentName(main, MainActivity.NetworkChangeReceiver.class);
		// While the screen is in front, the network receiver is enabled.
		assertTrue(receiverEnabled(receiver));
		// The icon encodes the network: WiFi is disabled and selected, mobile is disabled and not
		// selected, offline is enabled.
		assertTrue(!icon.isEnabled() && icon.isSelected()); // WiFi
		network(false, true);
		assertTrue(!icon.isEnabled() && !icon.isSelected()); // mobile
		assertEquals("network status changed", ShadowToast.getTextOfLatestToast());
		network(false, false);
		assertTrue(icon.isEnabled()); // offline

		// Leaving disables the receiver, so network() sends no broadcast while the app is away.
		leave(main);
		assertFalse(receiverEnabled(receiver));
		// Coming back re-enables the receiver, and the still-offline network brings up the warning
		// dialog.
		comeBack(main);
		assertTrue(receiverEnabled(receiver));
		assertEquals("WARNING!", Driver.text(main, R.id.tvDialogTitle));
		assertEquals(main.getString(R.string.no_network_available), Driver.text(main, R.id.tvDialogMessage));
	}

	@Test
	public void leavingLeavesANotificationThatShowsTheBackgroundUpload() throws Exception {
		MainActivity main = Driver.signUp("screen-noti@example.org", "secret");
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each upload waits 3000 ms in the stub, so recorded fragments pile up faster than they
		// are sent.
		System.setProperty("stub.uploadDelayMs", "3000"); // a slow uplink: the upload falls behind
		try {
			Driver.click(main, R.id.btnStart);
			// At least three fragments are recorded but not yet uploaded, so stopping leaves an
			// upload pending and the upload panel appears.
			Driver.idleUntil("upload behind", () -> SessionManager.inFileNum - SessionManager.outFileNum >= 3, 60000);
			Driver.click(main, R.id.btnStop);
			Driver.idleUntil("upload panel", () -> main.findViewById(R.id.btnUpl2Bgd) != null, 30000);
			// The pending upload goes to the background first, so that leaving posts the
			// notification with id 0.
			Driver.click(main, R.id.btnUpl2Bgd);
			leave(main);
			Notification back = shadowOf(manager).getNotification(0);
			assertEquals("Cyrodex camera", back.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Press to get back to the Cyrodex camera", back.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Tapping the notification reopens MainActivity.
			assertEquals(MainActivity.class.getName(),
					shadowOf(back.contentIntent).getSavedIntent().getComponent().getClassName());
			// While the background upload runs, the notification text turns into a percentage; the
			// test waits up to 30 s for it.
			Driver.idleUntil("progress", () -> shadowOf(manager).getNotification(0).extras
					.getCharSequence(Notification.EXTRA_TEXT).toString().matches("uploading: \\d+%"), 30000);
		} finally {
			System.clearProperty("stub.uploadDelayMs");
		}
	}
}
