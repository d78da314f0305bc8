package tv.cyrodex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** What the job tests share: driving screens as a user does, and a user signed up for real. */
final class Driver {

	private Driver() {
	}

	static void click(Activity activity, int id) {
		// performClick returns false when no click listener handled the click. The failure then
		// names the view's resource entry.
		assertTrue("click " + activity.getResources().getResourceEntryName(id),
				activity.findViewById(id).performClick());
		Start.idle(50);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void swipe(View view, float fromX, float toX) {
		// A horizontal drag at y = 10 px with 100 ms between its two points: a DOWN, then an UP,
		// with no MOVE.
		touch(view, new float[] { fromX, toX }, new float[] { 10, 10 }, 100);
	}

	/** A finger down at the first point, moved through the others, up at the last. */
	static void touch(View view, float[] x, float[] y, long stepMs) {
		// Every event shares this down time, while its event time advances by stepMs per point.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < x.length; i++) {
			// With a single point only a DOWN is sent, and the finger is never lifted.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == x.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, action, x[i], y[i], 0));
		}
		Start.idle(100);
	}

	/** Idles the main looper until the condition holds; fails after the given time. */
	static void idleUntil(String what, BooleanSupplier condition, long millis) {
		// The condition is checked before the deadline, so one that already holds returns without
		// idling.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Start.idle(50);
		}
	}

	/** Hands the finished activity's result back to the one that started it, as Android does. */
	static void returnResult(Activity caller, Activity finished) {
		// The result code and intent are final only once the activity is finishing.
		idleUntil("result", finished::isFinishing, 15000);
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		Start.idle(50);
	}

	/** A new install: signs a new user up on the registration screen and waits for the camera. */
	static MainActivity signUp(String email, String password) throws Exception {
		MainActivity main = Start.launch();
		// A new install has no stored user, so MainActivity opens the registration screen first.
		RegistrationActivity registration = (RegistrationActivity) Start.startNext(main);
		click(registration, R.id.btnNewUserStart);
		click(registration, R.id.btnRegCreateProfileStart);
		type(registration, R.id.etvEmail, email);
		type(registration, R.id.etPwd1, password);
		type(registration, R.id.etPwd2, password);
		click(registration, R.id.btnRegCreateProfile);
		returnResult(main, registration);
		return cameraReady(main);
	}

	/** Creates the camera surface and waits until the camera test is over. */
	static MainActivity cameraReady(MainActivity main) {
		Start.createSurfaces(main);
		idleUntil("camera test", () -> MainActivity.gui_level == MainActivity.GUI_READY, 20000);
		return main;
	}
}
