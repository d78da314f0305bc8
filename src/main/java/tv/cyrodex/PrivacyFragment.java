/*
 * A frame layout that shows the current privacy level as a button and, when tapped, fans out four
 * choice buttons: PRIVATE, FRIENDS, PUBLIC and PAID. Picking one sets the label and icon, moves
 * the selected state, stores the index in static privacyId and collapses the fan. Static fields
 * hold the animator, label, titles, index and context, so the static methods act on the most
 * recently built instance. MainActivity.privacy_set goes false when the fan opens and true when a
 * level is picked. initPrivacy selects FRIENDS and then hides PAID unless the "paidActivated"
 * preference is on.
 */
package tv.cyrodex;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

public class PrivacyFragment extends FrameLayout implements OnClickListener {

	private static ViewAnimator vaExpanded;
	private static TextView tvPrivacy;
	static float scale = 0.58f;
	private static String[] privacy_titles;
	private Vibrator vibe;
	private int btn_size;
	private RelativeLayout[] rl;
	private FrameLayout frame;
	int[] btn_ids = new int[4];
	private static int privacyId;
	int[] icons;
	int[] icons_white;
	private static Context ctx;
	final String LOG_TAG = "PrivacyScheme";

	public PrivacyFragment(Context context) {
		super(context);
		ctx = context;

		LayoutInflater.from(context).inflate(R.layout.scheme, this);

		// Button size scales with screen height. For example, 1080 / 8.4 = 128.57, which truncates
		// to 128 px.
		btn_size = (int) (MainActivity.displayHeight / 8.4);

		vaExpanded = (ViewAnimator) findViewById(R.id.vaExpended);
		findViewById(R.id.btnShowPrivacyScheme).setOnClickListener(this);

		tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);

		// Index order matches icons and icons_white; privacyId indexes all three.
		privacy_titles = new String[] { "PRIVATE", "FRIENDS", "PUBLIC", "PAID" };
		icons = new int[] { R.drawable.n30_privacy_private_black,
				R.drawable.n29_privacy_friends_black,
				R.drawable.n28_privacy_public_black,
				R.drawable.n31_privacy_paid_black };

		icons_white = new int[] { R.drawable.n30_privacy_private,
				R.drawable.n29_privacy_friends,
				R.drawable.n28_privacy_public, R.drawable.n31_privacy_paid };

		frame = new FrameLayout(ctx);
		FrameLayout bgd = new FrameLayout(ctx);
		bgd.setBackgroundColor(Color.TRANSPARENT);
		frame.addView(bgd);

		rl = new RelativeLayout[4];
		for (int i = 0; i < 4; i++) {
			ImageButton btn = new ImageButton(ctx);
			ImageView img = new ImageView(ctx);
			img.setImageResource(icons_white[i]);

			btn.setImageResource(R.drawable.btn_post_circle);

			// Below Jelly Bean, setBackground(Drawable) is not available, so the background is
			// cleared by resource id 0 instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				img.setBackgroundResource(0);
				btn.setBackgroundResource(0);
			} else {
				btn.setBackground(null);
				img.setBackground(null);
			}

			RelativeLayout.LayoutParams center_inside_param = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			center_inside_param.addRule(RelativeLayout.CENTER_IN_PARENT);
			btn.setScaleType(ScaleType.CENTER_INSIDE);
			img.setScaleType(ScaleType.CENTER_INSIDE);
			btn.setLayoutParams(center_inside_param);
			img.setLayoutParams(center_inside_param);
			img.setPadding(2, 2, 2, 2);
			btn.setPadding(0, 0, 0, 0);

			rl[i] = new RelativeLayout(ctx);
			rl[i].addView(btn);
			rl[i].addView(img);

			// buttons are laid out on a quarter circle around the bottom-right corner
			FrameLayout.LayoutParams btn_rl_params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
							| Gravity.RIGHT);
			btn_rl_params.width = btn_size;
			btn_rl_params.height = btn_size;
			// Angles step by 30 degrees, from 0 to 90. With a 128 px button, i=0 sits 384 px left
			// of the right edge with no bottom margin, and i=3 sits about 384 px above the bottom
			// with a right margin of about 0.
			float radian = (float) (i * 30 * Math.PI / 180);
			TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
							.getDisplayMetrics());

			btn_rl_params.rightMargin = (int) (btn_size * 3 * Math.cos(radian));
			btn_rl_params.bottomMargin = (int) (btn_size * 3 * Math.sin(radian));

			rl[i].setLayoutParams(btn_rl_params);
			frame.addView(rl[i]);

			// The ids are 0 to 3, so findViewById(btn_ids[i]) or findViewById(1) reaches these
			// buttons, and onClick tells them apart by id.
			btn.setId(i);
			btn_ids[i] = i;
			btn.setOnClickListener(this);
		}

		vaExpanded.addView(frame);
		MainActivity.privacy_set = false;
		vibe = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

		RelativeLayout btn = (RelativeLayout) findViewById(R.id.rlPrivacyBtn);
		ViewGroup.LayoutParams param = btn.getLayoutParams();
		param.width = btn_size;
		param.height = btn_size;
		btn.setLayoutParams(param);

	}

	/**
	 * Only changes margins when the view's params support them; any other params are left
	 * untouched.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v
					.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	/**
	 * INVISIBLE hides PAID but keeps its place in the fan. When paid mode is off, the choice is
	 * forced back to FRIENDS.
	 */
	void setPaidEnabled() {
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getBoolean("paidActivated", false);
		rl[3].setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		if (!enabled)
			setPrivacy(1, findViewById(1));
	}

	/**
	 * The animator becomes VISIBLE only when the scale-up animation ends.
	 */
	static void showScheme() {
		Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.anim_scale_up);

		vaExpanded.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				vaExpanded.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The scale-down runs only if the animator is not already invisible. When it does not run, its
	 * listener never fires and visibility stays as it is.
	 */
	static void hideScheme() {
		Animation anim = AnimationUtils.loadAnimation(ctx,
				R.anim.anim_scale_down);
		if (vaExpanded.getVisibility() != View.INVISIBLE) {
			vaExpanded.startAnimation(anim);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				vaExpanded.setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * privacyId starts at 0, so this returns "PRIVATE" until setPrivacy runs. It needs an instance
	 * to have been built, since the titles are filled in the constructor.
	 */
	public static String getPrivacy() {
		return privacy_titles[privacyId];
	}

	@Override
	public void onClick(View v) {
		// Every click vibrates for 50 ms.
		vibe.vibrate(50);
		if (v.getId() == btn_ids[0]) {
			setPrivacy(0, v);
		} else if (v.getId() == btn_ids[1]) {
			setPrivacy(1, v);
		} else if (v.getId() == btn_ids[2]) {
			setPrivacy(2, v);
		} else if (v.getId() == btn_ids[3]) {
			setPrivacy(3, v);
		} else if (v.getId() == R.id.btnShowPrivacyScheme) {

			MainActivity.privacy_set = false;
			showScheme();
		}

	}

	/**
	 * The button at the old index is deselected before the new one is toggled. If the same index
	 * is picked twice, it is first set false and then toggled back to true, so it stays selected.
	 */
	void setPrivacy(int i, View v) {
		MainActivity.privacy_set = true;
		tvPrivacy.setText(privacy_titles[i]);
		// The main button shows the black icon for the level; the fan buttons use the white icons.
		findViewById(R.id.btnShowPrivacyScheme).setBackgroundResource(icons[i]);
		ImageButton btn_v = (ImageButton) findViewById(btn_ids[privacyId]);
		btn_v.setSelected(false);
		privacyId = i;
		ImageButton new_btn_v = (ImageButton) findViewById(btn_ids[privacyId]);
		new_btn_v.setSelected(!new_btn_v.isSelected());
		hideScheme();
	}

	public void setHandler(Handler mHandlerInit){
	}

	public static void showPrivacy(){
	}

	public void initPrivacy(){
		setPrivacy(1,findViewById(1));
		setPaidEnabled();
	}

	public void setActive(boolean b) {
		ImageButton btn = (ImageButton) findViewById(R.id.btnShowPrivacyScheme);
		btn.setEnabled(b);
	}


}
