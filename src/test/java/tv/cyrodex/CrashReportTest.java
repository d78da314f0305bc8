/*
 * Throws an uncaught exception on a fresh thread and follows it through the app's handler to
 * CrashReportActivity, its confirmation dialog and the stub server, which stores each report as
 * JSON under target/server/crash. The cause string is unique to each run, so stored() can pick out
 * this crash's file among any others.
 */
package tv.cyrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A crash anywhere in the app ends in a report the user sends to the server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtExceptionIsReportedWithTheLog() throws Exception {
		MainActivity main = Start.launch();
		String cause = "crash-test-" + System.nanoTime();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException(cause);
		});
		worker.start();
		// Joining ensures the throw and the handler's start of the report activity have happened
		// before the next intent is read.
		worker.join();

		Intent crash = shadowOf(main).getNextStartedActivity(); // started by the handler
		assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());
		// The report screen is built from the very intent the handler started, as Android would
		// build it.
		CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class, crash).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unfortunately, This application has stopped", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(50);
		assertTrue(report.isFinishing());
		// Sending is asynchronous, so the directory is polled for up to 15 s.
		Driver.idleUntil("report stored", () -> stored(cause) != null, 15000);
		JSONObject sent = stored(cause);
		assertTrue(sent.getString("data").contains("IllegalStateException: " + cause));
		assertTrue(sent.getString("data").contains("CrashReportTest"));
		assertTrue(sent.getString("log").contains("register session")); // the app's log.htm
		assertEquals("356938035643809", sent.getString("deviceId"));
		assertTrue(sent.getString("model").endsWith(" | Cyrodex v.1.0"));
	}

	/** The report the server stored for this crash, if any. */
	private static JSONObject stored(String cause) {
		// listFiles returns null while the directory does not exist yet; that counts as no files.
		File[] files = new File("target/server/crash").listFiles();
		for (File f : files == null ? new File[0] : files) {
			try {
				String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				// Files are matched by the unique cause, and a file that can't be read or parsed
				// yet is skipped and tried again on the next poll.
				if (json.contains(cause))
					return new JSONObject(json);
			} catch (IOException | org.json.JSONException e) {
				// being written
			}
		}
		// Null means no report has arrived yet, and idleUntil keeps polling.
		return null;
	}
}
