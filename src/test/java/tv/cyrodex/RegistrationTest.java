/*
 * Robolectric tests for the registration screen that MainActivity opens on a new install: sign-up,
 * form errors, login, Facebook sign-in, logout, browsing, help pages, phone-bill payment and the
 * back key. Accounts that must already exist are made on the stub server through the app's
 * HTTP_Connection. Results are checked in default shared preferences, activity results and
 * MainActivity's static fields. The alert helper waits for the latest dialog, reads it and
 * dismisses it, so each check sees a fresh message. Failures are forced by pointing the client or
 * SERV_REGISTER_URI at an unresolvable host. The Facebook token property is cleared after every
 * test.
 */
package tv.cyrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;

import tv.cyrodex.stubs.StubServer;

/** The jobs of the registration screen that a new install opens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@After
	public void clearFacebook() {
		// Runs after each test, even a failed one, so a token set by one test never reaches the
		// next.
		System.clearProperty(Session.ACCESS_TOKEN_PROPERTY);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Waits for the alert that the screen shows, returns its text and closes it. */
	private static String alert() {
		// The latest dialog may be an old, dismissed one, so the wait also requires that it is
		// showing.
		Driver.idleUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getMessage().toString();
		// Dismissing it keeps the next call from taking this alert for a new one.
		dialog.dismiss();
		return text;
	}

	/** An account the server already has, made through the app's own client. */
	private static void registered(String email, String password) throws Exception {
		// The stub server must be running before the app's client posts to it; the password is
		// sent as its md5, the same form the app stores.
		StubServer.start();
		assertEquals("ok", new HTTP_Connection(SessionManager.SERV_REGISTER_URI).postMessage("register",
				new String[] { "email", "password" }, new String[] { email, Utils.md5(password) }));
	}

	@Test
	public void registerStoresTheUserAndOpensTheCamera() throws Exception {
		MainActivity main = Driver.signUp("acc.new@example.org", "secret1");
		assertEquals("acc.new@example.org", prefs().getString("userId", null));
		assertEquals(Utils.md5("secret1"), prefs().getString("password", null));
		assertEquals("cyrodex", prefs().getString("authProvider", null));
		// The nick is the e-mail's part before "@".
		assertEquals("acc.new", prefs().getString("nick", null));
		assertTrue(prefs().getString("authToken", "").length() > 0);
		assertTrue(prefs().getString("avatar", "").startsWith("http"));
		assertTrue(prefs().getString("userFeedUrl", "").startsWith("http"));
		assertFalse(main.isFinishing());
		assertEquals("acc.new@example.org", MainActivity.email);
	}

	@Test
	public void registerShowsEachMistakeAndKeepsTheForm() throws Exception {
		registered("acc.taken@example.org", "secret1");
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		Driver.click(reg, R.id.btnNewUserStart);
		Driver.click(reg, R.id.btnRegCreateProfileStart);
		// Each row holds the e-mail, the password, the confirmation and the expected message; the
		// last row hits the account registered above.
		String[][] cases = {
				{ "not-an-email", "secret1", "secret1", reg.getString(R.string.wrong_email) },
				{ "acc.mistake@example.org", "abcd", "abcd", reg.getString(R.string.pwd_error) },
				{ "acc.mistake@example.org", "secret1", "secret2", reg.getString(R.string.confirm_pwd_error) },
				{ "acc.taken@example.org", "secret1", "secret1", "This e-mail is already registered" } };
		for (String[] c : cases) {
			Driver.type(reg, R.id.etvEmail, c[0]);
			Driver.type(reg, R.id.etPwd1, c[1]);
			Driver.type(reg, R.id.etPwd2, c[2]);
			Driver.click(reg, R.id.btnRegCreateProfile);
			// The e-mail is the assertion's message, so a failure names its row.
			assertEquals(c[0], c[3], alert());
			// After every mistake the form stays open and the blocking overlay is gone, so the
			// user can correct and resend.
			assertTrue(reg.findViewById(R.id.etPwd2).isShown());
			assertFalse(reg.findViewById(R.id.flBlockWnd).isShown());
		}
		// A host that resolves nowhere makes the request fail, which gives the network-unavailable
		// alert and stores no user.
		SessionManager.http = new HTTP_Connection("http://offline.invalid/app/"); // a name that resolves nowhere
		Driver.type(reg, R.id.etvEmail, "acc.offline@example.org");
		// The first password field still holds "secret1" from the last row, so only the
		// confirmation is typed again.
		Driver.type(reg, R.id.etPwd2, "secret1");
		Driver.click(reg, R.id.btnRegCreateProfile);
		assertEquals(reg.getString(R.string.network_unavailable), alert());
		assertFalse(reg.isFinishing());
		assertEquals(null, prefs().getString("userId", null));
	}

	@Test
	public void loginWithWrongThenRightPassword() throws Exception {
		registered("acc.login@example.org", "secret1");
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		Driver.click(reg, R.id.btnLoginStart);
		Driver.type(reg, R.id.etvEmail, "acc.login@example.org");
		Driver.type(reg, R.id.etPwd1, "secret9");
		Driver.click(reg, R.id.btnLogin);
		assertEquals("Wrong password", alert());
		assertTrue(reg.findViewById(R.id.btnLogin).isShown());
		assertFalse(reg.isFinishing());

		Driver.type(reg, R.id.etPwd1, "secret1");
		Driver.click(reg, R.id.btnLogin);
		// returnResult waits for the registration screen to finish before handing its result to
		// MainActivity.
		Driver.returnResult(main, reg);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertTrue(ShadowToast.showedToast(reg.getString(R.string.logged_in)));
		assertEquals("acc.login@example.org", prefs().getString("userId", null));
		assertEquals(Utils.md5("secret1"), prefs().getString("password", null));
		Driver.cameraReady(main);
	}

	@Test
	public void facebookLoginFromTheLoginForm() throws Exception {
		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, "fb-token-login-form");
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		Driver.click(reg, R.id.btnLoginStart);
		String server = SessionManager.SERV_REGISTER_URI;
		// Only the register address is broken, and it is restored in finally; an unreachable
		// server gives net_comm_error and no stored user.
		SessionManager.SERV_REGISTER_URI = "http://offline.invalid/app/"; // the server can't be reached
		try {
			Driver.click(reg, R.id.btnFBLogin);
			assertEquals(reg.getString(R.string.net_comm_error), alert());
		} finally {
			SessionManager.SERV_REGISTER_URI = server;
		}
		assertFalse(reg.isFinishing());
		assertEquals(null, prefs().getString("userId", null));
		// The retry, with the server reachable, signs in and stores the Facebook provider, user
		// and token.
		Driver.click(reg, R.id.btnFBLogin);
		Driver.returnResult(main, reg);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("facebook", prefs().getString("authProvider", null));
		assertTrue(prefs().getString("userId", "").endsWith("@facebook.example"));
		assertEquals("fb-token-login-form", prefs().getString("fbToken", null));
		Driver.cameraReady(main);
	}

	@Test
	public void logoutBringsTheRegistrationScreenBackAndFacebookSignsInFromTheNewUserForm() throws Exception {
		MainActivity main = Driver.signUp("acc.logout@example.org", "secret1");
		// The holders' view counts are taken before logout, to compare them once the camera screen
		// is back.
		String views = holders(main);
		Driver.click(main, R.id.btnSettings);
		Driver.click(main, R.id.clickableLogout);
		// Confirms the logout, which opens the registration screen again on its new-user form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(100);
		Activity reg = Start.startNext(main);
		assertTrue(reg instanceof RegistrationActivity);
		assertEquals(null, prefs().getString("userId", null));
		assertTrue(Start.texts(reg).contains("NEW USER"));

		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, "fb-token-new-user-form");
		Driver.click(reg, R.id.btnNewUserStart);
		Driver.click(reg, R.id.btnFBLogin);
		Driver.idleUntil("signed in", reg::isFinishing, 15000);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("facebook", prefs().getString("authProvider", null));
		assertEquals("fb-token-new-user-form", prefs().getString("fbToken", null));
		Driver.returnResult(main, reg);
		Driver.cameraReady(main);
		// Equal counts show that the camera screen was rebuilt without its views being added a
		// second time.
		assertEquals(views, holders(main)); // the camera screen set up again, not twice
	}

	/** How many views the holders of the camera, the hints and the privacy panel have. */
	private static String holders(MainActivity main) {
		// Returns one child count per holder, each followed by a space, so the two calls can be
		// compared as strings.
		int[] ids = { R.id.rlCameraView, R.id.flHints, R.id.flScheme };
		String n = "";
		for (int id : ids)
			n += ((ViewGroup) main.findViewById(id)).getChildCount() + " ";
		return n;
	}

	@Test
	public void browseOpensThePublicFeed() throws Exception {
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		Driver.click(reg, R.id.btnBrowserGo);
		Activity browser = Start.startNext(reg);
		assertTrue(browser instanceof BrowserActivity);
		Driver.idleUntil("the public feed's tabs",
				() -> Start.texts(browser).contains("\nAll\n") && Start.texts(browser).contains("\nLive\n"), 15000);
		assertEquals("Recent", ((TextView) browser.findViewById(R.id.browser_tvTopTitle)).getText().toString());
	}

	private static int redDot(Activity helper) {
		// Returns the index of the page dot drawn with circle_red, or -1 if there is none, and
		// fails if two dots are red.
		int[] dots = { R.id.ivPager1, R.id.ivPager2, R.id.ivPager3, R.id.ivPager4 };
		int red = -1;
		for (int i = 0; i < dots.length; i++)
			if (shadowOf(((ImageView) helper.findViewById(dots[i])).getDrawable())
					.getCreatedFromResId() == R.drawable.circle_red) {
				assertEquals("one red dot", -1, red);
				red = i;
			}
		return red;
	}

	@Test
	public void helpPagesSwipeAndWrap() throws Exception {
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		Driver.click(reg, R.id.btnHelper);
		Activity helper = Start.startNext(reg);
		assertTrue(helper instanceof HelperActivity);
		ViewFlipper pages = (ViewFlipper) helper.findViewById(R.id.details);
		assertEquals(4, pages.getChildCount());
		assertEquals(0, redDot(helper));
		// A 150 px swipe below does turn the page, while this one does not.
		Driver.swipe(pages, 250, 200); // 50 px: no page change
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(0, redDot(helper));
		Driver.swipe(pages, 250, 100); // left: next
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(1, redDot(helper));
		Driver.swipe(pages, 100, 250); // right: previous
		// From page 1, the first right swipe reaches page 0 and the second wraps around to page 3.
		Driver.swipe(pages, 100, 250); // right again: wraps to the last page
		assertEquals(3, pages.getDisplayedChild());
		assertEquals(3, redDot(helper));
		View close = helper.findViewById(R.id.ivHelperExitBtn), page4 = helper.findViewById(R.id.tvHelper4);
		int[] closeAt = new int[2], page4At = new int[2];
		close.getLocationInWindow(closeAt);
		page4.getLocationInWindow(page4At);
		// The top of the last page's heading, after its padding, must lie below the bottom of the
		// close button.
		assertTrue(page4At[1] + page4.getPaddingTop() >= closeAt[1] + close.getHeight()); // the heading clears CLOSE
		Driver.swipe(pages, 250, 100); // left from the last page: wraps to the first
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(0, redDot(helper));
		Driver.click(helper, R.id.ivHelperExitBtn);
		assertTrue(helper.isFinishing());
	}

	@Test
	public void payByPhoneBillShowsTheServersAnswer() throws Exception {
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		Driver.click(reg, R.id.btnRegisterInAppSend);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("100 DA will be taken from your mobile account, please confirm:",
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The answer is a new alert that replaces the confirmation, so the wait is for a different
		// latest dialog.
		Driver.idleUntil("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm, 15000);
		assertEquals("1st query:\nunpaid", alert());
		assertFalse(reg.isFinishing());

		// The stub serves the carrier's page from this address; it is cleared in finally.
		System.setProperty("stub.carrierUrl", "http://api.streamsvc.example/app/test/"); // the carrier's page
		try { // the phone has no mobile data network to route that page over
			Driver.click(reg, R.id.btnRegisterInAppSend);
			AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Driver.idleUntil("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != again, 15000);
			// The answer text counts the queries made so far.
			assertEquals("2st query:\nunpaid", alert());
		} finally {
			System.clearProperty("stub.carrierUrl");
		}
	}

	@Test
	public void backClosesTheApp() throws Exception {
		MainActivity main = Start.launch();
		Activity reg = Start.startNext(main);
		// Back on the registration screen cancels it, and MainActivity finishes on that result.
		reg.onBackPressed();
		Driver.returnResult(main, reg);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
		assertTrue(main.isFinishing());
	}
}
