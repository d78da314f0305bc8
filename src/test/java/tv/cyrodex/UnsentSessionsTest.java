package tv.cyrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Broadcasts that could not be uploaded are kept, and uploaded or deleted later from their list. */
@RunWith(RobolectricTestRunner.class)
public class UnsentSessionsTest {

	@After
	public void tearDown() {
		// The proxy properties are JVM-wide: they are cleared first so the ending broadcast can
		// upload and the next test does not inherit a dead proxy.
		uploadsGetThrough();
		new BroadcastTest().endBroadcast();
	}

	private static void uploadsGetThrough() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void stopUploadsTheRestWhenTheUploadHostIsBack() throws Exception {
		MainActivity main = BroadcastTest.signUp("rest@example.org");
		int fragments = stopWithUploadsPending(main);
		uploadsGetThrough();
		// Waits on real uploads, hence the long limit.
		Driver.idleUntil("uploads done", () -> !Start.texts(main).contains("UPLOADING"), 30000);
		assertEquals("100%", Driver.text(main, R.id.tvUploadVal));
		// Fragments are numbered from 1, so a count of 4 expects data1.h264 to data4.h264 on the
		// server.
		for (int n = 1; n <= fragments; n++)
			assertTrue(new File(BroadcastTest.serverDir(), "data" + n + ".h264").isFile());
		assertFalse(main.findViewById(R.id.llStatusBarUnsent).isShown());
	}

	@Test
	public void anUnsentSessionIsUploadedFromItsList() throws Exception {
		MainActivity main = BroadcastTest.signUp("unsent@example.org");
		int fragments = keepUnsent(main);
		assertEquals("1", Driver.text(main, R.id.tvStatusUnsentNum));
		Driver.click(main, R.id.llStatusBarUnsent);
		assertTrue(Start.texts(main).contains("UNSENT SESSIONS"));
		Driver.click(main, R.id.btnDialogUnsentCancel);
		Driver.idleUntil("list closed", () -> !Start.texts(main).contains("UNSENT SESSIONS"), 5000);
		Driver.click(main, R.id.llStatusBarUnsent);
		// With nothing checked, the list stays open, which is why the box can be checked next
		// without opening it again.
		Driver.click(main, R.id.btnDialogUnsentUpload); // nothing checked
		assertEquals(main.getString(R.string.please_select_at_least_one_session_to_upload),
				ShadowToast.getTextOfLatestToast());
		check(main, 0);
		Driver.click(main, R.id.btnDialogUnsentUpload);
		Driver.idleUntil("uploaded", () -> !main.findViewById(R.id.llStatusBarUnsent).isShown(), 30000);
		assertEquals("100%", Driver.text(main, R.id.tvUploadVal)); // the upload panel's progress
		for (int n = 1; n <= fragments; n++)
			assertTrue(new File(BroadcastTest.serverDir(), "data" + n + ".h264").isFile());
		// An uploaded session's folder is removed, so the folder is empty once the only session is
		// sent.
		assertEquals(0, new File(MainActivity.dataRootPath, "sessions").list().length);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land", shadows = BrowsingTest.RealViewAnimator.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a phone held for the camera: two rows of the list on screen
	public void aDroppedTokenIsRenewedAndTheNextUnsentSessionStillUploads() throws Exception {
		MainActivity main = BroadcastTest.signUp("renew@example.org");
		keepUnsent(main);
		File sessions = copies("b");
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("authToken", "dropped").commit();
		main.getProfileData(); // the server has dropped the token the app holds
		Driver.click(main, R.id.llStatusBarUnsent);
		Driver.click(main, R.id.btnDialogUnsentDelete); // nothing checked: the list is read again
		assertEquals("2", Driver.text(main, R.id.tvStatusUnsentNum));
		check(main, 0);
		check(main, 1);
		Driver.click(main, R.id.btnDialogUnsentUpload);
		Driver.idleUntil("one uploaded", () -> "1".equals(Driver.text(main, R.id.tvStatusUnsentNum))
				&& main.findViewById(R.id.llStatusBarUnsent).isShown(), 60000); // the first renewed the token
		// Of the original and its copy, one folder remains: one upload succeeded after renewing
		// the token, the other is still pending.
		assertEquals(1, sessions.list().length);
		assertFalse("dropped".equals(MainActivity.authToken));
	}

	@Test
	public void anUnsentSessionIsDeletedFromItsList() throws Exception {
		MainActivity main = BroadcastTest.signUp("delete@example.org");
		keepUnsent(main);
		File sessions = copies("b", "c"); // three unsent sessions
		// A marker file in the first listed folder marks that session broken; the rows checked
		// below must show the mark for their own session only.
		assertTrue(new File(sessions, sessions.list()[0] + "/_broken_").createNewFile());
		Driver.click(main, R.id.llStatusBarUnsent);
		Driver.click(main, R.id.btnDialogUnsentDelete); // nothing checked
		assertEquals(main.getString(R.string.please_select_at_least_one_session_to_delete),
				ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) main.findViewById(R.id.lvUnsentList);
		list.setSelection(2); // scrolled to the end, then back: the second session is the top row
		Start.idle(100);
		list.setSelection(1);
		Start.idle(100);
		assertEquals(1, list.getFirstVisiblePosition());
		for (int i = 0; i < list.getChildCount(); i++) // rows scrolled in show their own session's mark
			assertEquals(((CyrodexSession) list.getItemAtPosition(1 + i)).isBroken(),
					list.getChildAt(i).findViewById(R.id.unsent_tvBroken).isShown());
		String second = ((CyrodexSession) list.getItemAtPosition(1)).getName();
		// Rows are counted among those on screen, and the first visible is position 1, so row 0 is
		// the second session.
		check(main, 0);
		Driver.click(main, R.id.btnDialogUnsentDelete);
		// Three sessions less the deleted one.
		assertEquals("2", Driver.text(main, R.id.tvStatusUnsentNum));
		assertFalse(new File(sessions, second).exists());
	}

	/** STOP on the upload panel while the uploads wait: the session is kept as unsent. */
	private static int keepUnsent(MainActivity main) throws IOException {
		int fragments = stopWithUploadsPending(main);
		Driver.click(main, R.id.btnStopUploading);
		// The proxy is cleared only after STOP, so the session is kept as unsent before any upload
		// can get through.
		uploadsGetThrough();
		Driver.idleUntil("unsent count", () -> main.findViewById(R.id.llStatusBarUnsent).isShown(), 15000);
		return fragments;
	}

	/**
	 * A broadcast while the upload host can't be reached (HTTP connections go through a proxy
	 * that is down), stopped after some fragments: the upload panel waits. Gives the fragments.
	 */
	private static int stopWithUploadsPending(MainActivity main) throws IOException {
		int closed;
		// Closing the socket frees the port, so nothing listens there and connections through this
		// proxy are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed));
		Driver.click(main, R.id.btnStart);
		Driver.idleUntil("recording", () -> main.findViewById(R.id.btnStop).isEnabled(), 60000);
		Driver.idleUntil("3 fragments", () -> SessionManager.inFileNum > 3, 30000);
		Driver.click(main, R.id.btnStop);
		Driver.idleUntil("upload panel", () -> Start.texts(main).contains("UPLOADING YOUR BROADCAST..."), 15000);
		// inFileNum is the next fragment number: at 5 the finished fragments are 1 to 4.
		return SessionManager.inFileNum - 1;
	}

	/** Copies of the one kept session, under its name and the given endings. Gives their folder. */
	private static File copies(String... endings) throws IOException {
		// This takes the first folder as the kept session, so it expects just one at this point.
		File sessions = new File(MainActivity.dataRootPath, "sessions"), kept = sessions.listFiles()[0];
		for (String copy : endings) {
			File to = new File(sessions, kept.getName() + copy);
			// mkdir fails if a copy of that name already exists, which fails the test.
			assertTrue(to.mkdir());
			for (File f : kept.listFiles())
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
		return sessions;
	}

	private static void check(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.lvUnsentList);
		// The row is an index among the rows laid out on screen, not a list position; it waits for
		// that row to exist.
		Driver.idleUntil("list row", () -> list.getChildCount() > row, 5000);
		CheckBox box = (CheckBox) list.getChildAt(row).findViewById(R.id.selected_box);
		box.performClick();
		assertTrue(box.isChecked());
	}
}
