/*
 * Fills a divider-less ListView from a JSON array of entries, turning each one into an item with
 * its own fields plus a nested user's avatar, title and url. load either replaces or extends the
 * shared items list, which the adapter built in the constructor reads, and then tells the adapter
 * to redraw. Appending also advances BrowserActivity.page, so the paging state lives outside this
 * view.
 */
package tv.cyrodex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserListView extends ListView {

	private Context ctx;
	/**
	 * This is the same list object the adapter was given, so it must be changed in place and never
	 * reassigned, or the adapter would keep drawing the old list.
	 */
	ArrayList<BrowserListItem> items = new ArrayList<BrowserListItem>();
	private BrowserListAdapter adapter;
	private BrowserActivity parent;

	public BrowserListView(Context c, AttributeSet attrs) {
		super(c, attrs);

		ctx = c;

		adapter = new BrowserListAdapter(ctx, items);

		setAdapter(adapter);
		setDivider(null);
	}

	public void load(JSONArray json_items, boolean append) {

		SessionManager.log("browser list loading... ", "yellow");

		try {

			// Clearing happens inside the try, so a parse error partway through still leaves the
			// entries added before it; for example, a bad third entry of five leaves the first two
			// shown.
			if(!append) {
				items.clear();
			}

			for(int i = 0; i < json_items.length(); i++) {

				// Every listed key must be present as a value readable with getString; one missing
				// key aborts the whole loop, not just this entry.
				JSONObject m = json_items.getJSONObject(i);

				String id          = m.getString("id");
				String title       = m.getString("title");
				String time        = m.getString("time");
				String views       = m.getString("views");
				String type        = m.getString("type");
				String date        = m.getString("date");
				String placeholder = m.getString("placeholder");

				JSONObject user = m.getJSONObject("user");

				String user_avatar = user.getString("avatar");
				String user_title  = user.getString("title");
				String user_url    = user.getString("url");

				items.add(new BrowserListItem(id, title, placeholder, time, views, type, date, user_avatar, user_title, user_url));
				SessionManager.log(":add browser list items : "+title, "yellow");
			}
		} catch (JSONException e) {
			SessionManager.log(": browser section error : "+e, "yellow");
		}

		// The page counter advances after any append call, even one whose parse failed or added
		// nothing.
		if(append) BrowserActivity.page++;

		// Runs on both success and failure, so the list always redraws whatever was added before
		// an error.
		adapter.notifyDataSetChanged();
	}

	class BrowserListItem {
		String id;
		String title;
		String placeholder;
		String time;
		String views;
		String type;
		String date;
		String user_avatar;
		String user_title;
		String user_url;

		public BrowserListItem(String id, String title, String placeholder, String time, String views, String type, String date, String user_avatar, String user_title, String user_url) {

			this.id          = id;
			this.title       = title;
			this.placeholder = placeholder;
			this.user_avatar = user_avatar;
			this.time        = time;
			this.views       = views;
			this.type        = type;
			this.date        = date;
			this.user_title  = user_title;
			this.user_title  = user_title;
			this.user_url    = user_url;
		}
	}
}
