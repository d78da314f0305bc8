package tv.cyrodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import tv.cyrodex.stubs.Device;
import tv.cyrodex.stubs.StubServer;

/**
 * The start: what Android does for the app, under Robolectric. It starts the stand-in server, sets
 * up the device, launches MainActivity, creates its camera surface, starts the activity it asks for
 * and prints what each screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Each screen's texts are printed, then the activity it asked for is started; the walk ends at
	 * the first screen that asks for none.
	 */
	@Test
	public void start() throws Exception {
		Activity screen = launch();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + texts(screen));
			screen = startNext(screen);
		}
	}

	/** Starts the server and the device, then MainActivity as the launcher starts it. */
	static MainActivity launch() {
		StubServer.start();
		Device.setUp(RuntimeEnvironment.getApplication());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views exist before surfaces are created.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		createSurfaces(main);
		idle(200);
		return main;
	}

	/** The window system creates the surface of each SurfaceView on screen. */
	static void createSurfaces(Activity activity) {
		createSurfaces(activity.getWindow().getDecorView());
	}

	private static void createSurfaces(View view) {
		// A hidden surface view is skipped, as the window system gives no surface to a view off
		// screen; each callback gets created, then changed to the display size.
		if (view instanceof SurfaceView && view.isShown()) {
			SurfaceView surface = (SurfaceView) view;
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, MainActivity.displayWidth, MainActivity.displayHeight);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				createSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Starts the activity that the given one asked for, as Android does; null when none. */
	static Activity startNext(Activity from) throws ClassNotFoundException {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// An intent naming no component cannot become a class, so it ends the walk like no intent
		// at all.
		if (next == null || next.intent.getComponent() == null)
			return null;
		Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, next.intent).setup().get();
		idle(200);
		return activity;
	}

	/** Lets the main looper run, with the clock moving, for about the given time. */
	static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The looper clock and real time advance together in 10 ms steps, so posted tasks and real
		// threads such as the recorder both progress; this runs at least once, even for 0 ms.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The texts the screen shows, one per line. */
	static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden view hides its whole subtree, and empty texts add no blank lines.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
