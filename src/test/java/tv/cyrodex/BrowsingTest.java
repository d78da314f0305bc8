/*
 * Drives the browser menu, BrowserActivity and the video player against StubServer. The helpers
 * post JSON to the stub's endpoints to make another user's broadcasts, then the tests sign up a
 * viewer with Driver and follow menu rows, tabs, paging and thumbnails. Activities that a screen
 * starts for a result are launched by hand through next, Start.startNext or play, and their
 * results are handed back with Driver.returnResult. Real draw traversals are turned on before each
 * test, so the flipper animations and the list layout actually run, and turned off again
 * afterwards. The row, icon, text and tab helpers find views by their text and id.
 */
package tv.cyrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewGroup;

import tv.cyrodex.stubs.StubServer;

/** The browser menu on the camera screen, BrowserActivity with its feeds, tabs and menu, and the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowsingTest.RealViewAnimator.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowsingTest {

	/**
	 * The host as a phone: the menu slides in and out with ViewFlipper animations, which Robolectric's
	 * own ViewAnimator shadow skips, and an animation runs only while its view is drawn.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	@Before
	public void realDrawing() {
		ShadowView.setUseRealDrawTraversals(true);
	}

	@After
	public void noRealDrawing() {
		ShadowView.setUseRealDrawTraversals(false);
	}

	@Test
	public void menuOnCameraScreen() throws Exception {
		MainActivity main = Driver.signUp("menu.user@example.org", "secret1");
		ListView menu = main.findViewById(R.id.browserMenuList);
		// The menu list is taken as loaded once it shows five rows.
		Driver.idleUntil("menu opened by itself", () -> menu.getChildCount() == 5, 15000);
		assertTrue(main.findViewById(R.id.btnLogo).isSelected());
		String texts = Start.texts(main);
		for (String t : new String[] { "menu.user@example.org", "Feeds", "Recent", "Live", "menu.user", "Library" })
			assertTrue(t, texts.contains(t + "\n"));
		for (String t : new String[] { "Recent", "Live", "Library" })
			Driver.idleUntil(t + " icon", () -> icon(row(menu, t), R.id.list_item_entry_drawable) != null, 15000);
		Driver.idleUntil("avatar", () -> icon(main.getWindow().getDecorView(), R.id.browser_avatar) != null, 15000);

		Driver.click(main, R.id.btnLogo);
		Driver.idleUntil("menu closed", () -> !main.findViewById(R.id.left_bar_).isShown(), 15000);
		assertFalse(main.findViewById(R.id.btnLogo).isSelected());

		// A broadcast made with this user's own token, so that the Library row has one item to
		// count.
		broadcast(PreferenceManager.getDefaultSharedPreferences(main).getString("authToken", null));
		// A swipe on the touch strip opens the menu again and makes it load its data anew.
		Driver.swipe(main.findViewById(R.id.llTouchControl), 2, 200);
		Driver.idleUntil("menu reloaded", () -> menu.getChildCount() == 5, 15000);
		TextView badge = row(menu, "Library").findViewById(R.id.browser_menu_tvBadge);
		assertTrue(badge.isShown());
		// The badge counts the single broadcast made above.
		assertEquals("1", badge.getText().toString());
		Driver.swipe(menu, 250, 10);
		Driver.idleUntil("menu closed by a swipe", () -> !main.findViewById(R.id.left_bar_).isShown(), 15000);

		Driver.click(main, R.id.btnLogo);
		Driver.idleUntil("menu", () -> menu.getChildCount() == 5, 15000);
		tap(menu, row(menu, "Live"));
		// next waits until main has asked for the browser, then starts it.
		BrowserActivity live = (BrowserActivity) next(main);
		assertEquals("Live", title(live));
		Driver.idleUntil("live feed", () -> tab(live, 2) != null && tab(live, 2).isSelected(), 15000);
		Driver.click(live, R.id.browser_btn_camera);
		// Hands the browser's result back to main, which shows its menu again.
		Driver.returnResult(main, live);

		Driver.idleUntil("menu", () -> menu.getChildCount() == 5, 15000);
		// The nick opens the user's own library, which holds the one broadcast.
		main.findViewById(R.id.browser_tv_nick).performClick();
		BrowserActivity library = (BrowserActivity) next(main);
		Driver.idleUntil("own library", () -> ((ListView) library.findViewById(R.id.lvBrowserList)).getCount() == 1, 15000);
		assertEquals("Library", title(library));
		Driver.click(library, R.id.browser_btn_camera);
		Driver.returnResult(main, library);

		Driver.idleUntil("menu", () -> menu.getChildCount() == 5, 15000);
		main.findViewById(R.id.browser_btn_logout).performClick();
		confirmLogout();
		// After logout, main moves on to registration and the stored userId is gone.
		assertTrue(Start.startNext(main) instanceof RegistrationActivity);
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("userId", null));
	}

	@Test
	public void aMenuAnswerAfterTheScreenIsGoneIsLeftAlone() throws Exception {
		MainActivity main = Driver.signUp("menu.gone@example.org", "secret1");
		ListView menu = main.findViewById(R.id.browserMenuList);
		Driver.idleUntil("menu opened by itself", () -> menu.getChildCount() == 5, 15000);
		Driver.click(main, R.id.btnLogo);
		Driver.idleUntil("menu closed", () -> !main.findViewById(R.id.left_bar_).isShown(), 15000);
		// The menu is requested again and the screen leaves and is destroyed before the answer
		// arrives; idling afterwards must not fail when that answer comes in.
		main.findViewById(R.id.btnLogo).performClick(); // the menu is asked for again
		CameraScreenTest.leave(main); // and the screen goes first
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		Start.idle(1000);
	}

	@Test
	public void feedTabsPagesAndAuthors() throws Exception {
		// Twelve broadcasts by ann; only the newest is finished, with a duration of 65000 ms,
		// shown as 1:05.
		String ann = broadcasts("ann.feed@example.org", 12);
		MainActivity main = Driver.signUp("feed.viewer@example.org", "secret1");
		BrowserActivity b = openFeed(main, "Recent");
		assertEquals("Recent", title(b));
		assertTab(b, 0, "All", true);
		assertTab(b, 2, "Live", false);
		ListView list = b.findViewById(R.id.lvBrowserList);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals(ann + " title", text(first, R.id.tvBrowserItemTitle));
		assertEquals("ann.feed", text(first, R.id.tvBrowserItemUser));
		// The date is shown as year-month-day followed by hours and minutes.
		assertTrue(text(first, R.id.browser_tvItemDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("0", text(first, R.id.browser_tvItemView));
		assertEquals("1:05", text(first, R.id.browser_tvItemTime));
		assertFalse(first.findViewById(R.id.browser_tvLIVE).isShown());
		// The second row is a broadcast still open, so it shows LIVE and no duration.
		assertTrue(second.findViewById(R.id.browser_tvLIVE).isShown());
		assertEquals("", text(second, R.id.browser_tvItemTime));
		Driver.idleUntil("thumbnail", () -> icon(first, R.id.ivBrowserListPlaceholder_) != null, 15000);
		Driver.idleUntil("avatar", () -> icon(first, R.id.ivBrowserAvatar) != null, 15000);
		// The thumbnail bitmap is 160 pixels wide.
		assertEquals(160, icon(first, R.id.ivBrowserListPlaceholder_).getWidth());
		assertEquals(first.findViewById(R.id.ivBrowserListPlaceholder_).getWidth(),
				first.findViewById(R.id.browser_ivTopPanel).getWidth()); // the info strip spans the picture
		assertFalse(second.findViewById(R.id.browser_ivTopPanel).isShown());

		first.findViewById(R.id.tvBrowserItemUser).performClick();
		Driver.idleUntil("author's feed", () -> "ann.feed's Feed".equals(title(b)), 15000);
		// The first page holds 10 of ann's 12 broadcasts.
		assertEquals(10, list.getCount());
		assertEquals("12", text(tab(b, 0), R.id.browser_tabs_tvBadge));
		// 12 in All and 11 in Live, because every broadcast but the finished one is still open.
		assertEquals("11", text(tab(b, 2), R.id.browser_tabs_tvBadge));
		String feed = BrowserActivity.curr_url;
		// The next page's host can't be reached: the progress bar must still go away and the title
		// must stay.
		BrowserActivity.setURL("http://offline.invalid/urls/"); // the next page can't be reached
		// Selecting the last row of the first page makes the next drag ask for more.
		list.setSelection(9);
		Start.idle(100);
		drag(list);
		Driver.idleUntil("the failed page's end", () -> !b.findViewById(R.id.browser_pb).isShown(), 15000);
		assertEquals("ann.feed's Feed", title(b));
		BrowserActivity.setURL(feed);
		// The drag is repeated on each poll, since a single drag may not start the page load.
		Driver.idleUntil("next page", () -> {
			drag(list);
			return list.getCount() == 12;
		}, 30000);

		tab(b, 2).findViewById(R.id.browser_tabs_tvTitle).performClick();
		Driver.idleUntil("live tab", () -> tab(b, 2).isSelected(), 15000);
		assertFalse(tab(b, 0).isSelected());
		// The Live tab's first page holds 10 of ann's 11 open broadcasts.
		assertEquals(10, list.getCount());
		assertTrue(list.getChildAt(0).findViewById(R.id.browser_tvLIVE).isShown());

		list.getChildAt(0).findViewById(R.id.ivBrowserAvatar).performClick();
		// The avatar opens the author's feed, which switches back to the All tab.
		Driver.idleUntil("avatar opens the feed", () -> tab(b, 0).isSelected(), 15000);
		assertEquals("ann.feed's Feed", title(b));
		assertTrue(list.getChildAt(0).findViewById(R.id.browser_ivTopPanel).isShown()); // a live row's view, reused

		Driver.click(b, R.id.browser_btn_camera);
		assertTrue(b.isFinishing());

		// A feed opened straight from main whose host can't be reached; the browser must end its
		// loading and keep the given title.
		main.openBrowser("http://offline.invalid/urls/feed/", "Recent"); // a feed that can't be reached
		Activity offline = next(main);
		Driver.idleUntil("the failed feed's end", () -> !offline.findViewById(R.id.browser_pb).isShown(), 15000);
		assertEquals("Recent", title(offline));
	}

	@Test
	public void browserMenuTokenAndLogout() throws Exception {
		broadcasts("bob.menu@example.org", 2);
		MainActivity main = Driver.signUp("menu.reader@example.org", "secret1");
		BrowserActivity b = openFeed(main, "Recent");
		ListView list = b.findViewById(R.id.lvBrowserList);

		// Replaces the token with a value the server does not know.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("authToken", "dropped").commit();
		main.getProfileData(); // the server has dropped the token the app holds
		tab(b, 2).findViewById(R.id.browser_tabs_tvTitle).performClick();
		Driver.idleUntil("live tab after a new token", () -> tab(b, 2).isSelected() && list.getChildCount() > 0, 15000);
		// The tab still loads, and the stored token has been replaced with a new one.
		assertNotEquals("dropped", PreferenceManager.getDefaultSharedPreferences(main).getString("authToken", ""));

		Driver.click(b, R.id.browser_btn_menu_open);
		ListView menu = b.findViewById(R.id.browserMenuList);
		Driver.idleUntil("menu", () -> menu.getChildCount() == 5, 15000);
		Driver.idleUntil("icons", () -> icon(row(menu, "Live"), R.id.list_item_entry_drawable) != null
				&& icon(row(menu, "Recent"), R.id.list_item_entry_drawable) != null, 15000);
		// The mask keeps the top bit of red, green and blue: 0 means each channel is below 128, so
		// the Live icon is drawn dark and the Recent icon is not.
		assertEquals(0x808080, icon(row(menu, "Live"), R.id.list_item_entry_drawable).getPixel(1, 1) & 0x808080);
		assertNotEquals(0x808080, icon(row(menu, "Recent"), R.id.list_item_entry_drawable).getPixel(1, 1) & 0x808080);

		tap(menu, row(menu, "Library"));
		Driver.idleUntil("library", () -> "Library".equals(title(b)), 15000);
		// This reader has broadcast nothing, so the library is empty and shows its empty-list
		// text.
		assertEquals(0, list.getCount());
		assertTrue(Start.texts(b).contains("There is no content at this moment...\n"));
		Driver.idleUntil("menu closed", () -> !b.findViewById(R.id.left_bar_).isShown(), 15000);

		Driver.swipe(b.findViewById(R.id.llTouchControl), 2, 200);
		Driver.idleUntil("menu", () -> menu.getChildCount() == 5, 15000);
		b.findViewById(R.id.browser_btn_logout).performClick();
		confirmLogout();
		// Logging out from the browser ends it with BROWSER_LOGOUT_CODE, which main acts on once
		// the result is handed back.
		assertEquals(MainActivity.BROWSER_LOGOUT_CODE, shadowOf(b).getResultCode());
		Driver.returnResult(main, b);
		assertTrue(Start.startNext(main) instanceof RegistrationActivity);
	}

	@Test
	public void thumbnailPlaysTheVideo() throws Exception {
		String id = broadcasts("cat.player@example.org", 1);
		MainActivity main = Driver.signUp("player.viewer@example.org", "secret1");
		BrowserActivity b = openFeed(main, "Recent");
		View thumb = ((ListView) b.findViewById(R.id.lvBrowserList)).getChildAt(0)
				.findViewById(R.id.ivBrowserListPlaceholder_);
		thumb.performClick();
		// A second tap while the first is still being handled must not start a second player.
		thumb.performClick(); // while the first is being opened
		play(b, id + " title");
		// play has taken the one request, so a further request would mean a second player.
		assertNull("one player", shadowOf(b).getNextStartedActivityForResult());

		// the server has dropped the token: the tap renews it, and the next tap plays
		PreferenceManager.getDefaultSharedPreferences(b).edit().putString("authToken", "dropped").commit();
		thumb.performClick();
		Driver.idleUntil("new token", () -> !"dropped".equals(
				PreferenceManager.getDefaultSharedPreferences(b).getString("authToken", "")), 15000);
		// After the token is renewed, that tap itself must not have started a player; only the
		// next tap plays.
		Start.idle(500);
		assertNull(shadowOf(b).getNextStartedActivityForResult());
		thumb.performClick();
		play(b, id + " title");
	}

	/** Starts the player the browser asked for, checks its top bar, and closes it. */
	private static void play(BrowserActivity b, String title) {
		Driver.idleUntil("player", () -> shadowOf(b).peekNextStartedActivityForResult() != null, 15000);
		// The player is built from the intent the browser sent; setup takes it through create,
		// start and resume.
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(b).getNextStartedActivityForResult().intent).setup();
		VideoPlayerActivity p = controller.get();
		Driver.idleUntil("prepared", () -> !p.findViewById(R.id.player_pb).isShown(), 15000);
		// Only the title and the CLOSE button may show text in the player.
		assertEquals(title + "\nCLOSE\n", Start.texts(p.getWindow().getDecorView()));
		assertTrue(p.findViewById(R.id.player_tvTopTitle).isShown());
		assertFalse(p.findViewById(R.id.player_tvTitle).isShown());
		p.findViewById(R.id.player_btnClose).performClick();
		assertTrue(p.isFinishing());
		// Takes the player through the rest of its lifecycle, so it does not stay alive into later
		// steps.
		controller.pause().stop().destroy();
	}

	// ---------------------------------------------------------------- helpers

	/** Another user's phone opens broadcasts on the server; the newest is over (1:05). */
	static String broadcasts(String email, int n) throws Exception {
		StubServer.start();
		String token = post("http://api.streamsvc.example/app/register/", "email", email, "password", "pw")
				.getString("token");
		String id = null;
		for (int i = 0; i < n; i++)
			id = broadcast(token);
		// Only the last broadcast is finished, with a duration of 65000 ms; the earlier ones stay
		// open.
		post("http://upload.streamsvc.example/info/", "ask", "eos-finish", "sess_id", id, "duration", "65000");
		// Each finished broadcast gets its id plus " title" as its title, which the tests look
		// for.
		post("http://api.streamsvc.example/app/video/", "sessionId", id, "title", id + " title");
		return id;
	}

	static String broadcast(String token) throws Exception {
		return post("http://upload.streamsvc.example/info/", "ask", "new_session", "auth_token", token,
				"privacy_mode", "PUBLIC").getString("sess_id");
	}

	private static JSONObject post(String url, String... keyValues) throws Exception {
		JSONObject q = new JSONObject();
		// Arguments are taken as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
			q.put(keyValues[i], keyValues[i + 1]);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(q.toString().getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws on an error status, so only a successful answer gets parsed.
		JSONObject a = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Fails with the whole answer as its message when result is "err"; an answer with no
		// result passes.
		assertNotEquals(a.toString(), "err", a.opt("result"));
		return a;
	}

	/** Taps a menu entry on the main screen and waits for the feed in the browser it opens. */
	static BrowserActivity openFeed(MainActivity main, String entry) throws Exception {
		ListView menu = main.findViewById(R.id.browserMenuList);
		Driver.idleUntil("menu", () -> menu.getChildCount() == 5, 15000);
		tap(menu, row(menu, entry));
		BrowserActivity b = (BrowserActivity) next(main);
		Driver.idleUntil("feed", () -> ((ListView) b.findViewById(R.id.lvBrowserList)).getChildCount() > 0, 15000);
		return b;
	}

	/** Starts the activity the given one asks for, once it has asked. */
	static Activity next(Activity from) throws Exception {
		// Peeking leaves the request in place for Start.startNext to take.
		Driver.idleUntil("next screen", () -> shadowOf(from).peekNextStartedActivityForResult() != null, 15000);
		return Start.startNext(from);
	}

	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (Start.texts(list.getChildAt(i)).startsWith(text + "\n"))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in\n" + Start.texts(list));
	}

	static Bitmap icon(View row, int id) {
		Object d = ((ImageView) row.findViewById(id)).getDrawable();
		// null while the view shows nothing, or shows something other than a bitmap.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String title(Activity b) {
		return text(b.getWindow().getDecorView(), R.id.browser_tvTopTitle);
	}

	static View tab(Activity b, int i) {
		// Tabs are taken by their position among the strip's children: 0 is All and 2 is Live.
		return ((ViewGroup) b.findViewById(R.id.browser_llTabs_)).getChildAt(i);
	}

	static void assertTab(Activity b, int i, String title, boolean selected) {
		assertEquals(title, text(tab(b, i), R.id.browser_tabs_tvTitle));
		assertEquals(selected, tab(b, i).isSelected());
	}

	static void tap(View v, View child) {
		// Two points at one spot, halfway across and in the middle of the child's height, give a
		// press and release with no movement; 50 is passed as the gesture's time.
		Driver.touch(v, new float[] { v.getWidth() / 2f, v.getWidth() / 2f },
				new float[] { child.getTop() + child.getHeight() / 2f, child.getTop() + child.getHeight() / 2f }, 50);
	}

	/** A slow drag up over most of the list (no fling): the list scrolls and comes to rest. */
	static void drag(View v) {
		float x = v.getWidth() / 2f, h = v.getHeight();
		// Five points from 90% to 10% of the height, spread over 1000, move slowly enough that the
		// list does not fling.
		Driver.touch(v, new float[] { x, x, x, x, x }, new float[] { h * .9f, h * .7f, h * .5f, h * .3f, h * .1f }, 1000);
	}

	static void confirmLogout() {
		// The short idle lets the dialog appear; the idle after the click lets the logout run.
		Start.idle(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Do you really want to log out of Cyrodex?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle(200);
	}
}
