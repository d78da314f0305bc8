/*
 * Shows a full-screen help screen of four pages in a ViewFlipper, swiped horizontally, with four
 * dot images of which the current page's dot is red. Touches on the flipper go to one of three
 * handlers chosen by procMode, which starts on the whole-page animated flip. That handler records
 * the finger's X on down and flips one page on up if the finger travelled more than 100 pixels,
 * keeping the dot index in step with wraparound. The two finger-move handlers drag a page with the
 * finger and settle on the next, previous or same page on release. Two scroll views inside the
 * pages forward their touches to the animated handler, so swipes also work over scrolling text.
 */
package tv.cyrodex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class HelperActivity extends Activity implements View.OnTouchListener {
	private static final String LOG_TAG = "HelperActivity";

	// Touch processing modes
	private static final int MENU_VIEWFLIP_ANIM = 1;
	private static final int MENU_MOVE_NEXT = 2;
	private static final int MENU_MOVE_CURRENT = 3;

	// By default, flip pages with a simple animation
	private int procMode = MENU_VIEWFLIP_ANIM;
	/**
	 * In pixels: a drag must go past this before its direction is locked into flipMode.
	 */
	private final int SWITCH_THRESHOLD = 10;

	// ViewFlipper status : No Move, Next Screen, Prev Screen
	private final int FLIPMODE_NOMOVE = 0;
	private final int FLIPMODE_NEXT = 1;
	private final int FLIPMODE_PREV = -1;
	/**
	 * Set by the first move past SWITCH_THRESHOLD and reset to NOMOVE on release, so each gesture
	 * picks its direction once.
	 */
	private int flipMode = FLIPMODE_NOMOVE;

	private LayoutInflater vi;
	private ViewFlipper vf = null;
	private View currentView = null;
	private View nextView = null;
	private View prevView = null;

	private float startX;
	/**
	 * Root ids of the inflated pages in page order, used to find the shown page's position by id;
	 * each page root needs its own id.
	 */
	private int[] viewOrder = null;
	/**
	 * Dot image ids, indexed the same way as curId.
	 */
	private int[] viewPager = null;
	/**
	 * Index 0 to 3 of the red dot; it wraps in both directions.
	 */
	private int curId;
	private int[] layouts = null;
	/**
	 * These three stay -1 until the first ACTION_DOWN in a finger-move mode.
	 */
	private int curIdx = -1;
	private int preIdx = -1;
	private int nxtIdx = -1;
	/**
	 * A fifth of the page width, set on each ACTION_DOWN; for example 480 gives 96.
	 */
	private int movePageThreshold = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, or Android rejects the
		// request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.helper);
		vf = (ViewFlipper) findViewById(R.id.details);
		vf.setOnTouchListener(this);

		// Prepare various components
		vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		layouts = new int[] { 
				R.layout.helper1,
				R.layout.helper2__,
				R.layout.helper3,
				R.layout.helper4__ };

		viewPager = new int[] { R.id.ivPager1, R.id.ivPager2,
				R.id.ivPager3, R.id.ivPager4 };

		viewOrder = new int[layouts.length];
		// Prepare resources and initial view
		for (int i = 0; i < layouts.length; i++) {
			View vw = vi.inflate(layouts[i], null);
			vf.addView(vw);
			viewOrder[i] = vw.getId();
		}
		
		// Found through the activity because the pages are already inside the content view; this
		// has to come after the inflate loop.
		TextView h2 = (TextView)findViewById(R.id.tvHelper2);
		String formattedText = getString(R.string.helper_2);
		Spanned result = Html.fromHtml(formattedText);
		h2.setText(result);
		
		TextView h4 = (TextView)findViewById(R.id.tvHelper4);
		result = Html.fromHtml(getString(R.string.helper_4));
		h4.setText(result);
		
		findViewById(R.id.ivHelperExitBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		
		((ImageView)findViewById(viewPager[0])).setImageResource(R.drawable.circle_red);
		
		// Matches the first page the flipper shows and the dot made red just above.
		curId = 0;
		
		((ScrollView)findViewById(R.id.helperScroll1_)).setOnTouchListener(
				 new View.OnTouchListener() {
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Keeps parent views from taking over the gesture, so the swipe handler
						// sees it from down to up. Returning false lets the ScrollView still
						// scroll.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						pageFlipWithSimpleAnimation(v,event);
						return false;
					}
					
				});

		((ScrollView)findViewById(R.id.helperScroll2_)).setOnTouchListener(
				 new View.OnTouchListener() {
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						pageFlipWithSimpleAnimation(v,event);
						return false;
					}
					
				});
	}

	private void prepViews(int idx) { 
		vf.removeAllViews();
		View vw;
		if (idx == 0)
			vw = vi.inflate(layouts[3], null);
		else
			vw = vi.inflate(layouts[idx - 1], null);
		vf.addView(vw);

		vw = vi.inflate(layouts[idx], null);
		vf.addView(vw);

		if (idx == 3)
			vw = vi.inflate(layouts[0], null);
		else
			vw = vi.inflate(layouts[idx + 1], null);
		vf.addView(vw);
	}

	/**
	 * Every handler returns true for ACTION_DOWN, which the flipper needs in order to receive the
	 * later move and up events.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// Process touch event with the selected mode
		switch (procMode) {
		case MENU_VIEWFLIP_ANIM:
			ret = pageFlipWithSimpleAnimation(v, event);
			break;
		case MENU_MOVE_NEXT:
			ret = pageFlipWithFingerMoveNext(v, event);
			break;
		case MENU_MOVE_CURRENT:
			ret = pageFlipWithFingerMoveCurrent(v, event);
			break;
		}
		return ret;
	}

	/**
	 * Only down and up matter here. For example, startX 400 and an up at 250 gives 400 > 350, so
	 * the next page shows. Travel of 100 pixels or less in either direction changes nothing.
	 * Returns true for every event.
	 */
	public boolean pageFlipWithSimpleAnimation(View v, MotionEvent event) {
		float currentX = 0.0F;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			currentX = event.getX();
			if (startX > currentX + 100F) { // Next Screen
				vf.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
				vf.showNext();
				// showNext wraps from the last child to the first, which matches nextPager
				// wrapping curId from 3 to 0.
				nextPager();
			} else if (startX < currentX - 100F) { // Prev Screen
				vf.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));
				vf.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
				vf.showPrevious();
				prevPager();
			}
		}
		return true;
	}
	
	/**
	 * Turns the current dot plain, steps back with 0 wrapping to 3, and turns the new dot red; it
	 * relies on exactly four dots.
	 */
	private void prevPager() {
		( (ImageView)findViewById(viewPager[curId]) ).setImageResource(R.drawable.circle);
		if (curId == 0)
			curId = 3;
		else
			curId--;
		( (ImageView)findViewById(viewPager[curId]) ).setImageResource(R.drawable.circle_red);
	}

	/**
	 * Same as prevPager but steps forward, with 3 wrapping to 0.
	 */
	private void nextPager() {
		( (ImageView)findViewById(viewPager[curId]) ).setImageResource(R.drawable.circle);
		if (curId == 3)
			curId = 0;
		else
			curId++;
		( (ImageView)findViewById(viewPager[curId]) ).setImageResource(R.drawable.circle_red);
	}

	/**
	 * On down, finds the shown page's index in viewOrder and the neighbours on each side. On move,
	 * once the drag passes SWITCH_THRESHOLD, it lays out the neighbour page so its edge follows
	 * the finger. On up, it shows the next, previous or same page depending on whether the travel
	 * passed a fifth of the page width.
	 */
	public boolean pageFlipWithFingerMoveNext(View v, MotionEvent event) {
		float currentX = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();

			currentView = vf.getCurrentView();
			movePageThreshold = currentView.getWidth() / 5;

			int viewCount = viewOrder.length;

			// Get current Index, next index, prev index
			for (int i = 0; i < viewCount; i++) {
				if (viewOrder[i] == currentView.getId()) {
					curIdx = i;
					break;
				}
			}

			// Neighbours wrap around: with four pages, index 0 gives previous 3 and next 1, and
			// index 3 gives previous 2 and next 0.
			if (curIdx >= 0) {
				preIdx = curIdx - 1;
				nxtIdx = curIdx + 1;
				preIdx = preIdx < 0 ? viewCount - 1 : preIdx;
				nxtIdx = nxtIdx >= viewCount ? 0 : nxtIdx;
				prevView = vf.findViewById(viewOrder[preIdx]);
				nextView = vf.findViewById(viewOrder[nxtIdx]);
			}
			Log.i(LOG_TAG,
					String.format("Pre=%d(%d),Cur=%d(%d),Nxt=%d(%d)", preIdx,
							prevView.getId(), curIdx, currentView.getId(),
							nxtIdx, nextView.getId()));

			return true;
		case MotionEvent.ACTION_UP:
			int activeIdx;

			// Calculate Active View from current View position
			if (startX - currentX > movePageThreshold) {
				activeIdx = nxtIdx;
			} else if (startX - currentX < movePageThreshold * -1) {
				activeIdx = preIdx;
			} else {
				activeIdx = curIdx;
			}

			int activeId = viewOrder[activeIdx];
			// Activate the View
			for (int i = 0; i < vf.getChildCount(); i++) {
				if (vf.getChildAt(i).getId() == activeId) {
					vf.setDisplayedChild(i);
					break;
				}
			}

			flipMode = FLIPMODE_NOMOVE;
			return true;
		case MotionEvent.ACTION_MOVE:
			int travelDistanceX = (int) (currentX - startX);
			int fingerPosX = (int) currentX;

			// Set ViewFlipper mode
			if (flipMode == FLIPMODE_NOMOVE) {
				// A finger moving right (positive travel) reveals the previous page; moving left
				// reveals the next.
				if (travelDistanceX > SWITCH_THRESHOLD)
					flipMode = FLIPMODE_PREV;
				else if (travelDistanceX < SWITCH_THRESHOLD * -1)
					flipMode = FLIPMODE_NEXT;
				else
					flipMode = FLIPMODE_NOMOVE;
			}

			// Move previous view left to the current finger point
			if (flipMode == FLIPMODE_PREV) {
				// Puts the previous page's right edge at the finger so it slides in from the left.
				prevView.layout(fingerPosX - prevView.getWidth(),
						prevView.getTop(), fingerPosX, prevView.getBottom());
				vf.bringChildToFront(prevView);
				prevView.setVisibility(View.VISIBLE);
			}
			// Move next view right to the current finger point
			if (flipMode == FLIPMODE_NEXT) {
				// Puts the next page's left edge at the finger so it slides in from the right.
				nextView.layout(fingerPosX, nextView.getTop(),
						fingerPosX + nextView.getWidth(), nextView.getBottom());
				vf.bringChildToFront(nextView);
				nextView.setVisibility(View.VISIBLE);
			}
			break;
		}
		return true;
	}

	/**
	 * Works the same as pageFlipWithFingerMoveNext, except that the drag moves the current page
	 * itself and makes the neighbour visible behind it.
	 */
	public boolean pageFlipWithFingerMoveCurrent(View v, MotionEvent event) {
		float currentX = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();

			currentView = vf.getCurrentView();
			movePageThreshold = currentView.getWidth() / 5;

			int viewCount = viewOrder.length;

			// Get current Index, next index, prev index
			for (int i = 0; i < viewCount; i++) {
				if (viewOrder[i] == currentView.getId()) {
					curIdx = i;
					break;
				}
			}

			if (curIdx >= 0) {
				preIdx = curIdx - 1;
				nxtIdx = curIdx + 1;
				preIdx = preIdx < 0 ? viewCount - 1 : preIdx;
				nxtIdx = nxtIdx >= viewCount ? 0 : nxtIdx;
				prevView = vf.findViewById(viewOrder[preIdx]);
				nextView = vf.findViewById(viewOrder[nxtIdx]);
			}

			Log.i(LOG_TAG,
					String.format("Pre=%d(%d),Cur=%d(%d),Nxt=%d(%d)", preIdx,
							prevView.getId(), curIdx, currentView.getId(),
							nxtIdx, nextView.getId()));

			return true;
		case MotionEvent.ACTION_UP:
			int activeIdx;
			// Calculate Active View from current View position
			if (startX - currentX > movePageThreshold) {
				activeIdx = nxtIdx;
			} else if (startX - currentX < movePageThreshold * -1) {
				activeIdx = preIdx;
			} else {
				activeIdx = curIdx;
			}

			int activeId = viewOrder[activeIdx];
			// Activate the View
			for (int i = 0; i < vf.getChildCount(); i++) {
				if (vf.getChildAt(i).getId() == activeId) {
					vf.setDisplayedChild(i);
					break;
				}
			}
			flipMode = FLIPMODE_NOMOVE;
			return true;
		case MotionEvent.ACTION_MOVE:
			int travelDistanceX = (int) (currentX - startX);
			int fingerPosX = (int) currentX;

			// Set ViewFlipper mode
			if (flipMode == FLIPMODE_NOMOVE) {
				if (travelDistanceX > SWITCH_THRESHOLD)
					flipMode = FLIPMODE_PREV;
				else if (travelDistanceX < SWITCH_THRESHOLD * -1)
					flipMode = FLIPMODE_NEXT;
				else
					flipMode = FLIPMODE_NOMOVE;
			}
			// Move current view to the finger point
			if (flipMode == FLIPMODE_PREV) {
				// A drag to the right puts the current page's left edge at the finger.
				currentView.layout(fingerPosX, currentView.getTop(),
						fingerPosX + currentView.getWidth(),
						currentView.getBottom());
				vf.bringChildToFront(currentView);
				prevView.setVisibility(View.VISIBLE);
			}

			if (flipMode == FLIPMODE_NEXT) {
				// A drag to the left puts the current page's right edge at the finger.
				currentView.layout(fingerPosX - currentView.getWidth(),
						currentView.getTop(), fingerPosX,
						currentView.getBottom());
				vf.bringChildToFront(currentView);
				nextView.setVisibility(View.VISIBLE);
			}

			break;
		}
		return true;
	}

}
