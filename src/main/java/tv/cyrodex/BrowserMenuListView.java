/*
 * Shows the browser side menu as group headers, each followed by its entries, parsed from a JSON
 * string in load and drawn by BrowserMenuEntryAdapter over the shared items list. Touch handling
 * closes the menu on a leftward swipe by sending MSG_MENU_CLOSE through the handler given to
 * setHandler. It leaves mostly horizontal moves to the child rows instead of intercepting them.
 * clear empties the list and hides the view, while load refills it and shows it.
 */
package tv.cyrodex;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserMenuListView extends ListView{

	private Context ctx;
	ArrayList<BrowserMenuItemInterface> items = new ArrayList<BrowserMenuItemInterface>();
	HashMap<String, Integer> ids = new HashMap<String, Integer>();
	private BrowserMenuEntryAdapter adapter;
	private Handler handler;
	/**
	 * Becomes true only on the ACTION_UP that triggers a close, and is reset at the start of every
	 * dispatched event.
	 */
	boolean state_closing;

	//-SWIPE
	private float startX;
	private float startY;
	private int mDiffX;
	private int mDiffY;
	private float mLastX;
	private float mLastY;
	private static final String TAG = "MENU";
	//-END SWIPE

	public BrowserMenuListView(Context c) {
		super(c);
		ctx = c;
		adapter = new BrowserMenuEntryAdapter(ctx, items);
		setAdapter(adapter);
	}

	public BrowserMenuListView(Context c, AttributeSet attrs) {
		super(c, attrs);
		ctx = c;
		adapter = new BrowserMenuEntryAdapter(ctx, items);
		setAdapter(adapter);
	}

	private void init() {

		BrowserMenuEntryAdapter adapter = new BrowserMenuEntryAdapter(ctx, items);
		setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		state_closing = false;

		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				float currentX = ev.getX();

				float deltaX = startX - currentX;
				// a leftward swipe of more than 100px closes the menu
				if (deltaX > 100) {
	            	// MSG_MENU_CLOSE goes to the handler given through setHandler, which must be set
	            	// before any touch reaches this view.
	            	handler.obtainMessage(MainActivity.MSG_MENU_CLOSE, "").sendToTarget();
	            	clearChoices();
	            	state_closing = true;
	            }
				break;
		}

		return super.dispatchTouchEvent( ev );
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean result = false;

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Distances build up per gesture, so they restart on each new press.
				mDiffX = 0;
				mDiffY = 0;
				mLastX = ev.getX();
				mLastY = ev.getY();
				result = super.onInterceptTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				mDiffX += Math.abs( curX - mLastX );
				mDiffY += Math.abs( curY - mLastY );

				mLastX = curX;
				mLastY = curY;
				// The list intercepts once total vertical travel reaches horizontal travel; for
				// example, 30px sideways and 10px down give false, so the child keeps the event.
				result = mDiffX <= mDiffY;
				break;
			// Any other action, such as up or cancel, is always intercepted.
			default:
				return true;
		}

		return result;
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	public void load(String answer) {

		SessionManager.log("browser menu loading... ", "yellow");

		JSONArray list_items = null;

		try {

			// Items are cleared before parsing, so malformed JSON leaves the menu empty, yet it is
			// still redrawn and made visible.
			items.clear();
			list_items = new JSONArray(answer);
			fillList(list_items);
		} catch (JSONException e) {
			SessionManager.log(": browser section error : "+e, "yellow");
		}

		adapter.notifyDataSetChanged();

		this.setVisibility(View.VISIBLE);
	}

	private void fillList(JSONArray list_items) {

		for(int i = 0; i < list_items.length(); i++) {

			JSONObject section = null;
			// Each group is parsed in its own try, so a bad entry stops only that group, and its
			// header plus the entries before the error stay in the list.
			try {
				section = list_items.getJSONObject(i);
				String section_name = section.getString("group");
				JSONArray item = section.getJSONArray("items");

				SessionManager.log(":add browser section : "+section_name, "yellow");
				items.add(new BrowserMenuSectionItem(section_name));

				for(int j = 0; j < item.length(); j++) {

					JSONObject m = item.getJSONObject(j);

					String title = m.getString("title");
					String badge = m.getString("badge");
					String url = m.getString("url");
					String icon = m.getString("icon");
					String active = m.getString("active");

					SessionManager.log(":: add browser section item : "+title, "yellow");
					items.add(new BrowserMenuEntryItem(title, badge, url, icon, active));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void clear() {

		items.clear();
		adapter.notifyDataSetChanged();
		// INVISIBLE keeps the view's space in the layout while hiding it, unlike GONE.
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns 1 for a section header and 0 for an entry, not the item itself; an out-of-range pos
	 * throws IndexOutOfBoundsException.
	 */
	public int getItem(int pos) {

		BrowserMenuItemInterface i = items.get(pos);

		return i.isSection() ? 1 : 0;
	}
}
