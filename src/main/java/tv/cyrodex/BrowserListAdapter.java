/*
 * Binds BrowserListItem entries to list rows and reuses inflated rows through a ViewHolder stored
 * as the view tag. Each bind sets the texts and switches between archive and live styling. It also
 * connects author and avatar taps to BrowserActivity.goUserUrl, and placeholder taps to a
 * background request for a playable URL. That request sets VideoPlayerActivity's busy flag first,
 * so further taps return early, and this adapter clears the flag only on a token error. playMovie
 * hands the URL and title to VideoPlayerActivity and starts it for a result, so the context must
 * be a BrowserActivity.
 */
package tv.cyrodex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.cyrodex.BrowserListView.BrowserListItem;

public class BrowserListAdapter extends ArrayAdapter<BrowserListItem> {
	static class ViewHolder {
		TextView title;
		TextView author;
		TextView date;
		TextView time;
		TextView views;
		ImageView placeholder;
		ImageView user_avatar;
		RelativeLayout liveMarkerFrame;
		VideoView video;
		TextView liveTextView;
	}

	private Context context;
	private ArrayList<BrowserListItem> items;
	private LayoutInflater vi;
	private SharedPreferences settings;
	private Display display;

	public BrowserListAdapter(Context context, ArrayList<BrowserListItem> items) {
		super(context, 0, items);
		this.context = context;
		// Also passed to super, so getView reads the same list the adapter counts.
		this.items = items;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final BrowserListItem listItem = items.get(position);
		final ViewHolder holder;
		// Inflates and looks up child views only for a new row; recycled rows take their holder
		// from the tag.
		if (v == null) {
			holder = new ViewHolder();
			v = vi.inflate(R.layout.browser_list_item, null);

			holder.title = (TextView) v.findViewById(R.id.tvBrowserItemTitle);
			holder.author = (TextView) v.findViewById(R.id.tvBrowserItemUser);
			holder.date = (TextView) v.findViewById(R.id.browser_tvItemDate);
			holder.time = (TextView) v.findViewById(R.id.browser_tvItemTime);
			holder.liveTextView = (TextView) v.findViewById(R.id.browser_tvLIVE);

			holder.views = (TextView) v.findViewById(R.id.browser_tvItemView);
			holder.liveMarkerFrame = (RelativeLayout) v.findViewById(R.id.browser_rlItemTopRight);

			holder.author = (TextView) v.findViewById(R.id.tvBrowserItemUser);
			holder.placeholder = (ImageView) v.findViewById(R.id.ivBrowserListPlaceholder_);

			holder.user_avatar = (ImageView) v.findViewById(R.id.ivBrowserAvatar);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}
		if (holder.title != null) {
			holder.title.setText(listItem.title);
		}
		if (holder.author != null) {
			holder.author.setText(listItem.user_title);
		}
		// Any type other than "archive" is drawn as live: red marker, LIVE label, no top panel and
		// no time.
		if (listItem.type.equals("archive")) {
			holder.liveMarkerFrame.setBackgroundColor(Color.parseColor("#00000000"));
			holder.liveTextView.setVisibility(View.GONE);
			// Looked up on every bind because the holder does not cache this view.
			v.findViewById(R.id.browser_ivTopPanel).setVisibility(View.VISIBLE);
			if (holder.time != null) {
				holder.time.setText(listItem.time);
			}
		} else {
			holder.liveMarkerFrame.setBackgroundColor(Color.parseColor("#fffa2000"));
			holder.liveTextView.setVisibility(View.VISIBLE);
			v.findViewById(R.id.browser_ivTopPanel).setVisibility(View.GONE);
			if (holder.time != null) {
				holder.time.setText("");
			}
		}
		if (holder.date != null) {
			holder.date.setText(listItem.date);
		}
		if (holder.views != null) {
			holder.views.setText(listItem.views);
		}
		if (holder.title != null) {
			holder.title.setText(listItem.title);
		}
		if (holder.author != null) {
			// A new listener on every bind captures the current listItem, so a recycled row never
			// opens the previous item's feed.
			holder.author.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((BrowserActivity) context).goUserUrl(listItem.user_url, listItem.user_title + "'s Feed");
				}
			});
		}
		if (holder.user_avatar != null) {
			holder.user_avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((BrowserActivity) context).goUserUrl(listItem.user_url, listItem.user_title + "'s Feed");
				}
			});
		}
		if (holder.placeholder != null) {
			holder.placeholder.setOnClickListener(new OnClickListener() {
				private String authToken;

				@Override
				public void onClick(View v) {
					if (VideoPlayerActivity.isBusy()) {
						return;
					}
					final long ts = SystemClock.elapsedRealtime();
					// Reads the token from preferences at tap time, unlike the feed request, which
					// uses MainActivity.authToken.
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					authToken = settings.getString("authToken", "");
					VideoPlayerActivity.setBusyFlag(true);
					AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>() {

						@SuppressWarnings("unused")
						VideoView video = null;

						@Override
						protected String doInBackground(Void... urls) {

							String answer = "";
							try {
								// Asks for the item by id with the same timestamp-based key scheme
								// as the feed request.
								answer = (new HTTP_Connection("http://api.videofeed.example/urls/")).postMessage("getVideo",
										new String[] { "key", "actionTime", "authToken", "id", "type" },
										new String[] { Utils.md5("android" + ts), ts + "", authToken, listItem.id + "", "android" });
								JSONObject res = new JSONObject(answer);

								// Both "live" and "url" must be present even for live items, or
								// the raw answer is returned unchanged.
								int live = res.getInt("live");
								String url = res.getString("url");

								// non-JSON answers (e.g. a token error) are passed on unchanged
								answer = (live == 1) ? res.getString("rtmp") : url;

							} catch (JSONException e) {
								e.printStackTrace();
							}

							return answer;

						}

						protected void onPostExecute(String answer) {

							// Only this branch clears the busy flag; renewal runs on its own
							// thread and the tap is not retried.
							if (answer.equals("incorrect token")) {
								VideoPlayerActivity.setBusyFlag(false);
								new Thread(new Runnable() {
									public void run() {
										SessionManager.renewToken(context);
									}
								}).start();
							} else
								playMovie(answer, listItem.title);
						}
					};

					t.execute();
				}

			});

			MainActivity.imgLoader.DisplayImage(listItem.placeholder, holder.placeholder);
			// Placeholder fills the display width minus 60 px at 16:9: 1080 px gives 1020 wide and
			// 1020 * 9 / 16 = 573 high.
			int width = display.getWidth() - 60;
			holder.placeholder.getLayoutParams().width = width;
			holder.placeholder.getLayoutParams().height = (width * 9) / 16;
		}
		MainActivity.imgLoader.DisplayImage(listItem.user_avatar, holder.user_avatar);

		return v;
	}

	private void playMovie(String url, String title) {
		// The player reads the URL and title from VideoPlayerActivity's static setter, so it must
		// be set before the activity starts.
		VideoPlayerActivity.setURL(url, title);
		((Activity) context).startActivityForResult(new Intent(context, VideoPlayerActivity.class), MainActivity.PLAYER_CODE);

	}

}
