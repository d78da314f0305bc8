/*
 * Shows a fullscreen feed browser: a row of tabs and a paged list of items fetched from the URL
 * held in the static curr_url. requestFeedData posts a signed request on a background task. On
 * completion it either rebuilds tabs and list (loadBroswerList) or appends the next page
 * (appendBroswerList), and both paths end in updateScreen, which clears the loading state. Taps on
 * tabs, side-menu entries, handler messages and list authors all go through setURL and sometimes
 * setTopTitle, then loadListView, which resets page to 1. Scrolling to the bottom while idle asks
 * for one more page, guarded by isLoading. An "incorrect token" answer renews the token and
 * repeats the request, but only the first time for this activity instance.
 */
package tv.cyrodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity  extends FragmentActivity implements OnTouchListener {
	/**
	 * Static page counter shared with the list code; loadListView resets it to 1, and a paged
	 * request asks for page + 1.
	 */
	static int page;
	static String prev_url;
	/**
	 * Statics outlive the activity within the process, so a new instance starts from whatever URL
	 * the last setURL stored.
	 */
	static String curr_url = "";
	static private String curr_title;
	/**
	 * Divisor for the top panel and tab row height, taken from displayWidth with integer division:
	 * 1080 / 14 gives 77 px.
	 */
	private static final int TOP_HEIGHT_WEIGHT = 14;	
	/**
	 * Menu anchor width is this percentage of displayHeight: 1920 * 70 / 100 gives 1344 px.
	 */
	private static final int MENU_WIDTH_WEIGHT = 70;
	private static TextView topTitle;
	private static SharedPreferences settings ;

	private BrowserActivity ctx;	

	/**
	 * Gains one BrowserTab per parsed tab; loadBroswerList only clears tabs_host, not this list.
	 */
	ArrayList<BrowserTab> tabs = new ArrayList<BrowserTab>();
	private ImageButton btnMenuOpen;
	private MenuFragment browser_menu_wnd;
	private Vibrator vibe;
	private BrowserMenuListView menuListView;
	private View toppanel_wnd;
	private LinearLayout tabs_host;
	private ProgressBar browserProgressBar;
	private TextView infoTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ctx = this;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		page = 1;
		MainActivity.gui_level = MainActivity.GUI_BROWSER;
		
		setContentView(R.layout.browser);

		vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		topTitle = (TextView) this.findViewById(R.id.browser_tvTopTitle);
		btnMenuOpen = (ImageButton) this.findViewById(R.id.browser_btn_menu_open);		
		browserProgressBar  = (ProgressBar) this.findViewById(R.id.browser_pb);
		infoTextView = (TextView) this.findViewById(R.id.browser_tvInfo);

		browser_menu_wnd = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.frBrowserMenu);
		tabs_host = (LinearLayout) this.findViewById(R.id.browser_llTabs_);
		// The fragment's handler is the one below, so its menu messages arrive in handleMessage.
		browser_menu_wnd.loadUser();
		browser_menu_wnd.setHandler(handler);
		// The request started here runs asynchronously, and its onPostExecute cannot run on the
		// main thread until onCreate returns, so browserListView, assigned further down, is
		// already set when the answer is parsed.
		initBrowserMenu();
		/*
		 * Load List data and array
		 * 
		 */
		loadListView();

		
		// set height of the top panel
		toppanel_wnd  = findViewById(R.id.browser_rlTop);

		ViewGroup.LayoutParams lp = toppanel_wnd.getLayoutParams();		
		lp.height  =  MainActivity.displayWidth  /TOP_HEIGHT_WEIGHT;
		
		//setMenu items width:
		lp = this.findViewById(R.id.browser_llMenuAncher).getLayoutParams();
		lp.width = (MainActivity.displayHeight * MENU_WIDTH_WEIGHT/100);
		
		
		/*
		 * Attach Listeners
		 */

		// close menu on mouse down

		browserListView = (BrowserListView) this.findViewById(R.id.lvBrowserList);

		this.browserListView
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						switch (arg1.getAction()) {						
						case MotionEvent.ACTION_DOWN:
							hideMenu();
							break;
						}
						// Returning false leaves the event to the list, so scrolling and item taps
						// still work after the menu closes.
						return false;
					}
				});

		browserListView.setOnScrollListener(new OnScrollListener() {

		

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Kept in fields because onScrollStateChanged receives no position data of its
				// own.
				currentFirstVisibleItem = firstVisibleItem;
		        currentVisibleItemCount = visibleItemCount;
		        currentTotalItemCount = totalItemCount;
			}


			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // Fires only when the last item is visible and scrolling has gone idle;
		        // isLoading blocks a second request until updateScreen clears it.
		        if(currentVisibleItemCount+currentFirstVisibleItem == currentTotalItemCount && scrollState==SCROLL_STATE_IDLE) {
		                if(!isLoading) {
		                        isLoading = true;
		                        Log.v("browser","scroll bottom");
		                        loadMoreData();
		                }
		        }

		        Log.v("browser","on scroll state changed: state " + scrollState);

			}
			
		});
		

	}
	@Override protected void onResume() {
		super.onResume();
		hideMenu();
	}
	/**
	 * Runs after every feed answer, parsed or not, and is the only place isLoading is cleared;
	 * without it paging would stop after the first request.
	 */
	void updateScreen(){
		topTitle.setText(curr_title);
		browserProgressBar.setVisibility(View.GONE);
		infoTextView.setText("There is no content at this moment...");
		isLoading=false;

	}	
	
	/**
	 * Starts a full reload of tabs and list for curr_url, showing the progress bar and placeholder
	 * texts until the answer arrives.
	 */
	private void loadListView() {
		page = 1;
		// set 'Loading' state
		browserProgressBar.setVisibility(View.VISIBLE);
		infoTextView.setText("connecting to videofeed.example ...");
		topTitle.setText("...");
		requestFeedData(false);

	}
	
    protected boolean isLoading = false;
	protected int currentVisibleItemCount;
	protected int currentTotalItemCount;
	protected int currentFirstVisibleItem;

    protected void loadMoreData() {
    	//set 'Loading' state
		browserProgressBar.setVisibility(View.VISIBLE);
		// Adds "..." to the visible title as a busy marker; updateScreen later restores
		// curr_title.
		topTitle.setText(topTitle.getText()+"...");
		requestFeedData(true);
    }
    
	/**
	 * Adds the next page of items to the list without touching the tabs; a malformed answer is
	 * printed and ends the loading state.
	 */
	private void appendBroswerList(String json_title_string) {
		
		JSONArray json_items = null;			
		try {
			JSONObject json_string = new JSONObject(json_title_string);

			json_items = json_string.getJSONArray("items");

			browserListView.load(json_items,true);

			updateScreen();

		} catch (JSONException e) {
			e.printStackTrace();
			updateScreen();
		}
	}
	/**
	 * Each tab object needs the string keys title, url, active and badge. A missing key throws,
	 * which stops the loop, keeps the tab views already added and goes to updateScreen without
	 * loading items.
	 */
	private void loadBroswerList(String json_title_string) {
		
		JSONArray json_tabs = null;
			
		int i = 0;
		try {
			JSONObject json_string = new JSONObject(json_title_string);

			json_tabs = json_string.getJSONArray("tabs");
			JSONArray json_items = json_string.getJSONArray("items");

			tabs_host.removeAllViews();

			for (i = 0; i < json_tabs.length(); i++) {
				JSONObject jsin_tab = json_tabs.getJSONObject(i);

				String title = jsin_tab.getString("title");
				String url = jsin_tab.getString("url");
				String active = jsin_tab.getString("active");
				String badge = jsin_tab.getString("badge");

				BrowserTab tab = new BrowserTab(title, url);
				
				tabs.add(tab);

				ImageView delim = new ImageView(ctx);
				delim.setBackgroundResource(R.drawable.bt_15_tabs_delimiter);
				// Delimiters go only between tabs, so three tabs give tab, delim, tab, delim, tab.
				if (i > 0) tabs_host.addView(delim);
				
				
				LayoutInflater tabs_inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout tabs_item = (RelativeLayout) tabs_inf.inflate(R.layout.browser_tabs, null);				
				tabs_host.addView(tabs_item);
				
				tabs_item.setBackgroundResource(R.drawable.btn_browser_tab);
				// Only the string "1" marks a tab as active.
				tabs_item.setSelected(active.equals("1"));
				
																
				// Equal weight 1.0 splits the row width evenly among the tabs.
				tabs_item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

				if (badge.equals("")) {
					((TextView) tabs_item.findViewById(R.id.browser_tabs_tvBadge)).setVisibility(View.GONE);
				}else{
					((TextView) tabs_item.findViewById(R.id.browser_tabs_tvBadge)).setText(badge);
					
				}
				
				TextView clicable = (TextView) tabs_item.findViewById(R.id.browser_tabs_tvTitle);
				// The tag carries the tab, so the click handler can read the URL from the clicked
				// view.
				clicable.setTag(tab);
				clicable.setText(title);				
				clicable.setOnClickListener(new OnClickListener() {
					
					@Override public void onClick(View arg0) {
											
						BrowserTab tab = BrowserTab.class.cast(arg0.getTag());
						BrowserActivity.setURL(tab.url);
						// Only the URL changes here, so the title shown after reload is still
						// curr_title.
						loadListView();

						Log.v("tab", tab.url);
						
					}
				});
								
				SessionManager.log(":add browser tab : "	+ title, "yellow");
				
				
			}
			
			ViewGroup.LayoutParams lp = tabs_host.getLayoutParams();
			// With an empty tabs array i stays 0 and the row collapses to height 0; otherwise it
			// matches the top panel height.
			lp.height = 0;
			if (i > 0) lp.height  =  (int) (1d * MainActivity.displayWidth  /TOP_HEIGHT_WEIGHT);
			
			browserListView.load(json_items,false);
			// A full reload scrolls back to the first item.
			browserListView.setSelection(0);

			
			updateScreen();

		} catch (JSONException e) {
			e.printStackTrace();
			updateScreen();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	public void onClick(View v) {
		// Vibrates for every click, including ids that match no case.
		vibe.vibrate(50);

		switch (v.getId()) {

		case R.id.browser_btn_menu_open:
			triggerMenu();
			break;
		case R.id.browser_btn_camera:
			finish();
			break;

		case R.id.browser_tvTopTitle:
			triggerMenu();
			break;


		}
	}
	private void triggerMenu() {
		// The button's selected state doubles as the menu open flag.
		if (!btnMenuOpen.isSelected())
		{
			showMenu();
		}else{			
			
			hideMenu();
		} 
	}
	private void hideMenu() {
		btnMenuOpen.setSelected(false);
		browser_menu_wnd.hide();
	}
	private void showMenu() {
		btnMenuOpen.setSelected(true);
		browser_menu_wnd.loadList(menuListView);
		browser_menu_wnd.show();
	}
	/**
	 * Called by the list adapter for author taps and by the handler for the user feed.
	 */
	public void goUserUrl(String user_url, String user_title) {
		setURL(user_url);
		setTopTitle(user_title);
		loadListView();
		browser_menu_wnd.hide();
		btnMenuOpen.setSelected(false);
		
	}

	/**
	 * Created on the main thread, so messages from the menu are handled there and may touch views.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MainActivity.MSG_BROWSER_MENU_SHOW:
				showMenu();
				break;
			case MainActivity.MSG_MENU_CLOSE:
				hideMenu();
				break;

			case MainActivity.MSG_GO_USER_FEED:
				vibe.vibrate(50);
				goUserUrl(MainActivity.userFeedUrl,"Library");
				break;

			default:
				break;
			}
		}
	};

	private BrowserListView browserListView;
	void initBrowserMenu() {
		menuListView=(BrowserMenuListView) findViewById(R.id.browserMenuList);
		menuListView.setHandler(handler);
		
		menuListView.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick( AdapterView<?> arg0, View view, int pos, long arg3) {
            	// ignore items of type 1 and clicks while the menu is closing
   			 if (menuListView.getItem(pos) == 1 || menuListView.state_closing) return;
   			 
   			vibe.vibrate(50);
   			BrowserActivity.setURL(((BrowserMenuEntryItem) menuListView.items.get(pos)).url);
   			BrowserActivity.setTopTitle(((BrowserMenuEntryItem) menuListView.items.get(pos)).title);
   			
   			loadListView();
   			browser_menu_wnd.hide();
   			btnMenuOpen.setSelected(false);
   			
            }            
        });        
	}
	// ----------------------------------------------------------------------------------
	public static void setTopTitle(String title) {
		curr_title = title;
	}


	/**
	 * Shifts the current URL into prev_url, so only one step back is kept.
	 */
	public static void setURL(String url) {
		prev_url = curr_url;
		curr_url = url;
	}
	

    private void requestFeedData( final boolean append) {
	 // Milliseconds since boot; sent as actionTime, and "android" followed by it is MD5-hashed
	 // into key, e.g. ts 123456 hashes "android123456".
	 final long ts = SystemClock.elapsedRealtime();
		AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... urls) {
				String answer = "";				
				
				
				try {
					String suffix = "";
					
					if (append) 
					{
						// Paging requests the page after the current one; BrowserListView.load
						// advances page after each appended answer.
						suffix = "page/"+(BrowserActivity.page+1);
					}
					// The suffix is joined with no separator: page 1 gives curr_url followed
					// directly by "page/2".
					answer = (new HTTP_Connection(curr_url+suffix))
							.postMessage(
											"",
										new String[] { "key",
													   "actionTime",
													   "authToken",
													   "type",
													   "activeUrl"
													 

											},
										new String[] { Utils.md5("android"	+ ts),
													   ts + "",
													   MainActivity.authToken,
													   "android",
													   curr_url
													}
									);
					
					

				} catch (JSONException e) {
					// On this exception answer stays "", which then fails JSON parsing and still
					// reaches updateScreen.
					e.printStackTrace();
				}

				return answer;
			}

			protected void onPostExecute(String answer) {
				
				if (answer.equals("incorrect token")) {
					new Thread(new Runnable() {
						public void run() {
							// token_renew is never reset, so after the first renewal later
							// "incorrect token" answers are neither retried nor parsed.
							if (token_renew++ == 0) {
								SessionManager.renewToken(ctx);
								requestFeedData(append);								
							}
						}
					}).start();
				
				}else if (append) 	appendBroswerList(answer);
				else loadBroswerList(answer);
				
		
			}
		};

		t.execute();
	}
	/**
	 * Counts "incorrect token" answers for this activity instance.
	 */
	int token_renew = 0;

	/**
	 * Holds a tab's title and url; attached as a view tag so the tab click handler can find its
	 * target.
	 */
	class BrowserTab {
		String title;
		String url;

		public BrowserTab(String title, String url) {
			this.title = title;
			this.url = url;
		}
	}
	


	
	@Override protected void onDestroy() {
		super.onDestroy();
	}
	@Override protected void onStop() {

		super.onStop();

	}


}
