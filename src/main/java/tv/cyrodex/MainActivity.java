/*
 * Runs the camera broadcast screen: on create it goes fullscreen, records the display size, builds
 * a notification that reopens the screen, checks external storage, stores device info and
 * preference defaults, then either opens registration or builds the camera screen. One main-thread
 * Handler takes messages from the camera view, session manager, menu and background threads, and
 * moves the static gui_level through states such as GUI_INIT, GUI_TESTING_CAMERA, GUI_READY,
 * GUI_STREAM_INITTING, GUI_STREAM, GUI_UPLOAD and GUI_UPLOAD_BGD. A ViewAnimator at the top holds
 * one dialog view at a time, filled by prepDialogPanel and opened or closed by showDialogPanel and
 * hideDialogPanel. Static fields (preferences, ctx, display size, net_status) are shared with
 * static helpers and the network receiver, and a one-second Timer counts broadcast time and
 * enforces pause and length limits.
 */
package tv.cyrodex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.facebook.Session;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

@SuppressLint("InflateParams")
public class MainActivity extends FragmentActivity {

    /**
     * Handler codes: MSG_GO_USER_FEED opens the stored feed URL in the browser, and MSG_LOGOUT
     * clears the stored profile and reopens registration.
     */
    public static final int MSG_GO_USER_FEED = 9;
    public static final int MSG_LOGOUT = 7;
    /**
     * AdjustPanels divides the display width by this for each side panel, so a 1280 px wide
     * display gives (int)(1280 / 6.5) = 196 px per panel.
     */
    private static final float LEFT_WIDTH_WEIGHT = 6.5f;
    /**
     * AdjustPanels divides the display height by this for the top row, so a 720 px tall display
     * gives a 72 px row.
     */
    private static final float TOP_HEIGHT_WEIGHT = 10f;

    /**
     * Default shared preferences and one editor, shared with other classes through static access;
     * each write in this class commits at once rather than batching.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor ed;

    private CameraView cameraView;
    private Session fb_session;
    protected FB fb;

    /**
     * True between showDialogPanel and hideDialogPanel; hideDialogPanel only unblocks the screen
     * and plays the close animation while this is set.
     */
    private boolean dialog_open;
    /**
     * Mirrors the selected state of btnFlesh; checkFleshState resets it to false whenever the
     * camera is tested or rotated.
     */
    private boolean flesh_on;

    /**
     * Reset to false each time initCamera builds the screen.
     */
    static boolean privacy_set;

    /**
     * Mute choice handed to each new stream session in startStreaming; setCameraInitState clears
     * it after every session.
     */
    private boolean audio_mute;
    /**
     * Chooses which counter TimerMethod advances each second: pause_seconds while true, seconds
     * while false.
     */
    private boolean paused;
    /**
     * Flipped on each successful camera switch and shown as the selected state of btnCamRotate.
     */
    private boolean camera_back;

    private PackageManager pack_man;
    /**
     * Component of the static NetworkChangeReceiver; onResume enables it and onPause disables it,
     * so network broadcasts reach it while the screen is in the foreground.
     */
    private ComponentName networkChangeReceiver;

    /**
     * Broadcast seconds counted by TimerMethod while not paused; stopStreaming resets it to 0.
     */
    protected int seconds;

    /**
     * Static so the static haveNetworkConnection, which NetworkChangeReceiver also calls, can
     * query networks.
     */
    private static ConnectivityManager cm;
    private TelephonyManager telephonyManager;
    /**
     * Last sticky battery broadcast, captured once in initCamera and read by DrawBattery.
     */
    private Intent batteryStatus;
    private Vibrator vibe;

    /**
     * Top panel that holds a single dialog view; both prepDialogPanel overloads call
     * removeAllViews before adding, so the previous panel content is detached each time.
     */
    private static ViewAnimator vaTopPanel;
    private static FrameLayout vaTopPanelAnch;
    private Animation anim;
    /**
     * Upload progress and end-of-session panels, inflated once on MSG_CAMERA_TESTED and re-added
     * to the top panel whenever a session stops.
     */
    protected View session_upload_wnd;
    protected View session_stop_wnd;
    /**
     * Unsent-sessions panel, inflated in initCamera and shown when the unsent status bar is
     * tapped.
     */
    private View unsent_wnd;

    BrowserMenuListView menuListView;
    private MenuFragment browser_menu_wnd;
    private PrivacyFragment privacy_wnd;

    private RelativeLayout main_wnd;
    private RelativeLayout comments_wnd;
    private RelativeLayout contacts_wnd;
    private LinearLayout share_wnd;
    private LinearLayout startup_wnd;

    /**
     * Status bar strip showing the number of unsent sessions; checkUnsent shows or hides it.
     */
    private RelativeLayout llStatusBarUnsent;
    private LinearLayout llStatusBar;

    private UnsentSessions unsent;

    // LAYOUT ELEMENTS

    private ImageButton btnLogo;
    private ImageButton btnStart;
    private ImageButton btnStop;
    private ImageButton btnPause;
    private ImageButton btnShare;
    private ImageButton btnShareFB;
    private ImageButton btnComments;
    private ImageButton btnMute;
    private ImageButton btnCamRotate;
    private ImageButton btnSettings;
    private ImageButton btnPost;
    private ImageButton btnFlesh;

    /**
     * Values of gui_level. Their order matters: onPause posts the notification only when gui_level
     * is above GUI_INIT, so testing, ready, streaming, upload and error states count as active
     * while GUI_BROWSER and GUI_REGISTER do not. GUI_COMMENTS and GUI_SHARE are stored in
     * gui_level_2, never in gui_level, in the code here.
     */
    static final int GUI_BROWSER = 0;
    static final int GUI_REGISTER = 10;
    static final int GUI_INIT = 100;
    static final int GUI_TESTING_CAMERA = 110;
    static final int GUI_READY = 200;
    static final int GUI_STREAM_INITTING = 300;
    static final int GUI_STREAM = 310;
    static final int GUI_COMMENTS = 500;
    static final int GUI_SHARE = 400;
    static final int GUI_DIALOG_STOPPED = 600;
    static final int GUI_UPLOAD = 700;
    static final int GUI_UPLOAD_BGD = 710;
    static final int GUI_ERROR = 1000;
    private LayoutInflater vi;

    // ALIGN CONSTANTS

    static final int ALIGN_CENTER = 0;
    static final int ALIGN_RIGHT = 1;
    static final int ALIGN_BOTTOM = 2;
    static final int ALIGN_TOP = 3;
    static final int ALIGN_LEFT = 4;

    /**
     * Created on MSG_REC_START; stopStreaming cancels it and sets it to null.
     */
    protected Timer secondsTimer;
    private CheckBox debug;
    /**
     * Static manager for the single notification with id 0, posted from onPause and replaced with
     * upload progress while uploading in the background.
     */
    static NotificationManager notificationManager;
    private Notification noti;
    private PendingIntent pIntent;

    /**
     * Set to true here and not changed within this class.
     */
    protected boolean broadcast_bar_visible = true;

    private Hint hintStart;
    private Hint hintShare;
    /**
     * Value of seconds when the stream became ready; the share hint cycle in TimerMethod is
     * measured from it.
     */
    protected int seconds_ready_offset;

    /**
     * Display size in pixels, captured once in onCreate and used by AdjustPanels and scaleWnd.
     */
    static int displayHeight;
    static int displayWidth;
    protected static float scale_koef;
    private SimpleDateFormat formatter;

    /**
     * Current screen state, one of the GUI_ constants; static, so other classes can read it.
     */
    static int gui_level;
    /**
     * Secondary panel marker: 0 for none, GUI_COMMENTS or GUI_SHARE while those panels are open;
     * onBackPressed closes them before acting on gui_level.
     */
    private int gui_level_2;

    /**
     * Stream link from MSG_STREAM_READY; null until the stream is ready, and null at upload end
     * means no end-of-session text is shown.
     */
    protected String link;
    private PhoneStateListener phoneStateListener;

    /**
     * Filled by getTerminalInfo and again by initCamera, stored in preferences and sent with the
     * communication test.
     */
    public static String model;
    public static String imei;

    /**
     * Profile values copied from preferences by getProfileData; LogOut clears several stored keys
     * and reloads them here.
     */
    static String fbToken;
    public static String authProvider;
    public static String authToken;
    public static String email;
    public static String avatar;
    public static String nick;
    public static String pwd;

    protected static String userFeedUrl;
    public static final String TAG = "CYRODEX_MAIN";
    private SessionManager session;
    private HTTP_Connection mess;
    private Thread thrCommunicationTest;
    private String upload_speed_value;
    /**
     * Limits checked by TimerMethod: at 10 × 60 = 600 broadcast seconds the stream is stopped, and
     * after 59 consecutive paused ticks it is stopped as well.
     */
    protected static final int TIME_LIMIT_MIN = 10;
    protected static final int PAUSE_TIME_LIMIT = 59;
    protected int pause_seconds;

    /**
     * Written by haveNetworkConnection; checkNetwork and the camera-tested branch read it to warn
     * when offline.
     */
    static String net_status; // MOB,WiFi,OFF
    protected MyContacts contacts;
    /**
     * Static reference to the current activity, set in onCreate, so the static network check and
     * receiver can reach its views; each new onCreate overwrites it.
     */
    private static MainActivity ctx;
    /**
     * Status codes carried in msg.obj with MSG_STREAM_STOP and dispatched in messageStopDialog.
     */
    static final int INFO_STATUS_SAVED = 0;
    static final int INFO_STATUS_DELETED = 1;
    static final int INFO_STATUS_LINKED = 2;
    static final int INFO_STREAM_STOP = 3;
    static final int INFO_UPLOAD_STOP = 4;
    static final int INFO_APPEND_DONE = 5;
    static final int INFO_APPEND_BREAK = 6;
    static final int INFO_APPEND_DATA_ERROR = 7;
    /**
     * Request codes for startActivityForResult; BROWSER_LOGOUT_CODE is a result code the browser
     * returns to ask for logout.
     */
    static int REGISTER_CODE = 10;
    static int BROWSER_CODE = 2;
    static final int BROWSER_LOGOUT_CODE = 30;
    static final int PLAYER_CODE = 5;
    /**
     * App-specific external files directory; set only when external storage is mounted in
     * onCreate.
     */
    static String dataRootPath;
    private ERROR error;

    /**
     * msg.what codes for handler; msg.obj carries per-code data, such as the error text for
     * MSG_CAMERA_ERROR, an INFO_ status for MSG_STREAM_STOP, the link for MSG_STREAM_READY or a
     * Drawable for MSG_APPEND_IMG.
     */
    public static final int MSG_CAMERA_ERROR = 319;
    public static final int MSG_DATA_CORRUPTED = 667;
    public static final int MSG_SESSION_ERROR = 666;
    public static final int MSG_REDRAW_CAMERA = 30;
    public static final int MSG_UPLOAD_STOP = 20;
    public static final int MSG_STREAM_STOP = 12;
    public static final int MSG_CATCH_FRAMES = 100;
    public static final int MSG_CONTACTS_READY = 190;
    public static final int MSG_CONTACTS_CLOSE = 200;
    public static final int MSG_CAMERA_READY = 1234;
    public static final int MSG_MAKE_PICTURE = 110;
    public static final int MSG_STREAM_START = 70;
    public static final int MSG_CAMERA_SWITCH = 311;
    public static final int MSG_CAMERA_TESTED = 310;
    public static final int MSG_MENU0 = 80;
    public static final int MSG_ALERT = 90;
    public static final int MSG_MENU_CLOSE = 280;
    public static final int MSG_MENU_READY = 1000;
    public static final int MSG_LAYOUT_READY = 290;
    public static final int MSG_BROWSER_MENU_SHOW = 1010;
    public static final int MSG_BROWSER_MENU_HIDE = 1020;
    public static final int MSG_APPEND_STOP = 40;
    public static final int MSG_REC_START = 60;
    public static final int MSG_APPEND_SESSION = 50;
    public static final int MSG_APPEND_IMG = 55;
    public static final int MSG_SEND_FILE_ERROR = 130;
    public static final int MSG_SEND_INVITATION = 140;
    public static final int MSG_INVITATION_SENT = 250;
    public static final int MSG_INIT_SCREEN = 210;
    public static final int MSG_OUT_FILE_ADD = 150;
    public static final int MSG_IN_FILE_ADD = 160;
    public static final int MSG_STREAM_READY = 170;
    public static final int MSG_STREAM_CLIENTS = 180;
    public static final int MSG_REDRAW_SETTINGS = 240;
    public static final int MSG_CONFIG_ERROR = 220;
    public static final int MSG_FB_UNBOUND = 302;
    public static final int MSG_APP_UPDATE = 530;
    public static final int MSG_FB_BOUND = 270;
    public static final int MSG_FB_NOT_BOUND = 300;

    /**
     * Shared image loader, created in onCreate before the screen is built.
     */
    public static ImageLoader imgLoader;

    /**
     * Message dialog built in the top panel rather than as a system dialog; the setters return
     * this so calls chain as new PopupDialog(title).setMessage(text).show().
     */
    class PopupDialog {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String title;
        String message;
        private LinearLayout btn_wnd = null;

        public PopupDialog(String title) {
            this.title = title;
        }

        /**
         * Inflates the dialog_btns_streaming button row, which show() puts in place of the default
         * buttons of the dialog layout.
         */
        public PopupDialog addButtons(int res) {
            btn_wnd = (LinearLayout) vi.inflate(R.layout.dialog_btns_streaming, null);
            return this;
        }

        public PopupDialog setMessage(String msg) {
            message = msg;
            return this;
        }

        /**
         * prepDialogPanel must run first: it places a fresh dialog layout in the top panel, so the
         * findViewById calls below find that layout's title and message views.
         */
        public void show() {
            prepDialogPanel(R.layout.dialog);
            ((TextView) findViewById(R.id.tvDialogTitle)).setText(title);
            ((TextView) findViewById(R.id.tvDialogMessage)).setText(message);
            if (btn_wnd != null) {
                LinearLayout wnd = (LinearLayout) findViewById(R.id.llDialogButtons);
                wnd.removeAllViews();
                wnd.addView(btn_wnd);
            }
            showDialogPanel();
        }

    };

    /**
     * Posts a "test" message with model, device id and type on a background thread; an "ok" reply
     * stores communicationTested=yes, so onCreate skips the test on later launches. A
     * JSONException is only printed, leaving the flag unset so the next launch tries again.
     */
    private void checkCommunication() {
        thrCommunicationTest = new Thread(new Runnable() {
            @Override
            public void run() {
                mess = new HTTP_Connection(SessionManager.SERV_REGISTER_URI);
                try {
                    if (mess.postMessage("test",
                            new String[] { "model", "deviceId", "type" },
                            new String[] { model, imei, "android" }).equals(
                            "ok")) {
                        MainActivity.ed.putString("communicationTested", "yes")
                                .commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thrCommunicationTest.start();
    }

    /**
     * Builds the contacts list on a background thread; MyContacts receives the handler for its
     * results.
     */
    private void initContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                contacts = new MyContacts(ctx, handler);
                contacts.fillList();
            }
        }).start();
    }

    /**
     * Seeds preference defaults. allowLocation is written as true only when the key is missing, so
     * a user's false is kept. 1000 serves as the "absent" value for the paid keys: a missing
     * paidTime becomes 5 and a missing paidPrice becomes 1. paidActivated is rewritten as false
     * whenever it reads false, which also creates the key.
     */
    private void initPrefSettings() {
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .edit();
        if (!settings.contains("allowLocation")) {
            ed.putBoolean("allowLocation", true).commit();
        }
        if (!settings.getBoolean("paidActivated", false)) {
            ed.putBoolean("paidActivated", false).commit();
        }
        if (settings.getInt("paidTime", 1000) == 1000) {
            ed.putInt("paidTime", 5).commit();
        }
        if (settings.getInt("paidPrice", 1000) == 1000) {
            ed.putInt("paidPrice", 1).commit();
        }
    }

    /**
     * Order matters here: the window feature and fullscreen flags are set before setContentView,
     * ctx is set before anything uses it, and the storage check decides whether the rest of setup
     * runs. With storage missing, error stays NO_SD_CARD, so the screen is never built and
     * onResume does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        error = ERROR.NO_ERROR;
        ctx = this;
        // Every thread without its own handler reports uncaught exceptions to UncaughtExc.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExc(ctx));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayHeight = metrics.heightPixels;
        displayWidth = metrics.widthPixels;
        setContentView(R.layout.main);
        pack_man = getPackageManager();
        networkChangeReceiver = new ComponentName(getApplicationContext(),
                NetworkChangeReceiver.class);
        // Launcher-style intent so the notification reopens this activity; pIntent is reused for
        // the upload progress notifications.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        noti = new NotificationCompat.Builder(this)
                .setContentTitle(
                        getString(R.string.noti__cyrodex_camera_application))
                .setContentText(
                        getString(R.string.noti__press_to_get_back_to_cyrodex_camera))
                .setSmallIcon(R.drawable.volan_small).setContentIntent(pIntent)
                .build();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Formats elapsed time as a duration: with GMT there is no zone offset, so 75 seconds
        // becomes Date(75000) and prints "01:15".
        formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        gui_level = MainActivity.GUI_BROWSER;
        // Without mounted external storage a dialog appears whose dismissal ends the process, and
        // error is set so the screen setup below is skipped.
        if (Environment.getExternalStorageState().equals("mounted")) {
            dataRootPath = getExternalFilesDir(null).getAbsolutePath();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setPositiveButton("Exit", null)
                    .setMessage("Please, install SD card before using Cyrodex!");
            AlertDialog d = b.create();
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            d.show();
            error = ERROR.NO_SD_CARD;
        }
        imgLoader = new ImageLoader(this);
        getTerminalInfo();
        initPrefSettings();
        // Runs the server communication test until one has succeeded.
        if (settings.getString("communicationTested", null) == null) {
            checkCommunication();
        }
        if (error == ERROR.NO_ERROR) {
            // No stored userId means the user must register first; initCamera then runs from
            // onActivityResult when registration returns RESULT_OK.
            if (settings.getString("userId", null) == null) {
                showRegisterPage();
                gui_level = GUI_REGISTER;
            } else {
                initCamera();
            }
        }
    }

    /**
     * Builds the camera screen unless gui_level is already GUI_INIT, so repeated calls during
     * setup do nothing. It loads the profile, gets system services, covers the screen with a
     * startup view, adds a new CameraView, sets up status bar, unsent list, browser menu, privacy
     * view, dialog panels and hints. Setup completes in the handler: MSG_CAMERA_READY starts the
     * H.264 test and MSG_CAMERA_TESTED removes the startup view.
     */
    @SuppressLint("InflateParams")
    private void initCamera() {
        SessionManager.log("- init camera screen: GUI - " + GUI_INIT, "yellow");
        Log.v("MainActiviry", "- init camera screen: GUI - " + GUI_INIT);
        if (gui_level != GUI_INIT) {
            getProfileData();
            gui_level = GUI_INIT;
            dialog_open = false;
            privacy_set = false;
            vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Asks the system to prefer Wi-Fi for network traffic.
            cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver does not register anything; it only returns the last sticky battery
            // intent, so the level is read once here.
            batteryStatus = registerReceiver(null, ifilter);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            try {
                model = Build.MANUFACTURER + " - " + Build.MODEL
                        + " | Android v." + Integer.valueOf(Build.VERSION.SDK)
                        + " | Cyrodex v."
                        + getPackageManager().getPackageInfo(getPackageName(),
                        0).versionName;
            } catch (NumberFormatException | PackageManager.NameNotFoundException e1) {
            }
            main_wnd = (RelativeLayout) findViewById(R.id.mainlayout);
            vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The startup view is added once; its empty click listener consumes taps so the
            // controls under it cannot be used before the camera test ends.
            if (startup_wnd == null) {
                startup_wnd = (LinearLayout) vi.inflate(
                        R.layout.starting_up_progress, null);
                main_wnd.addView(startup_wnd, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                startup_wnd.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
            }
            RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.rlCameraView);
            // A new sign-in after a logout sets the screen up again: its views replace the old ones.
            cameraLayout.removeView(cameraView);
            cameraView = new CameraView(ctx, handler);
            cameraLayout.addView(cameraView);
            // Tapping the camera area closes the browser menu and the privacy scheme once both
            // have been created.
            cameraLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (privacy_wnd != null && browser_menu_wnd != null) {
                        hideBrowserMenu(false);
                        PrivacyFragment.hideScheme();
                        return;
                    }
                }
            });
            vaTopPanel = (ViewAnimator) findViewById(R.id.vaTopPanel);
            vaTopPanelAnch = (FrameLayout) findViewById(R.id.vaTopPanelAnch);
            vaTopPanel.setVisibility(View.GONE);
            llStatusBar = (LinearLayout) findViewById(R.id.llStatusBar);
            llStatusBarUnsent = (RelativeLayout) findViewById(R.id.llStatusBarUnsent);
            DrawBattery();
            haveNetworkConnection(false);
            updateStatusInfo();
            // Inflated without a parent; it is attached to the top panel only when the unsent
            // status bar is tapped.
            unsent_wnd = (RelativeLayout) vi.inflate(R.layout.unsent_list, null);
            unsent = (UnsentSessions) unsent_wnd
                    .findViewById(R.id.lvUnsentList);
            browser_menu_wnd = (MenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.frBrowserMenu);
            browser_menu_wnd.setHandler(handler);
            browser_menu_wnd.loadUser();
            initBrowserMenu();
            ((FrameLayout) findViewById(R.id.flScheme)).removeView(privacy_wnd);
            privacy_wnd = new PrivacyFragment(ctx);
            ((FrameLayout) findViewById(R.id.flScheme)).addView(privacy_wnd);
            privacy_wnd.initPrivacy();
            contacts_wnd = (RelativeLayout) vi
                    .inflate(R.layout.contact_list, null);
            comments_wnd = (RelativeLayout) vi.inflate(R.layout.comment_sender,
                    null);
            AdjustPanels();
            // Old hints are removed before new ones are added so a repeated setup does not stack
            // them.
            FrameLayout hints_wnd = (FrameLayout) findViewById(R.id.flHints);
            hints_wnd.removeView(hintStart);
            hints_wnd.removeView(hintShare);
            hintStart = new Hint(ctx, "START Broadcasting", "#aaff3008");
            hints_wnd.addView(hintStart);
            // Scales the hint to 11% of display height around its right edge; on a 720 px tall
            // display that is (int)(720 × 0.11) = 79 px.
            scaleWnd(hintStart.getWnd(), 0.11f, ALIGN_RIGHT, ALIGN_CENTER);
            hintShare = new Hint(ctx, "INVITE your FRIENDS to WATCH",
                    "#aa538cff");
            hints_wnd.addView(hintShare);
            scaleWnd(hintShare.getWnd(), 0.11f, ALIGN_RIGHT, ALIGN_CENTER);
        }
    }

    /**
     * Copies stored profile values into static fields with defaults: empty strings, "NO NICK" for
     * nick, and null for authToken and userFeedUrl; a null feed URL makes the feed message do
     * nothing.
     */
    void getProfileData() {
        fbToken = settings.getString("fbToken", "");
        email = settings.getString("userId", "");
        avatar = settings.getString("avatar", "");
        nick = settings.getString("nick", "NO NICK");
        pwd = settings.getString("password", "");
        authToken = settings.getString("authToken", null);
        authProvider = settings.getString("authProvider", "");
        userFeedUrl = settings.getString("userFeedUrl", null);
    }

    /**
     * Sets the selected state of an image by id; ImageButtons are ImageViews, so button ids work
     * here too.
     */
    protected void setStatus(int res, boolean b) {
        ((ImageView) findViewById(res)).setSelected(b);
    }

    /**
     * Sizes side panels, top row, top bar and logo from the display size. For 1280×720: side
     * panels 196 px wide, top row 72 px, top bar (int)(1.4 × 720 / 10) = 100 px, logo height
     * (int)(1.65 × 720 / 10) = 118 px and width (int)(118 × 3.58) = 422 px. The layout params are
     * changed in place.
     */
    private void AdjustPanels() {
        ViewGroup.LayoutParams lp;
        lp = ((TableLayout) findViewById(R.id.tblRightPanel)).getLayoutParams();
        lp.width = (int) (displayWidth / LEFT_WIDTH_WEIGHT);
        lp = ((TableLayout) findViewById(R.id.tblLeftPanel)).getLayoutParams();
        lp.width = (int) (displayWidth / LEFT_WIDTH_WEIGHT);
        lp = ((RelativeLayout) findViewById(R.id.browser_rlTop))
                .getLayoutParams();
        lp.height = (int) (displayHeight / TOP_HEIGHT_WEIGHT);
        lp = ((ImageView) findViewById(R.id.imTopBar)).getLayoutParams();
        lp.height = (int) ((1.4 * displayHeight) / TOP_HEIGHT_WEIGHT);
        lp = ((ImageView) findViewById(R.id.btnLogo)).getLayoutParams();
        lp.height = (int) ((1.65 * displayHeight) / TOP_HEIGHT_WEIGHT);
        lp.width = (int) (lp.height * 3.58);
    }

    /**
     * Returns false without changes when the network status icon is absent, which is the case
     * before the camera screen exists. Otherwise sets net_status with mobile taking priority over
     * Wi-Fi when both are connected, and marks the icon: not selected for mobile, selected for
     * Wi-Fi, enabled only when offline. A true argument adds a toast, as the receiver requests.
     */
    private static boolean haveNetworkConnection(boolean b) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ImageView iv = (ImageView) ctx.findViewById(R.id.imStatusNet);
        if (iv != null) {
            iv.setEnabled(false);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (ni.isConnected()) {
                        haveConnectedWifi = true;
                    }
                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (ni.isConnected()) {
                        haveConnectedMobile = true;
                    }
                }
            }
            net_status = "OFF";
            if (haveConnectedMobile) {
                net_status = "MOB";
                ((ImageView) ctx.findViewById(R.id.imStatusNet))
                        .setSelected(false);
            } else if (haveConnectedWifi) {
                net_status = "WiFi";
                ((ImageView) ctx.findViewById(R.id.imStatusNet))
                        .setSelected(true);
            } else {
                ((ImageView) ctx.findViewById(R.id.imStatusNet))
                        .setEnabled(true);
            }
            if (b) {
                Toast.makeText(ctx, "network status changed", Toast.LENGTH_LONG)
                        .show();
            }
            SessionManager.log("- net status changed: " + net_status, "yellow");
            return true;
        }
        return false;
    }

    /**
     * Acts only while the logo button is selected, unless force_action is true.
     */
    private void hideBrowserMenu(boolean force_action) {
        if (force_action || btnLogo.isSelected()) {
            browser_menu_wnd.hide();
            btnLogo.setSelected(false);

        }
    }

    /**
     * The menu opens only in GUI_READY; elsewhere a toast explains why. The list is reset to
     * no-choice mode and reloaded before it is shown.
     */
    private void showBrowserMenu() {
        if (gui_level != GUI_READY) {
            Toast.makeText(ctx, "Browser not available in this mode!",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (menuListView != null) {
                menuListView
                        .setChoiceMode(BrowserMenuListView.CHOICE_MODE_NONE);
                browser_menu_wnd.loadList(menuListView);
            }
            btnLogo.setSelected(true);
            browser_menu_wnd.show();
        }
    }

    /**
     * Scales the battery image horizontally from its left edge by the level as a fraction of 100,
     * so a level of 45 draws it at 0.45 width.
     */
    private void DrawBattery() {
        int level = batteryStatus.getIntExtra("level", -1);
        ImageView battLevel = (ImageView) findViewById(R.id.battLevel);
        ViewHelper.setPivotX(battLevel, 0);
        ViewHelper.setScaleX(battLevel, level / (float) 100);
    }

    /**
     * Called in onCreate before initPrefSettings; it stores device id and model in preferences. If
     * the SDK number or package lookup fails, model keeps its previous value, which is null on the
     * first run.
     */
    private void getTerminalInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        try {
            model = Build.MANUFACTURER + " - " + Build.MODEL + " | Android v."
                    + Integer.valueOf(Build.VERSION.SDK) + " | Cyrodex v."
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NumberFormatException | PackageManager.NameNotFoundException e1) {
        }
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .edit();
        ed.putString("imei", imei).putString("model", model).commit();
    }

    /**
     * Resets streamCounter to 0, so after the next camera test the browser menu opens by itself.
     * It starts an auth session, then the registration activity, whose result is handled in
     * onActivityResult.
     */
    void showRegisterPage() {
        ed.putInt("streamCounter", 0).commit();
        session = new SessionManager(SessionManager.STATE_AUTH, handler,
                ctx, null);
        session.start();
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(intent, REGISTER_CODE);
    }

    /**
     * Moves to GUI_STREAM_INITTING, clears link and hides panels and menus, disables settings and
     * camera rotation, swaps the start row for the pause row and starts a stream session with the
     * current privacy and mute. Later steps come through the handler: MSG_REC_START starts the
     * timer and MSG_STREAM_READY stores the link and sets GUI_STREAM.
     */
    private void startStreaming() {
        gui_level = GUI_STREAM_INITTING;
        link = null;
        llStatusBarUnsent.setVisibility(View.GONE);
        hideDialogPanel();
        PrivacyFragment.hideScheme();
        privacy_wnd.setActive(false);
        hideBrowserMenu(false);
        btnSettings.setEnabled(false);
        btnSettings.setSelected(false);
        btnCamRotate.setEnabled(false);
        findViewById(R.id.trStart).setVisibility(View.GONE);
        findViewById(R.id.trPause).setVisibility(View.VISIBLE);
        session = new SessionManager(SessionManager.STATE_STREAM, handler, ctx,
                PrivacyFragment.getPrivacy());
        session.setAudioMute(audio_mute);
        session.start();
        hintStart.setVisibility(View.GONE);
    }

    /**
     * The pause button's selected state is the source of truth; resuming resets pause_seconds, so
     * the pause limit applies to each pause separately.
     */
    private void togglePause() {
        boolean b = !btnPause.isSelected();
        btnPause.setSelected(b);
        session.pause(b);
        paused = b;
        if (!paused) {
            pause_seconds = 0;
        }
    }

    /**
     * Counts a finished stream in streamCounter, which keeps the browser menu from opening by
     * itself after later camera tests. A close() result of 0 sets GUI_ERROR, after which the back
     * key finishes the activity. The timer is cancelled and counters reset so a new stream starts
     * at 00:00.
     */
    private void stopStreaming() {
        SessionManager.log("MAIN_ACTIVITY stopStreaming()", "red");
        int n = settings.getInt("streamCounter", 32);
        n++;
        ed.putInt("streamCounter", n).commit();
        if (session.close() == 0) {
            gui_level = GUI_ERROR;
        }
        if (secondsTimer != null) {
            secondsTimer.cancel();
            secondsTimer = null;
        }
        pause_seconds = 0;
        seconds = 0;
        ((LinearLayout) findViewById(R.id.llStatusBar))
                .setVisibility(View.INVISIBLE);
    }

    /**
     * Item clicks open the item's URL in the browser, except for items whose getItem value is 1
     * and clicks while the list is closing.
     */
    void initBrowserMenu() {
        menuListView = (BrowserMenuListView) findViewById(R.id.browserMenuList);
        menuListView.setHandler(handler);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (menuListView.getItem(pos) != 1 && !menuListView.state_closing) {
                    vibe.vibrate(50);
                    BrowserMenuEntryItem item = (BrowserMenuEntryItem) menuListView.items.get(pos);
                    openBrowser(item.url, item.title);
                }
            }
        });
    }

    /**
     * Created on the main thread with the activity, so background threads post here to update
     * views; msg.what selects the action.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Camera test passed: the screen enters the ready state, the reusable session
                // panels are inflated, and the browser menu opens by itself when no stream has
                // been finished since registration. Removing the startup view and the shadow
                // unlocks the controls; an offline status adds a warning dialog.
                case MSG_CAMERA_TESTED:
                    SessionManager.log("Handler: MSG_CAMERA_TEST -- tested...",
                            "yellow");
                    setCameraInitState();
                    session_upload_wnd = vi.inflate(R.layout.uploading_progress,
                            null);
                    session_stop_wnd = vi.inflate(R.layout.session_stop, null);
                    checkFleshState();
                    int n = settings.getInt("streamCounter", 0);
                    if (n == 0) {
                        showBrowserMenu();
                    }
                    main_wnd.removeView(startup_wnd);
                    blockScreen(false);
                    if (net_status.equals("OFF")) {
                        new PopupDialog("WARNING!").setMessage(
                                getString(R.string.no_network_available))
                                .show();
                    }
                    break;
                // main_wnd is null when the error arrives before initCamera has looked it up, so
                // the startup view is removed only when it exists.
                case MSG_CAMERA_ERROR:
                    if (main_wnd != null) {
                        main_wnd.removeView(startup_wnd);
                    }
                    new PopupDialog("OPEN CAMERA ERROR!").setMessage(
                            msg.obj + "").show();
                    break;
                case MSG_SESSION_ERROR:
                    new PopupDialog("SESSION ERROR!").setMessage(msg.obj + "")
                            .show();
                    break;
                case MSG_DATA_CORRUPTED:
                    Toast.makeText(ctx, "Session data is corrupted..!",
                            Toast.LENGTH_LONG).show();
                    break;
                case MSG_FB_BOUND:
                    Toast.makeText(ctx, R.string.you_re_bound_with_facebook,
                            Toast.LENGTH_LONG).show();
                    setSettingsInfo();
                    break;
                // Clears the stored profile and returns to registration.
                case MSG_LOGOUT:
                    LogOut();
                    showRegisterPage();
                    break;
                // Ignored while the menu list is closing or when no feed URL is stored.
                case MSG_GO_USER_FEED:
                    vibe.vibrate(50);
                    if (!menuListView.state_closing) {
                        if (userFeedUrl != null) {
                            openBrowser(userFeedUrl, "Library");
                        }
                    }
                    break;
                case MSG_STREAM_START:
                    setStatus(R.id.imStatusState, true);
                    break;
                case MSG_REDRAW_SETTINGS:
                    SessionManager.log("Handler: MSG_REDRAW_SETTINGS", "yellow");
                    break;
                // Refreshes the settings text, such as the bitrate, only while the settings panel
                // is open.
                case MSG_CAMERA_SWITCH:
                    if (btnSettings != null) {
                        if (btnSettings.isSelected()) {
                            setSettingsInfo();
                        }
                    }
                    break;
                // Sent by the unbind thread in bindFB after the server replies "ok"; clearing the
                // stored keys makes the next bindFB call offer binding again.
                case MSG_FB_UNBOUND:
                    Toast.makeText(ctx, R.string.facebook_unbound,
                            Toast.LENGTH_LONG).show();
                    ed.putString("fbUser", null).commit();
                    ed.putString("fbToken", null).commit();
                    setSettingsInfo();
                    break;
                // Testing runs only from GUI_INIT. The H.264 test runs off the UI thread, and its
                // result comes back as MSG_CAMERA_TESTED.
                case MSG_CAMERA_READY:
                    SessionManager.log("Handler: MSG_CAMERA_READY", "yellow");
                    if (gui_level == GUI_INIT) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                gui_level = GUI_TESTING_CAMERA;
                                cameraView.testH264();
                            }
                        }).start();
                        SessionManager
                                .log("Handler: MSG_CAMERA_READY -- start testing...",
                                        "yellow");
                    }
                    break;
                case MSG_BROWSER_MENU_SHOW:
                    showBrowserMenu();
                    break;
                case MSG_MENU_CLOSE:
                    hideBrowserMenu(false);
                    break;
                // msg.obj is one of the INFO_ status codes.
                case MSG_STREAM_STOP:
                    SessionManager.log("Handler: MSG_STREAM_STOP", "yellow");
                    messageStopDialog((Integer) msg.obj);
                    break;
                // Recording started: the timer fires at once and then every 1000 ms on its own
                // thread, and TimerMethod moves each tick to the UI thread.
                case MSG_REC_START:
                    llStatusBar.setVisibility(View.VISIBLE);
                    btnStop.setEnabled(true);
                    btnPause.setEnabled(true);
                    secondsTimer = new Timer();
                    secondsTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimerMethod();
                        }
                    }, 0, 1000);
                    break;
                // Upload percentage from the file counters, e.g. 3 sent of 12 gives 3 × 100 / 12 =
                // 25%.
                case MSG_APPEND_SESSION:
                    int val = SessionManager.outFileNum * 100
                            / SessionManager.inFileNum;
                    setUploadValueText(val + "" + "%");
                    break;
                case MSG_APPEND_IMG:
                    ((ImageView) findViewById(R.id.ivUploadSessImage))
                            .setImageDrawable((Drawable) msg.obj);
                    break;
                // Storing the current seconds here starts the share hint cycle from the moment the
                // stream is ready, and the share and comment buttons unlock.
                case MSG_STREAM_READY:
                    seconds_ready_offset = seconds;
                    link = (String) msg.obj;
                    btnShare.setEnabled(true);
                    btnComments.setEnabled(true);
                    gui_level = GUI_STREAM;
                    break;
                // Status 0 only refreshes the status bar. Otherwise the upload percentage is
                // shown, and in GUI_UPLOAD_BGD the notification is replaced: "uploading: N%" until
                // 100%, then the text asking the user to return.
                case MSG_OUT_FILE_ADD:
                    int status = (Integer) msg.obj;
                    if (status == 0) {
                        updateStatusInfo();
                        break;
                    }
                    int upload = SessionManager.outFileNum * 100
                            / SessionManager.inFileNum;
                    setUploadValueText(upload + "%");
                    String s = upload == 100 ? getString(R.string.noti__press_to_get_back_to_cyrodex_camera)
                            : ("uploading: " + upload + "%");
                    if (gui_level == GUI_UPLOAD_BGD) {
                        notificationManager.cancelAll();
                        noti = new NotificationCompat.Builder(ctx)
                                .setContentTitle(
                                        getString(R.string.noti__cyrodex_camera_application))
                                .setContentText(s)
                                .setSmallIcon(R.drawable.volan_small)
                                .setContentIntent(pIntent).build();
                        notificationManager.notify(0, noti);
                    }
                    break;
                case MSG_IN_FILE_ADD:
                    updateStatusInfo();
                    break;
                case FB.MSG_GOT_USER_ID:
                    ((TextView) findViewById(R.id.tvFaceBookInfo)).setText("<"
                            + msg.obj + ">");
                    break;
            }
        }

        // Handles the INFO_ status of MSG_STREAM_STOP. Saved, deleted and append results return to
        // the ready state; append results also close the panel and recount unsent sessions.
        // INFO_STREAM_STOP opens the upload progress panel, and INFO_UPLOAD_STOP opens the
        // end-of-session panel.
        private void messageStopDialog(Integer status) {
            switch (status) {
                case INFO_STATUS_SAVED:
                    setCameraInitState();
                    break;
                case INFO_STATUS_DELETED:
                    setCameraInitState();
                    break;
                case INFO_APPEND_BREAK: {
                    hideDialogPanel();
                    setCameraInitState();
                    checkUnsent();
                }
                    break;
                case INFO_APPEND_DONE: {
                    hideDialogPanel();
                    setCameraInitState();
                    checkUnsent();
                }
                    break;
                case INFO_STREAM_STOP:
                    gui_level = GUI_UPLOAD;
                    prepDialogPanel(session_upload_wnd);
                    // Counts exclude one file from each side: 3 sent of 5 gives (2 × 100) / 4 =
                    // 50%, and with at most one input file the text is 0%.
                    String s = SessionManager.inFileNum > 1 ? ((((SessionManager.outFileNum - 1) * 100) / (SessionManager.inFileNum - 1)) + "%")
                            : ("0%");
                    setUploadValueText(s);
                    showDialogPanel(true);
                    break;
                case INFO_UPLOAD_STOP:
                    gui_level = GUI_UPLOAD;
                    // Without a link the stream never became ready, so there is nothing to report
                    // and the screen returns to ready.
                    if (link == null) {
                        setCameraInitState();
                        hideDialogPanel();
                        break;
                    }
                    // The end-of-session text depends on the privacy chosen in PrivacyFragment:
                    // PRIVATE, FRIENDS, PUBLIC or PAID, each an HTML string resource.
                    String privacy = PrivacyFragment.getPrivacy();
                    CharSequence info = null;
                    if (privacy.equals("PRIVATE")) {
                        info = Html
                                .fromHtml(getResources()
                                        .getText(R.string.end_of_session_private_)
                                        .toString());
                    } else if (privacy.equals("FRIENDS")) {
                        info = Html
                                .fromHtml(getResources()
                                        .getText(R.string.end_of_session_friends_)
                                        .toString());
                    } else if (privacy.equals("PUBLIC")) {
                        info = Html
                                .fromHtml(getResources()
                                        .getText(R.string.end_of_session_public_)
                                        .toString());
                    } else if (privacy.equals("PAID")) {
                        info = Html.fromHtml(getResources().getText(
                                R.string.end_of_session_paid_).toString());
                    }
                    prepDialogPanel(session_stop_wnd);
                    ((TextView) findViewById(R.id.tvSessStopInfo)).setText(Html
                            .fromHtml(info.toString()));
                    showDialogPanel(true);
                    break;
            }
        }
    };

    /**
     * Button references are looked up again each time the ready state is set; rotation is enabled
     * only when the camera view reports more than one camera.
     */
    private void initButtons() {
        btnLogo = (ImageButton) findViewById(R.id.btnLogo);
        btnStart = (ImageButton) findViewById(R.id.btnStart);
        btnStop = (ImageButton) findViewById(R.id.btnStop);
        btnPause = (ImageButton) findViewById(R.id.btnPause);
        btnShare = (ImageButton) findViewById(R.id.btnShare);
        btnShareFB = (ImageButton) findViewById(R.id.btnShare);
        btnComments = (ImageButton) findViewById(R.id.btnComments);
        btnMute = (ImageButton) findViewById(R.id.btnMute);
        btnCamRotate = (ImageButton) findViewById(R.id.btnCamRotate);
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        btnSettings.setSelected(false);
        btnCamRotate.setEnabled(cameraView.getCameraNum() > 1);
        btnFlesh = (ImageButton) findViewById(R.id.btnFlesh);
    }

    /**
     * Clears the state icons and their texts and hides both status strips.
     */
    private void initStatusBar() {
        ((ImageView) findViewById(R.id.imStatusState)).setSelected(false);
        ((ImageView) findViewById(R.id.imStatusUpload)).setSelected(false);
        ((ImageView) findViewById(R.id.imStatusWatch)).setSelected(false);
        ((TextView) findViewById(R.id.tvStatusSec)).setText("");
        ((TextView) findViewById(R.id.tvStatusUpload)).setText("");
        ((TextView) findViewById(R.id.tvStatusWatch)).setText("");
        llStatusBar.setVisibility(View.GONE);
        llStatusBarUnsent.setVisibility(View.GONE);
    }

    /**
     * Returns the screen to GUI_READY after the camera test or a finished session: buttons, hints
     * and status bar are reset, mute is cleared on the session and in the field, the unsent count
     * is refreshed and the privacy view becomes active again. initButtons runs first because the
     * following lines use the button fields.
     */
    private void setCameraInitState() {
        gui_level = MainActivity.GUI_READY;
        gui_level_2 = 0;
        paused = false;
        initButtons();
        initStatusBar();
        hintStart.Align(btnStart);
        hintShare.Align(btnShareFB);
        hintShare.setVisibility(View.INVISIBLE);
        hintStart.setVisibility(View.VISIBLE);
        btnSettings.setEnabled(true);
        btnStop.setEnabled(false);
        btnShareFB.setEnabled(false);
        btnComments.setEnabled(false);
        btnPause.setEnabled(false);
        btnPause.setSelected(false);
        btnMute.setSelected(false);
        setStatus(R.id.imStatusState, false);
        setStatus(R.id.btnShare, false);
        setStatus(R.id.btnComments, false);
        if (session != null) {
            session.setAudioMute(false);
        }
        audio_mute = false;
        findViewById(R.id.trStart).setVisibility(View.VISIBLE);
        findViewById(R.id.trPause).setVisibility(View.GONE);
        findViewById(R.id.llStatusBar).setVisibility(View.INVISIBLE);
        checkUnsent();
        privacy_wnd.setActive(true);
    }

    /**
     * The upload value view exists only while the upload panel is attached, so the text is set
     * only when it is found.
     */
    private void setUploadValueText(String string) {
        TextView wnd = (TextView) findViewById(R.id.tvUploadVal);
        if (wnd != null) {
            wnd.setText(string);
        }
    }

    /**
     * Does nothing until the camera is open. The flash button is enabled only when the camera
     * reports a flash mode, and the torch is shown as off.
     */
    private void checkFleshState() {
        if (CameraView.camera != null) {
            Camera.Parameters p = CameraView.camera.getParameters();
            String mode = p.getFlashMode();
            btnFlesh.setEnabled(mode != null);
            btnFlesh.setSelected(false);
            flesh_on = false;
        }
    }

    /**
     * Reports the share to the server on a background thread, with a key that is the MD5 of
     * "android" followed by the same elapsed-time stamp sent as actionTime, then opens a chooser
     * with the invitation text and stream link.
     */
    void ShareLink() {
        Intent i = new Intent(Intent.ACTION_SEND);
        final long ts = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new HTTP_Connection("http://api.videohost.example/app/")
                            .postMessage(
                                    "video",
                                    new String[] { "key", "actionTime",
                                            "sessionId", "shared", "type" },
                                    new String[] {
                                            Utils.md5(("android" + ts)),
                                            ts + "", SessionManager.sess_id_md5,
                                            "shared", "android" });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cyrodex_invitaion));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.see_my_video_on_) + " "
                + "http://videohost.example/v/" + link);
        startActivityForResult(
                Intent.createChooser(
                        i,
                        getString(R.string.invite_to_watch_my_cyrodex)), 999);
    }

    /**
     * The comments button's selected state decides open or close; opening puts the comment
     * composer in the top panel and deselects the share button.
     */
    private void toggleComments() {
        boolean b = btnComments.isSelected();
        b = !b;
        if (b) {
            prepDialogPanel(comments_wnd);
            showDialogPanel();
            setStatus(R.id.btnShare, false);
        } else {
            hideDialogPanel();
        }
        // Closing sets 0, the "no secondary panel" value of gui_level_2.
        gui_level_2 = b ? GUI_COMMENTS : 0;
        setStatus(R.id.btnComments, b);
    }

    /**
     * Opening closes the comments state and the top panel before showing the share panel; closing
     * hides the share panel through hideContacts.
     */
    private void toggleShare() {
        boolean b = btnShare.isSelected();
        b = !b;
        if (b) {
            setStatus(R.id.btnComments, false);
            hideDialogPanel();
            share_wnd.setVisibility(View.VISIBLE);
        } else {
            hideContacts();
        }
        gui_level_2 = b ? GUI_SHARE : 0;
        setStatus(R.id.btnShare, b);
    }

    /**
     * The new camera mode follows the camera's current mode, not flesh_on: torch becomes off and
     * anything else becomes torch. A camera with no flash mode disables the button.
     */
    private void toggleFlesh() {
        Camera.Parameters p = CameraView.camera.getParameters();
        String mode = p.getFlashMode();
        if (mode == null) {
            flesh_on = false;
            btnFlesh.setEnabled(false);
        } else {
            flesh_on = !flesh_on;
            btnFlesh.setSelected(flesh_on);
            if (mode.equals("torch")) {
                p.setFlashMode("off");
            } else {
                p.setFlashMode("torch");
            }
            CameraView.camera.setParameters(p);
        }
    }

    /**
     * The settings layout is re-inflated and filled each time, and then the button's previous
     * selected state decides whether the panel opens or closes.
     */
    private void toggleSettings() {
        prepDialogPanel(R.layout.settings);
        setSettingsInfo();
        boolean b = btnSettings.isSelected();
        if (!b) {
            showDialogPanel();
        } else {
            hideDialogPanel();
        }
        btnSettings.setSelected(!b);
    }

    /**
     * Stores the choice and applies it to the current session, if one exists.
     */
    private void setAudioMute(boolean audio_mute) {
        this.audio_mute = audio_mute;
        if (session != null) {
            session.setAudioMute(audio_mute);
        }
    }

    /**
     * Needs more than one camera. Setting GUI_INIT and blocking the screen lets a later
     * MSG_CAMERA_READY start a new camera test, and its MSG_CAMERA_TESTED lifts the block;
     * camera_back flips only when the switch succeeds.
     */
    private void cameraRotate() {
        checkFleshState();
        if (cameraView.getCameraNum() > 1) {
            gui_level = GUI_INIT;
            blockScreen(true);
            if (cameraView.switchCameraView()) {
                camera_back = !camera_back;
                btnCamRotate.setSelected(camera_back);
            }
        }
    }

    /**
     * Warns when under 100 MiB is free on external storage, e.g. 20000 free 4096-byte blocks is
     * 81920000 bytes, 78 MiB. Upload progress is shown only with more than 2 input files: 4 sent
     * of 7 gives (3 × 100) / 5 = 60%, capped at 100%; otherwise "---".
     */
    void updateStatusInfo() {
        StatFs stat = new StatFs(Environment
                .getExternalStorageDirectory().getPath());
        if (((long) stat.getBlockSize() * stat.getAvailableBlocks()) / 1048576 < 100) {
            Toast.makeText(MainActivity.this, R.string.not_enough_free_space__mess, Toast.LENGTH_LONG).show();
        }
        upload_speed_value = "---";
        if (SessionManager.inFileNum > 2) {
            int val = ((SessionManager.outFileNum - 1) * 100)
                    / ((SessionManager.inFileNum - 1) - 1);
            if (val > 100) {
                val = 100;
            }
            upload_speed_value = val + "%";
        }
        ((TextView) findViewById(R.id.tvStatusUpload)).setText(upload_speed_value);
    }

    /**
     * Called from the timer thread, so all work is posted to the UI thread. While paused it counts
     * pause seconds and stops the stream at the pause limit; otherwise it counts broadcast
     * seconds, drives the share hint, warns at 9 minutes, stops at the time limit and updates the
     * mm:ss label.
     */
    private void TimerMethod() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (paused) {
                    pause_seconds += 1;
                    if (pause_seconds == PAUSE_TIME_LIMIT) {
                        SessionManager.log("PAUSE TIMEOUTED - stopping stream...", "red");
                        Toast.makeText(ctx,
                                R.string.pause_time_limit_reached,
                                Toast.LENGTH_LONG).show();

                        // The session is marked as timed out before stopStreaming closes it.
                        session.setState(SessionManager.STATE_TIMEOUT);
                        stopStreaming();
                    }
                } else {
                    seconds += 1;
                    int interval = 30;
                    // With a link, the share hint shows at 1 second past each 30-second mark from
                    // seconds_ready_offset and hides at 4, e.g. offset 12 shows it at 13 and 43
                    // and hides it at 16 and 46.
                    if ((seconds - seconds_ready_offset) % interval == 1
                            && link != null) {
                        hintShare.setVisibility(View.VISIBLE);
                    }
                    if ((seconds - seconds_ready_offset) % interval == 4) {
                        hintShare.setVisibility(View.GONE);
                    }
                    // At 540 seconds a toast warns that the stream stops in one minute, at the
                    // 600-second limit below.
                    if (seconds == 9 * 60) {
                        Toast.makeText(ctx,
                                R.string.limitation_mess_1_min,
                                Toast.LENGTH_LONG).show();
                    }
                    if (seconds == TIME_LIMIT_MIN * 60) {
                        SessionManager.log(
                                "STREAM TIMEOUTED - stopping stream...", "red");
                        session.setState(SessionManager.STATE_TIMEOUT);
                        stopStreaming();
                        new PopupDialog(
                                getString(R.string.reportage_stopped))
                                .setMessage(
                                        getString(R.string.limitation_mess_15_min))
                                .show();
                    }
                    String timeString = formatter.format(new Date(seconds
                            * 1000));
                    ((TextView) findViewById(R.id.tvStatusSec))
                            .setText(timeString);
                }
            }
        });
    }

    /**
     * Clears the stored login and Facebook keys, then reloads the static profile fields so they
     * take the defaults; avatar, nick and password keys are left in preferences.
     */
    void LogOut() {
        ed.putString("userId", null).commit();
        ed.putString("authToken", null).commit();
        ed.putString("fbUser", null).commit();
        ed.putString("fbToken", null).commit();
        ed.putString("authProvider", null).commit();
        ed.putString("userFeedUrl", null).commit();
        getProfileData();
    }

    /**
     * A stored fbUser decides whether the dialog offers binding or unbinding; both actions first
     * require net_status not to be OFF. Binding leaves gui_level at GUI_INIT after the bind call.
     * Unbinding posts authToken and email to the server on a background thread, and an "ok" reply
     * sends MSG_FB_UNBOUND to clear the stored keys.
     */
    private void bindFB() {
        if (settings.getString("fbUser", null) == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.bind_your_facebook_account_)
                    .setCancelable(true)
                    .setPositiveButton(R.string.bind,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (checkNetwork()) {
                                        gui_level = GUI_DIALOG_STOPPED;
                                        fb = new FB(ctx, handler);
                                        fb.bind();
                                        gui_level = GUI_INIT;
                                    }
                                }

                            }
                    )
                    .setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.unbind_your_facebook_account_)
                    .setCancelable(true)
                    .setPositiveButton(R.string.unbind,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (checkNetwork()) {
                                session = new SessionManager(SessionManager.STATE_AUTH, handler, ctx, null);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mess = new HTTP_Connection(SessionManager.SERV_REGISTER_URI);
                                        try {
                                            if (mess.postMessage("unbindFacebook",
                                                    new String[] { "authToken", "email" },
                                                    new String[] { authToken, email }).equals("ok")) {
                                                handler.obtainMessage(MSG_FB_UNBOUND).sendToTarget();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Relies on net_status from the last network check; when it is OFF a toast explains the
     * refusal.
     */
    private boolean checkNetwork() {
        boolean b = true;
        if (net_status.equals("OFF")) {
            Toast.makeText(ctx, R.string.no_network_connection, Toast.LENGTH_LONG).show();
            b = false;
        }
        return b;
    }

    /**
     * Confirmation dialog; confirming clears the profile and returns to registration.
     */
    void logoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.log_out_dialog_mess)).setCancelable(true)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LogOut();
                        showRegisterPage();
                    }
                }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Fills the settings panel, so it must run while the settings layout is in the top panel. With
     * paid mode on and time 5, price 1, the text is the preview time label, "5 s. |", the price
     * label and "1€". A bitrate of 800000 shows as 800 kbps. The checkbox listener is set before
     * setChecked, so loading the stored value also writes it back.
     */
    private void setSettingsInfo() {
        int time = settings.getInt("paidTime", 0);
        int price = settings.getInt("paidPrice", 0);
        boolean active = settings.getBoolean("paidActivated", false);
        String fb;
        if (settings.getString("fbUser", null) == null) {
            fb = getString(R.string.not_linked_);
        } else {
            fb = (getString(R.string.linked) + " <" + settings.getString("fbUser", null)
                    + ">");
        }
        ((TextView) findViewById(R.id.tvFaceBookInfo)).setText(fb);
        String info;
        if (active) {
            info = (getString(R.string.preview_time)
                    + " " + time + " s. | "
                    + getString(R.string.preview_price)
                    + " " + price + "\u20ac");
        } else {
            info = getString(R.string.disabled);
        }
        ((TextView) findViewById(R.id.tvClickLogout)).setText(R.string.logout);
        ((TextView) findViewById(R.id.tvClickLogoutInfo)).setText(getString(R.string.logged_in) + " <"
                + settings.getString("userId", null) + ">");

        ((TextView) findViewById(R.id.tvPaidSettingsInfo)).setText(info);
        ((TextView) findViewById(R.id.tvAdvancedSettingsInfo)).setText(getString(R.string.video_bit_rate_)
                + " " + (CameraView.getCurrBitrate() / 1000) + " kbps");

        try {
            ((TextView) findViewById(R.id.tvClickAboutInfo))
                    .setText(pack_man.getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(pack_man)
                            + "-"
                            + pack_man.getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((CheckBox) findViewById(R.id.cbLocation))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ed.putBoolean("allowLocation", isChecked).commit();
                    }
                });
        ((CheckBox) findViewById(R.id.cbLocation)).setChecked(settings
                .getBoolean("allowLocation", true));
    }

    /**
     * After the user confirms, the settings text is refreshed and the paid privacy option is
     * enabled.
     */
    private void showPaidSettings() {
        SpinnerDialog mSpinnerDialog = new SpinnerDialog(ctx, new SpinnerDialog.DialogListener() {
            public void cancelled() {
            }

            @Override
            public void ready(int n) {
                setSettingsInfo();
                privacy_wnd.setPaidEnabled();
            }
        });
        mSpinnerDialog.setTitle(R.string.paid_settings);
        mSpinnerDialog.show();
    }

    /**
     * After the user confirms, the settings text is refreshed to show the new bitrate.
     */
    private void showBitrateSettings() {
        VideoQualityDialog mSpinnerDialog = new VideoQualityDialog(ctx, new tv.cyrodex.VideoQualityDialog.DialogListener() {
            public void cancelled() {
            }

            @Override
            public void ready(int n) {
                setSettingsInfo();
            }
        }
                );
        mSpinnerDialog.setTitle(R.string.video_bit_rate_);
        mSpinnerDialog.show();
    }

    /**
     * Inflates a fresh view each time, so any state in the previous panel view is discarded.
     */
    private void prepDialogPanel(int res_id) {
        vaTopPanel.removeAllViews();
        View vw = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res_id, null);
        vaTopPanel.addView(vw);
    }

    /**
     * Reuses a retained panel view, keeping its state between openings; removeAllViews detaches
     * the previous panel view first.
     */
    private void prepDialogPanel(View v) {
        vaTopPanel.removeAllViews();
        vaTopPanel.addView(v);
        if (v != session_upload_wnd && v != session_stop_wnd && v != contacts_wnd) {
        }
    }

    /**
     * Waits for the first layout pass so the measured size is known, then removes itself so the
     * scaling happens once. The view is scaled uniformly so its height becomes k times the display
     * height: k 0.11 on 720 px gives 79 px, and a measured height of 50 gives scale 1.58. With
     * ALIGN_RIGHT the pivot is the right edge, so the view grows to the left.
     */
    static void scaleWnd(final View wnd, final float k, final int align_x, final int align_y) {
        wnd.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        SessionManager.log("SCALE:: " + wnd.toString(), "yellow");
                        int width;
                        int height;
                        // API 16 renamed the listener removal method; older versions need the old
                        // name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            wnd.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            wnd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        width = wnd.getMeasuredWidth();
                        height = wnd .getMeasuredHeight();
                        int new_h = (int) (displayHeight * k);
                        float scale_koef = (float) new_h / height;
                        float x = 0, y = 0;
                        switch (align_x) {
                            case ALIGN_CENTER:
                                x = width / 2;
                                break;
                            case ALIGN_LEFT:
                                x = 0;
                                break;
                            case ALIGN_RIGHT:
                                x = width;
                                break;
                        }
                        switch (align_y) {
                            case ALIGN_CENTER:
                                y = height / 2;
                                break;
                            case ALIGN_TOP:
                                y = 0;
                                break;
                            case ALIGN_BOTTOM:
                                y = height;
                                break;
                        }
                        ViewHelper.setPivotX(wnd, x);
                        ViewHelper.setPivotY(wnd, y);
                        ViewHelper.setScaleX(wnd, scale_koef);
                        ViewHelper.setScaleY(wnd, scale_koef);
                    }
                }
                );
    }

    /**
     * True also shows the shadow panel, which blocks touches on the controls beneath the dialog.
     */
    private void showDialogPanel(boolean b) {
        blockScreen(b);
        showDialogPanel();
    }

    /**
     * Hides the start hint and the privacy view while a dialog is open, and closes the privacy
     * scheme in the ready state, then slides the top panel open.
     */
    private void showDialogPanel() {
        hintStart.setVisibility(View.INVISIBLE);
        dialog_open = true;
        privacy_wnd.setVisibility(View.GONE);
        if (gui_level == GUI_READY) {
            PrivacyFragment.hideScheme();
        }
        vaTopPanel.setVisibility(View.VISIBLE);
        vaTopPanel.startAnimation(AnimationUtils.loadAnimation(ctx,
                R.anim.anim_top_open));
    }

    /**
     * In the ready state the start hint returns even when no dialog is open. The panel is set to
     * GONE only when the close animation ends, so the animation plays on a visible panel.
     */
    private void hideDialogPanel() {
        if (gui_level == GUI_READY) {
            hintStart.setVisibility(View.VISIBLE);
        }
        if (dialog_open) {
            dialog_open = false;
            blockScreen(false);
            btnSettings.setSelected(false);
            if (vaTopPanel.getVisibility() != View.GONE) {
                privacy_wnd.setVisibility(View.VISIBLE);
                anim = AnimationUtils.loadAnimation(ctx,
                        R.anim.anim_top_close);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        vaTopPanel.setVisibility(View.GONE);
                    }
                }
                );
                vaTopPanel.startAnimation(anim);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning to the ready or browser state resets gui_level to GUI_INIT before redrawing the
     * camera, which lets the camera-ready path run a new test. A background upload blocks the
     * screen again. Nothing runs when onCreate recorded an error.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (error == ERROR.NO_ERROR) {
            if (gui_level == MainActivity.GUI_READY || gui_level == MainActivity.GUI_BROWSER) {
                gui_level = MainActivity.GUI_INIT;
                cameraView.redraw();
            }
            if (gui_level == MainActivity.GUI_UPLOAD_BGD) {
                blockScreen(true);
            } else if (gui_level == MainActivity.GUI_INIT) {
                BrowserActivity.curr_url = "";
            }
            pack_man.setComponentEnabledSetting(networkChangeReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Ignored during the camera test, and GUI_ERROR closes the screen. An open dialog is handled
     * first: upload states stop uploading or appending, other dialogs simply close. Then open
     * share or comment panels close. In GUI_READY the activity closes and in GUI_STREAM the stream
     * stops; other states, including GUI_STREAM_INITTING, fall to the default, where onPause then
     * stops the starting stream.
     */
    @Override
    public void onBackPressed() {
        if (gui_level != MainActivity.GUI_TESTING_CAMERA) {
            if (gui_level == MainActivity.GUI_ERROR) {
                super.onBackPressed();
            } else {

                if (dialog_open) {
                    if (gui_level == MainActivity.GUI_UPLOAD) {
                        stopUploading();
                    } else if (gui_level == MainActivity.GUI_UPLOAD_BGD) {
                        stopAppending();
                    } else {
                        if (gui_level_2 == MainActivity.GUI_SHARE) {
                            share_wnd.setVisibility(View.VISIBLE);
                        }
                        hideDialogPanel();
                        if (btnSettings.isSelected()) {
                            btnSettings.setSelected(false);
                        }
                    }
                } else if (gui_level_2 == MainActivity.GUI_SHARE) {
                    toggleShare();
                } else if (gui_level_2 == MainActivity.GUI_COMMENTS) {
                    toggleComments();
                } else {
                    switch (gui_level) {
                        case MainActivity.GUI_READY:
                            gui_level = GUI_INIT;
                            super.onBackPressed();
                            break;
                        case MainActivity.GUI_STREAM:
                            stopStreaming();
                            break;
                        default:
                            super.onBackPressed();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Leaving the screen ends a running or starting stream and stops network broadcasts. The
     * notification is posted for states above GUI_INIT so the user can return to a session or
     * upload; otherwise any notification is removed.
     */
    @Override
    public void onPause() {
        if (gui_level == GUI_STREAM || gui_level == GUI_STREAM_INITTING) {
            stopStreaming();
        }
        pack_man.setComponentEnabledSetting(networkChangeReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        if (gui_level > GUI_INIT) {
            notificationManager.notify(0, noti);
        } else {
            notificationManager.cancelAll();
        }
        super.onPause();
    }

    /**
     * Removes the notification with the activity.
     */
    @Override
    protected void onDestroy() {
        notificationManager.cancelAll();
        super.onDestroy();
    }

    /**
     * Lets other objects post messages to this screen's handler.
     */
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stores the active Facebook SDK session in the bundle so it can be restored with the
     * activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    /**
     * Static nested receiver enabled only between onResume and onPause; it reaches the screen
     * through the static haveNetworkConnection and the static ctx.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            haveNetworkConnection(true);
        }
    }

    /**
     * Each result is first passed to the active Facebook SDK session so its login flow can
     * complete. A successful registration builds the camera screen, and any other result closes
     * the activity. The browser returning BROWSER_LOGOUT_CODE logs the user out.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fb_session = Session.getActiveSession();
        if (fb_session != null) {
            fb_session.onActivityResult(this, requestCode, resultCode, data);
        }
        if (requestCode == REGISTER_CODE) {
            if (resultCode == RESULT_OK) {
                initCamera();
            } else {
                finish();
            }
        } else if (requestCode == BROWSER_CODE) {
            if (resultCode == BROWSER_LOGOUT_CODE) {
                LogOut();
                showRegisterPage();
            }
        }
    }

    /**
     * URL and title go through static setters on BrowserActivity before it starts; its result
     * arrives with BROWSER_CODE.
     */
    protected void openBrowser(String url, String title) {
        BrowserActivity.setURL(url);
        BrowserActivity.setTopTitle(title);
        Intent intent = new Intent(ctx, BrowserActivity.class);
        startActivityForResult(intent, BROWSER_CODE);
    }

    /**
     * Click handler for the screen's controls, dispatched by view id; each click first vibrates
     * for 50 ms.
     */
    public void onClick(View v) {
        vibe.vibrate(50);
        switch (v.getId()) {
            case R.id.llStatusBarUnsent:
                prepDialogPanel(unsent_wnd);
                showDialogPanel(true);
                break;
            case R.id.btnLogo:
                if (v.isSelected()) {
                    hideBrowserMenu(false);
                } else {
                    showBrowserMenu();
                    hideDialogPanel();
                }
                break;
            // The comment and title go out as two messages; the composer closes even if sending
            // throws.
            case R.id.btnMessSend:
                try {
                    session.SendMess("comment",
                            ((EditText) findViewById(R.id.etComment))
                                    .getText().toString());
                    session.SendMess(
                            "title",
                            ((EditText) findViewById(R.id.etTitle))
                                    .getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toggleComments();
                break;
            case R.id.btnMessClose:
                toggleComments();
                break;
            case R.id.btnDialogOk:
                hideDialogPanel();
                break;
            // Posting to Facebook requires a stored token; otherwise a toast asks the user to bind
            // an account.
            case R.id.btnShare:
                if (settings.getString("fbToken", "").equals("")) {
                    Toast.makeText(ctx,
                            R.string.bind_to_facebook_to_use_this_function,
                            Toast.LENGTH_LONG).show();
                } else {
                    session.postFB();
                }
                break;
            case R.id.btnStart:
                startStreaming();
                break;
            case R.id.btnPause:
                togglePause();
                break;
            case R.id.btnStop:
                stopStreaming();
                break;
            case R.id.btnComments:
                toggleComments();
                break;
            case R.id.btnCamRotate:
                cameraRotate();
                break;
            case R.id.btnFlesh:
                toggleFlesh();
                break;
            case R.id.btnMute:
                audio_mute = !audio_mute;
                setAudioMute(audio_mute);
                btnMute.setSelected(audio_mute);
                break;
            case R.id.btnSettings:
                toggleSettings();
                break;
            // Closing the upload dialog returns straight to the ready state.
            case R.id.btnCloseUploadDial:
                hideDialogPanel();
                setCameraInitState();
                break;
            // Sharing needs a stream link, so it does nothing for a stream that never became
            // ready.
            case R.id.btnShareAfterStop:
                if (link != null) {
                    ShareLink();
                }
                break;
            // Opens the user's feed, not the link itself; it requires a link so only ready streams
            // lead here.
            case R.id.btnGoLink:
                if (link != null) {
                    openBrowser(userFeedUrl, "Library");
                }
                break;
            case R.id.clickableSettingsFB:
                bindFB();
                break;
            case R.id.clickableSettingsAdvanced:
                showBitrateSettings();
                break;
            case R.id.clickablePaid:
                showPaidSettings();
                break;
            case R.id.clickableLogout:
                logoutDialog();
                break;
            case R.id.btnDialogUnsentUpload:
                // STATE_APPEND loads unsent sessions. If setUnsent fails, that session is closed
                // and nothing is shown.
                session = new SessionManager(SessionManager.STATE_APPEND,
                        handler, ctx, null);
                if (session.setUnsent(unsent.prepUpload())) {
                    String s = SessionManager.inFileNum > 1 ? (((SessionManager.outFileNum
                            * 100) / SessionManager.inFileNum) + "%")
                            : ("0%");
                    prepDialogPanel(session_upload_wnd);
                    setUploadValueText(s);
                    showDialogPanel(true);
                    session.start();
                    gui_level = GUI_UPLOAD;
                } else {
                    session.close();
                }
                break;
            // Deletes the selected unsent sessions; checkUnsent then updates the count and closes
            // the panel when none remain.
            case R.id.btnDialogUnsentDelete:
                unsent.delete();
                checkUnsent();
                break;
            case R.id.btnDialogUnsentCancel:
                hideDialogPanel();
                break;
            // Sends the task to the background and sets GUI_UPLOAD_BGD, so upload progress updates
            // the notification and onResume blocks the screen on return.
            case R.id.btnUpl2Bgd:
                moveTaskToBack(true);
                gui_level = MainActivity.GUI_UPLOAD_BGD;
                blockScreen(false);
                break;
            case R.id.btnStopUploading:
                stopUploading();
                break;
        }
    }

    /**
     * Hides the share panel and slides the top panel closed when it is visible, hiding it at the
     * end of the animation; dialog_open is left as it is.
     */
    private void hideContacts() {
        share_wnd.setVisibility(View.GONE);
        if (vaTopPanel.getVisibility() != View.GONE) {
            anim = AnimationUtils.loadAnimation(ctx,
                    R.anim.anim_top_close);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    vaTopPanel.setVisibility(View.GONE);
                }
            }
                    );
            vaTopPanel.startAnimation(anim);
        }
    }

    /**
     * A positive count shows the unsent strip with the number; zero hides the strip and closes the
     * top panel, so the unsent list closes after its last session is removed.
     */
    protected void checkUnsent() {
        int num = unsent.getList().size();
        if (num > 0) {
            ((RelativeLayout) findViewById(R.id.llStatusBarUnsent)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvStatusUnsentNum)).setText(num + "");
        } else {
            llStatusBarUnsent.setVisibility(View.GONE);
            hideDialogPanel();
        }
    }

    /**
     * The shadow panel covers the controls while visible and is removed entirely with GONE.
     */
    private void blockScreen(boolean b) {
        findViewById(R.id.flShadowPanel).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Defers privacy setup to the first layout pass of the privacy view, removing the listener so
     * it runs once.
     */
    protected void initPrivacy() {
        privacy_wnd.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            privacy_wnd.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            privacy_wnd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        privacy_wnd.initPrivacy();
                    }
                }
                );
    }

    protected void stopAppending() {
    }

    /**
     * Unblocks and closes the panel before closing the session.
     */
    protected void stopUploading() {
        blockScreen(false);
        hideDialogPanel();
        session.close();
    }

    /**
     * On key-down the volume keys zoom the camera in or out and return true, consuming the press;
     * all other keys and all key-up events go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean b = true;
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    cameraView.zoomUp();
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    cameraView.zoomDown();
                    break;
                default:
                    b = super.dispatchKeyEvent(event);
            }
        } else {
            b = super.dispatchKeyEvent(event);
        }
        return b;
    }

}
