/*
 * Builds a slide-in side menu whose list content is fetched from a web service, and turns touches
 * and taps into messages for a Handler that the owner supplies through setHandler. A rightward
 * swipe on the touch strip or the flipper asks the owner to open the menu, and show() and hide()
 * then animate the ViewFlipper. loadList stores the list view and starts a background POST
 * carrying the current auth token. The reply fills the list, or an "incorrect token" reply leads
 * to a logout or to one token renewal and reload. loadUser fills in the user header and wires its
 * taps to handler messages.
 */
package tv.cyrodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONException;

public class MenuFragment extends Fragment implements View.OnTouchListener {
    final String LOG_TAG = "Browser Menu";
    /**
     * Static and set in onCreate; used to load animations, renew the token and post the reload
     * back to the UI thread.
     */
    private static Activity ctx;
    private BrowserMenuListView browserMenuListView;
    private ViewFlipper vf;
    /**
     * Press position from ACTION_DOWN, compared with the lift position on ACTION_UP.
     */
    private float startX;
    private Animation show_bar_animation, hide_bar_animation;
    private static final int MENU_VIEWFLIP_ANIM = 1;
    /**
     * Picks the gesture strategy in onTouch; MENU_VIEWFLIP_ANIM is the only mode defined, so every
     * touch goes to pageFlipWithSimpleAnimation.
     */
    private int procMode = MENU_VIEWFLIP_ANIM;
    private Handler handler;

    /**
     * Renewal attempt counter: only the call that finds it at 0 renews and reloads, and later
     * non-facebook "incorrect token" replies just increment it.
     */
    int token_renew = 0;

    @Override
    public void onAttach(Activity activity) {
	Log.d(LOG_TAG, "onAttached");
	super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.d(LOG_TAG, "onCreate");
	ctx = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	Log.d(LOG_TAG, "state saved");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	Log.d(LOG_TAG, "onCreateView");
	return inflater.inflate(R.layout.menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	Log.d(LOG_TAG,
		"onActivityCreated - saved inst:"
			+ (savedInstanceState != null ? "ok" : "null"));

	// The strip and the flipper both use this fragment as listener, so a swipe on either one
	// counts.
	LinearLayout llTouchControl = (LinearLayout) getView().findViewById(
		R.id.llTouchControl);
	llTouchControl.setOnTouchListener(this);

	vf = (ViewFlipper) getView().findViewById(R.id.left_bar_);
	vf.setOnTouchListener(this);
	// The bar starts hidden; show() makes it visible before animating it in.
	vf.setVisibility(View.GONE);

	hide_bar_animation = AnimationUtils.loadAnimation(ctx, R.anim.hide_bar);
	hide_bar_animation.setAnimationListener(new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {
	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
		// Runs only after the hide animation, so the bar stays visible while it slides out; the
		// list is emptied and refilled by the next loadList.
		vf.setVisibility(View.GONE);
		browserMenuListView.clear();
	    }
	});

	show_bar_animation = AnimationUtils.loadAnimation(ctx, R.anim.show_bar);
	show_bar_animation.setAnimationListener(new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {
	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
	    }
	});
    }

    @Override
    public void onStart() {
	super.onStart();
	Log.d(LOG_TAG, "onStart");
    }

    private void loadMenu() {
	// One timestamp feeds both actionTime and the key, so they agree: ts 12345 sends actionTime
	// "12345" and key md5("android12345").
	final long ts = SystemClock.elapsedRealtime();
	ProgressBar pb = (ProgressBar) getView().findViewById(
		R.id.browser_menu_pb);
	// The bar is hidden again only on the success branch of onPostExecute.
	pb.setVisibility(ProgressBar.VISIBLE);

	new AsyncTask<Void, Void, String>() {
	    @Override
	    protected String doInBackground(Void... v) {
		// Starts empty, so a JSONException returns "" and that empty reply is passed to the list
		// loader.
		String answer = "";
		try {
		    String token = "";
		    // With no provider the token stays "" and a null provider value is sent.
		    if (MainActivity.authProvider != null) {
			if (MainActivity.authProvider.equals("facebook"))
			    token = MainActivity.fbToken;
			else
			    token = MainActivity.authToken;
		    }

		    // Names and values are matched by position, six of each, so their order must stay the
		    // same.
		    answer = new HTTP_Connection("https://menu.service.example/app/")
			    .postMessage(
				    "menu",
				    new String[] { "key", "actionTime",
					    "authToken", "provider", "type",
					    "activeUrl" },
				    new String[] {
					    Utils.md5("android" + ts), ts + "",
					    token, MainActivity.authProvider,
					    "android", BrowserActivity.curr_url });

		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return answer;
	    }

	    @Override
	    protected void onPostExecute(String answer) {
		// onPostExecute runs on the UI thread; only the exact string "incorrect token" takes this
		// branch.
		if (answer.equals("incorrect token")) {
		    // Facebook sessions are not renewed here; MSG_LOGOUT is handed to the owner's handler
		    // instead, the same message the logout dialog sends.
		    if ("facebook".equals(MainActivity.authProvider))
			handler.obtainMessage(MainActivity.MSG_LOGOUT).sendToTarget();
		    else
			new Thread(new Runnable() {
			    @Override
			    public void run() {

				// Post-increment: the first caller reads 0, then the counter becomes 1.
				if (token_renew++ == 0) {
				    // The renewal runs on this worker thread, so it does not block the UI.
				    SessionManager.renewToken(ctx);
				    // the reload touches views, so it has to run on the UI thread
				    ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    loadMenu();
					}
				    });
				}
			    }

			}).start();
		} else {
		    // Any other reply, including "", goes straight to the list.
		    browserMenuListView.load(answer);
		    // The view may already be gone when the request finishes, so it is checked for null
		    // first.
		    ProgressBar pb = getView() == null ? null : (ProgressBar) getView().findViewById(
			    R.id.browser_menu_pb);
		    if (pb != null && pb.isShown())
			pb.setVisibility(ProgressBar.GONE);
		}
	    }

	}.execute();
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public void onPause() {
	super.onPause();
    }

    @Override
    public void onStop() {
	super.onStop();
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }

    @Override
    public void onDetach() {
	super.onDetach();
    }

    public void setHandler(Handler h) {
	handler = h;
    }

    // Animation methods

    public boolean pageFlipWithSimpleAnimation(View v, MotionEvent event) {

	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
	    startX = event.getX();
	    break;
	case MotionEvent.ACTION_UP:
	    float currentX = event.getX();
	    // A swipe to the right (lift point right of the press point) asks the handler to open the
	    // menu; any other gesture is ignored.
	    if (startX < currentX)
		handler.obtainMessage(MainActivity.MSG_BROWSER_MENU_SHOW).sendToTarget();
	    break;

	default:
	    break;
	}
	// Returning true for every event keeps the touch stream, so ACTION_UP arrives after the
	// ACTION_DOWN that set startX.
	return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	boolean ret = false;
	switch (procMode) {
	case MENU_VIEWFLIP_ANIM:
	    ret = pageFlipWithSimpleAnimation(v, event);
	    break;
	}
	return ret;
    }

    public void hide() {
	// The flipper stays visible here; the end listener of hide_bar_animation hides it and clears
	// the list.
	vf.setInAnimation(hide_bar_animation);
	vf.showNext();
    }

    /**
     * Visibility is set before showNext, so the show animation plays on a visible view.
     */
    public void show() {
	vf.setVisibility(View.VISIBLE);
	vf.setInAnimation(show_bar_animation);
	vf.showNext();
    }

    /**
     * loadMenu calls getView, so this needs the fragment's view to exist, i.e. after onCreateView.
     */
    public void loadList(BrowserMenuListView l) {
	browserMenuListView = l;
	loadMenu();
    }

    void logoutDialog() {
	// Logout asks for confirmation; the neutral button only closes the dialog.
	AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
	alert_box
		.setMessage(getString(R.string.log_out_dialog_mess))
		.setCancelable(true)
		.setPositiveButton(R.string.logout,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				Activity activity = getActivity();
				Class intendedClass = MainActivity.class;
				Class thatClass = activity.getClass();
				// Compares exact classes, so a subclass of MainActivity takes the finish path with
				// BROWSER_LOGOUT_CODE.
				if (intendedClass == thatClass) {
				    handler.obtainMessage(MainActivity.MSG_LOGOUT).sendToTarget();
				} else {
				    // When the menu sits in another activity, that activity closes with
				    // BROWSER_LOGOUT_CODE as its result for the activity that started it.
				    getActivity().setResult(MainActivity.BROWSER_LOGOUT_CODE);
				    getActivity().finish();
				}
			    }
			})
		.setNeutralButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			    }
			}).create().show();
    }

    public void loadUser() {
	// The logo bar is hidden only when both tokens are null; nothing here makes it visible again.
	if ((MainActivity.authToken == null && MainActivity.fbToken == null))
	    getView().findViewById(R.id.browser_logo_bar).setVisibility(
		    LinearLayout.GONE);

	// Same ids as tv_email and tv_nick below, so each pair is one view, looked up twice.
	TextView email = (TextView) getView().findViewById(R.id.browser_tv_email);
	TextView nick = (TextView) getView().findViewById(R.id.browser_tv_nick);
	ImageButton logout = (ImageButton) getView().findViewById(
		R.id.browser_btn_logout);
	logout.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		logoutDialog();
	    }
	});

	ImageButton avatar = (ImageButton) getView().findViewById(
		R.id.browser_avatar);
	avatar.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Avatar, email and nick taps all send MSG_GO_USER_FEED.
		handler.obtainMessage(MainActivity.MSG_GO_USER_FEED).sendToTarget();
	    }
	});

	TextView tv_email = ((TextView) getView().findViewById(
		R.id.browser_tv_email));
	tv_email.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		handler.obtainMessage(MainActivity.MSG_GO_USER_FEED).sendToTarget();
	    }
	});

	TextView tv_nick = ((TextView) getView().findViewById(
		R.id.browser_tv_nick));
	tv_nick.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		handler.obtainMessage(MainActivity.MSG_GO_USER_FEED).sendToTarget();
	    }
	});

	email.setText(MainActivity.email);
	nick.setText(MainActivity.nick);

	// Without an avatar value the button keeps the image from its layout.
	if (MainActivity.avatar != null)
	    MainActivity.imgLoader.DisplayImage(MainActivity.avatar,
		    (ImageView) getView().findViewById(R.id.browser_avatar));
    }

}
