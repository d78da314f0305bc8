/*
 * Drives sign-in, sign-up and a two-step mobile in-app purchase, switching one form container
 * between three inflated layouts. Button handlers check the input on the UI thread, then start
 * worker threads that call SessionManager.http.postMessage and report back through the handler
 * with a message code. Worker threads write the shared fields (email, pwd_md5, auth_token, avatar,
 * nick, url, fbLink, fbLinkNick, auth_toast_mess) before sending a message. The handler then saves
 * the fields to default SharedPreferences, or shows an alert. The purchase chains three steps: a
 * purchase post, then an authenticated GET over the mobile network, then a second purchase post
 * carrying the GET body.
 */
package tv.cyrodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends Activity{
    private SharedPreferences settings;
    private SharedPreferences.Editor ed;

    /**
     * Codes for handler messages; any other code, including the literal 2 sent by the worker
     * threads, reaches the handler's default branch.
     */
    protected static final int MSG_FB_LOGIN = 0;
    protected static final int MSG_CYRODEX_REGISTER = 1;
    protected static final int MSG_INAPP_PRICE = 10;
    protected static final int MSG_INAPP_PROVIDER = 11;
    protected static final int MSG_INAPP_ERROR = 20;

    /**
     * Text for the result toast or alert. Worker threads set it before sending the message that
     * reads it.
     */
    protected String auth_toast_mess;
    
    private Context ctx;
    private Intent cameraActivityIntent;
    /**
     * email comes from the form and pwd_md5 is the MD5 of the typed password; both are sent to the
     * server and saved to preferences on success.
     */
    private String email, pwd_md5;
    /**
     * Filled from the server's JSON answer after a successful login or registration, then written
     * to preferences by the handler.
     */
    private String url, auth_token, avatar, nick;
    /**
     * Facebook fields from the server answer; the handler saves fbLinkNick only when fbLink is
     * non-empty.
     */
    protected String fbLink, fbLinkNick;
    protected String link;

    private AutoCompleteTextView et_email;
    private EditText et_pwd1, et_pwd2;
    private RelativeLayout connProgressBar;
    private FB fb; 

    /**
     * Form mode: 0 for the start screen, 10 for login and 20 for registration. sendHTTP_Request
     * uses 20 to decide whether the second password field must match.
     */
    private int state;
    private LinearLayout form;
    protected static final int HELPER_CODE = 123;
    private Button helperBtn;
    /**
     * Read only by onBackPressed.
     */
    private int page;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, and every branch runs there. This lets worker threads hand results to code that
     * touches views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message ends any pending request, so the progress overlay is hidden and the
            // helper button shown again before the branch runs.
            connProgressBar.setVisibility(View.GONE);
            helperBtn.setVisibility(View.VISIBLE);
            switch (msg.what) {
                case MSG_FB_LOGIN:
                    if ("".equals(msg.obj)) { // FB marks a failed login with ""
                        showAlertDialog(getString(R.string.net_comm_error));
                        findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
                        break;
                    }
                    // Any non-empty result counts as a successful Facebook login: the caller gets
                    // RESULT_OK and the activity closes.
                    Toast.makeText(getApplicationContext(), R.string.you_re_logged_in_with_facebook, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_CYRODEX_REGISTER:
                    // Each value is committed separately, in this order. authProvider is always
                    // stored as "cyrodex" on this path.
                    ed.putString("userId", email).commit();
                    ed.putString("password", pwd_md5).commit();
                    ed.putString("authToken", auth_token).commit();
                    ed.putString("avatar", avatar).commit();
                    ed.putString("nick", nick).commit();
                    ed.putString("userFeedUrl", url).commit();
                    ed.putString("authProvider", "cyrodex").commit();
                    ed.putString("fbToken", fbLink).commit();
                    // fbUser is only written when the server returned a non-empty facebook value.
                    // Otherwise any earlier fbUser stays untouched.
                    if (!fbLink.equals("")) {
                        ed.putString("fbUser", fbLinkNick).commit();
                    }
                    setResult(RESULT_OK);
                    Toast.makeText(getApplicationContext(), auth_toast_mess, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // In-app steps: a price answer starts the provider GET, the provider body starts
                // the final post, and any error or final answer is only displayed.
                case MSG_INAPP_PRICE:
                    sendInAppProviderURL((JSONObject) msg.obj);
                    break;
                case MSG_INAPP_PROVIDER:
                    sendInAppLast((String) msg.obj);
                    break;
                case MSG_INAPP_ERROR:
                    showInAppLastBox(String.valueOf(msg.obj));
                    break;
                // Reached by code 2: shows auth_toast_mess and removes the blocking view so the
                // form can be used again.
                default:
                    showAlertDialog(auth_toast_mess);
                    findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  

        // Forwards every activity result to the active Facebook Session, if one exists, so it can
        // process results of its own requests, then logs the session state.
        if(Session.getActiveSession() != null){
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data); 
            SessionManager.log("onActRes: " + Session.getActiveSession().getState(), "red");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the active Session into the bundle that is being saved.
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        ctx = getApplicationContext();
        // The FB object gets this activity and the same handler that receives MSG_FB_LOGIN.
        fb = new FB(this, handler);
        setContentView(R.layout.auth);
            
        // Starts in the start-screen mode, with auth_0 as the only child of the form container.
        state = 0;
        form = (LinearLayout) findViewById(R.id.llAuthForm);
        
        form.addView(getLayoutInflater().inflate(R.layout.auth_0, null));
        ((ImageButton) findViewById(R.id.btnBrowserGo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BrowserActivity.setURL("http://media.example/urls/feed/");
                BrowserActivity.setTopTitle("Recent");
                startActivityForResult(new Intent(ctx, BrowserActivity.class), MainActivity.BROWSER_CODE);
            }
        });
        ((ImageButton) findViewById(R.id.btnLoginStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowLoginForm();
            }
        });
        ((ImageButton) findViewById(R.id.btnNewUserStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowRegisterForm();
            }
        });

        ((Button) findViewById(R.id.btnRegisterInAppSend)).setOnClickListener(new View.OnClickListener() {
            // The in-app send button lives in the auth layout, not in the replaceable form, so
            // this listener survives form switches.
            public void onClick(View v) { SendInApp(); }
        });

        // The progress overlay and the helper button swap visibility around each login or
        // registration request; the handler restores them.
        connProgressBar = ((RelativeLayout) findViewById(R.id.rlRegisterConnecting));
        helperBtn = (Button)findViewById(R.id.btnHelper);
        helperBtn.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View arg0) {
                startActivityForResult(new Intent(ctx, HelperActivity.class), HELPER_CODE);
            }
        });    

        // Both objects use the default preferences file; ed writes what the handler saves after a
        // successful login or registration.
        ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // CLEAR_TOP with the HOME category; the intent is only built here.
        cameraActivityIntent = new Intent(this, MainActivity.class);
        cameraActivityIntent.addCategory(Intent.CATEGORY_HOME);
        cameraActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 

        // The blocking view starts hidden; button handlers show it while a request or Facebook
        // login is pending.
        findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
    }

    protected void ShowRegisterForm(){
        // Rebuilds the form from auth_2. Every listener is set again because the views are newly
        // inflated. It starts on the intro panel (llReg) with the input panel (llRegForm) hidden.
        state = 20;
        form.removeAllViews();
        form.addView(getLayoutInflater().inflate(R.layout.auth_2, null));
        
        TextView terms_link = (TextView)findViewById(R.id.tvTerms);
        // Lets links inside the terms text respond to taps.
        terms_link.setMovementMethod(LinkMovementMethod.getInstance());

        ((LinearLayout)findViewById(R.id.llRegForm)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.llReg)).setVisibility(View.VISIBLE);

        ((ImageButton) findViewById(R.id.btnLoginStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowLoginForm();
            }
        });
        ((ImageButton) findViewById(R.id.btnRegCreateProfileStart)).setOnClickListener(new View.OnClickListener() {
            // Swaps from the intro panel to the input panel without inflating anything.
            public void onClick(View v) {         
                ((LinearLayout)findViewById(R.id.llRegForm)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.llReg)).setVisibility(View.GONE);
            }
        });
        ((ImageButton) findViewById(R.id.btnCloseRegForm)).setOnClickListener(new View.OnClickListener() {
            // Closing rebuilds the whole registration layout, which returns to the intro panel and
            // drops typed values.
            public void onClick(View v) {
                ShowRegisterForm();
            }
        });
        
        // The text fields are looked up again after each inflation; sendHTTP_Request reads
        // whichever ones the last shown form set.
        et_email = (AutoCompleteTextView)findViewById(R.id.etvEmail);
        et_email.clearFocus();

        et_pwd1 = (EditText)findViewById(R.id.etPwd1);
        et_pwd2 = (EditText)findViewById(R.id.etPwd2);

        ((ImageButton) findViewById(R.id.btnRegCreateProfile)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The blocking view is shown before validation; sendHTTP_Request hides it again on
                // any validation failure.
                findViewById(R.id.flBlockWnd).setVisibility(View.VISIBLE);
                sendHTTP_Request("register");                
            }
        });
        ((ImageButton) findViewById(R.id.btnFBLogin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.flBlockWnd).setVisibility(View.VISIBLE);
                fb.login();
            }
        });
    }
    
    protected void ShowLoginForm(){
        // Rebuilds the form from auth_1. Only the email and first password fields are read in this
        // mode, so et_pwd2 is not looked up.
        state = 10;
        form.removeAllViews();
        form.addView(getLayoutInflater().inflate(R.layout.auth_1, null));

        ((ImageButton) findViewById(R.id.btnNewUserStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowRegisterForm();
            }
        });

        et_email = (AutoCompleteTextView)findViewById(R.id.etvEmail);
        et_email.clearFocus();
        et_pwd1 = (EditText)findViewById(R.id.etPwd1);

        TextView forgot_link = (TextView)findViewById(R.id.tvForgotPwd);
        // Lets the forgot-password link in this text respond to taps.
        forgot_link.setMovementMethod(LinkMovementMethod.getInstance());
        
        ((ImageButton) findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.flBlockWnd).setVisibility(View.VISIBLE);
                sendHTTP_Request("login");
            }
        });

        ((ImageButton) findViewById(R.id.btnFBLogin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.flBlockWnd).setVisibility(View.VISIBLE);
                fb.login();
            }
        });
    }

    // Hides the soft keyboard when a touch ends outside the focused text field.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // Focus is sampled before dispatch and read again afterwards, so the test uses the view
        // focused once the touch has been handled.
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the raw screen touch into the focused view's parent coordinates. Example: view
            // left 20 at screen x 100, touch raw x 50 gives 50 + 20 - 100 = -30, which is left of
            // 20, so it counts as outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            // Only the finger-up event hides the keyboard, so a drag that ends inside the field
            // keeps it open.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    protected void sendInAppProviderURL(JSONObject json) {
        try {
            // Both values come from the data object of the first purchase answer. A missing key
            // raises JSONException, which is sent as MSG_INAPP_ERROR.
            final String url = json.getJSONObject("data").getString("url");
            // auth is split on ':' into user and password. If there is no ':', reading auths[1]
            // throws inside the worker's try, and an empty body is passed on.
            final String[] auths = json.getJSONObject("data").getString("auth").split(":");
            new Thread(new Runnable() {
                public void run() {
                    // Runs before the GET on the worker thread, because it may block up to about
                    // 30 seconds waiting for the mobile network. Its result is not checked.
                    forceMobileConnectionForAddress(ctx, url);
                    // Body lines are joined with "\n", so the text passed on always ends with a
                    // newline unless nothing was read.
                    StringBuffer stringBuffer = new StringBuffer("");
                    BufferedReader bufferedReader = null;
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet();
                        URI uri = new URI(url);
                        httpGet.setURI(uri);
                        // Adds a Basic authorization header built from the two parts of auth,
                        // encoded as UTF-8.
                        httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(auths[0], auths[1]), "UTF-8", false));
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        InputStream inputStream = httpResponse.getEntity().getContent();
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String readLine;
                        while ((readLine = bufferedReader.readLine()) != null) {
                            stringBuffer.append(readLine);
                            stringBuffer.append("\n");
                        }
                    } catch (Exception e) {
                        // a failed request passes on whatever was read so far
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {}
                        }
                    }
                    // Always sent, even after a failure, so the final post runs with whatever text
                    // was gathered.
                    handler.obtainMessage(MSG_INAPP_PROVIDER, stringBuffer.toString()).sendToTarget();
                }
            }).start();
        } catch (JSONException ex) {
            handler.obtainMessage(MSG_INAPP_ERROR, ex).sendToTarget();
        }
    }

    private void sendInAppLast(final String xml) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long ts = SystemClock.elapsedRealtime();
                    // Second purchase call (method makeit). It carries the provider body, a fixed
                    // price "100", and a key that is the MD5 of "android" plus the uptime in
                    // milliseconds.
                    String answer = SessionManager.http.postMessage("purchase",
                            new String[]{"key", "actionTime", "method", "data", "price", "type"},
                            new String[]{String.valueOf(Utils.md5("android" + ts)), String.valueOf(ts), "makeit", xml, "100", "android"});
                    JSONObject json = SessionManager.http.getAnswer();
                    // Both outcomes go to MSG_INAPP_ERROR, so the user sees either the result
                    // field or the returned data in a plain box.
                    if (!answer.equals("ok")) {
                        handler.obtainMessage(MSG_INAPP_ERROR, "2st query:\n" + json.get("result")).sendToTarget();
                    } else {
                        handler.obtainMessage(MSG_INAPP_ERROR, json.get("data")).sendToTarget();
                    }
                } catch (JSONException e) {
                    handler.obtainMessage(MSG_INAPP_ERROR, e).sendToTarget();
                }
            }
        }).start();
    }

    protected void SendInApp() {
        // Asks for confirmation first; only the positive button starts the purchase chain.
        new AlertDialog.Builder(this).setMessage("100 DA will be taken from your mobile account, please confirm:")
                .setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // The uptime in milliseconds is sent as actionTime and also mixed into the key, so
                // each call's key matches its own timestamp.
                final long ts = SystemClock.elapsedRealtime();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // First purchase call (method msisdn). On "ok" the whole JSON answer
                            // goes to sendInAppProviderURL through MSG_INAPP_PRICE.
                            String answer = SessionManager.http.postMessage("purchase",
                                    new String[]{"key", "actionTime", "method", "type"},
                                    new String[]{String.valueOf(Utils.md5("android" + ts)), String.valueOf(ts), "msisdn", "android"});
                            // The confirmation dialog is closed only after the post returns,
                            // whatever its answer.
                            dialog.cancel();
                            JSONObject json = SessionManager.http.getAnswer();
                            if (!answer.equals("ok")) {
                                handler.obtainMessage(MSG_INAPP_ERROR, "1st query:\n" + json.get("result")).sendToTarget();
                            } else {
                                handler.obtainMessage(MSG_INAPP_PRICE, json).sendToTarget();
                            }
                        } catch (JSONException e) {
                            SessionManager.log("json error: " + e, "#7f7");
                            auth_toast_mess = "json error";
                            // Code 2 reaches the handler's default branch, which shows "json
                            // error" in an alert.
                            handler.sendEmptyMessage(2);
                        }
                    }
                }).start();
            }
        }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    private void showInAppLastBox(String mess) {
        // Shows the message of a finished or failed in-app step, with one OK button that only
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mess).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    private void sendHTTP_Request(final String type) {
        Pattern valid_email_ptrn = Pattern.compile("[A-Za-z0-9.%+_\\-]+@[A-Za-z0-9._\\-]+\\.[A-Za-z\\S]{2,4}");
        email = et_email.getText().toString();
        if (!valid_email_ptrn.matcher(email).matches()) {
            showAlertDialog(getString(R.string.wrong_email));
            findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
        } else {
            String pwd = et_pwd1.getText().toString();
            // At least 5 characters are needed; "abcd" is rejected and "abcde" passes.
            if (pwd.length() < 5) {
                showAlertDialog(getString(R.string.pwd_error));
                findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
            } else {
                // Only registration (state 20) compares the confirmation field. Login never reads
                // et_pwd2.
                if (state == 20) {
                    String pwd2 = et_pwd2.getText().toString();
                    if (!pwd.equals(pwd2)) {
                        showAlertDialog(getString(R.string.confirm_pwd_error));
                        findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
                        return;
                    }
                }
                // Only the MD5 digest is kept and sent; the plain password stays local to this
                // call.
                pwd_md5 = Utils.md5(pwd);
                // Milliseconds since boot, sent as actionTime and appended to the device id before
                // hashing the key.
                final long ts = SystemClock.elapsedRealtime();
                // The helper button is hidden and the progress overlay shown until the handler
                // receives any message.
                helperBtn.setVisibility(View.GONE);
                connProgressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String answer = SessionManager.http.postMessage(type,
                                    new String[]{"key", "actionTime", "email", "password", "model", "deviceId", "type"},
                                    new String[]{String.valueOf(Utils.md5(String.valueOf(MainActivity.imei) + ts)), String.valueOf(ts),
                                    email, pwd_md5, MainActivity.model, MainActivity.imei, "android"});
                            // "error: net_off" is checked apart from other errors so it gets the
                            // network-unavailable text. Any other text starting with "error" gets
                            // the communication-error text.
                            if (answer.startsWith("error") && !answer.equals("error: net_off")) {
                                auth_toast_mess = getString(R.string.net_comm_error);
                                handler.sendEmptyMessage(2);
                            } else if (answer.equals("error: net_off")) {
                                auth_toast_mess = getResources().getString(R.string.network_unavailable);
                                handler.sendEmptyMessage(2);
                            } else if (answer.equals("ok")) {
                                // The literal "login" passed by the login button selects the
                                // logged-in text; "register" selects the registered text.
                                auth_toast_mess = type == "login" ? getString(R.string.logged_in) : getString(R.string.registered);
                                // All six fields must be present in the answer. A missing one
                                // throws JSONException before MSG_CYRODEX_REGISTER is sent, so
                                // nothing is saved.
                                auth_token = SessionManager.http.getAnswer().getString("token");
                                avatar = SessionManager.http.getAnswer().getString("avatar");
                                nick = SessionManager.http.getAnswer().getString("nick");
                                fbLink = SessionManager.http.getAnswer().getString("facebook");
                                fbLinkNick = SessionManager.http.getAnswer().getString("facebookNick");
                                url = SessionManager.http.getAnswer().getString("url");
                                handler.sendEmptyMessage(MSG_CYRODEX_REGISTER);
                            } else {
                                // Any other answer is shown to the user as it is.
                                auth_toast_mess = answer;
                                handler.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            SessionManager.log("json error: " + e, "#7f7");
                            auth_toast_mess = "json error";
                            handler.sendEmptyMessage(2);
                        }
                    }
                }).start();
            }
        }
    }

    private void showAlertDialog(String string) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(string).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    @Override
    protected void onResume() {
        // Clears the blocking view whenever the activity returns to the foreground.
        findViewById(R.id.flBlockWnd).setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. After that, page 1 also sets RESULT_CANCELED and
        // runs the default again, page 3 calls finish, and any other value does nothing more.
        super.onBackPressed();
        if (page == 1) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else if (page != 2 && page == 3) {
            finish();
        }
    }

    // Brings up the mobile HIPRI network and routes traffic for the given address over it.
    private boolean forceMobileConnectionForAddress(Context context, String address) {
        // Returns true when HIPRI is already connected or connecting, or when
        // startUsingNetworkFeature returns 0. Otherwise it resolves the host, waits for HIPRI and
        // returns the route request's result.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String TAG_LOG = "--- force Mobile ---";
        boolean resultBool;
        if (connectivityManager == null) {
            Log.d(TAG_LOG, "ConnectivityManager is null, cannot try to force a mobile connection");
            resultBool = false;
        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) == null) {
            resultBool = false;
        } else {
            NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
            Log.d(TAG_LOG, "TYPE_MOBILE_HIPRI network state: " + state);
            // compareTo against the enum is used as an equality test; either CONNECTED or
            // CONNECTING skips the setup.
            if (state.compareTo(NetworkInfo.State.CONNECTED) != 0 && state.compareTo(NetworkInfo.State.CONNECTING) != 0) {
                int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                Log.d(TAG_LOG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
                // -1 means the feature request failed; 0 means nothing more is needed; any other
                // value needs a host route.
                if (-1 == resultInt) {
                    Log.e(TAG_LOG, "Wrong result of startUsingNetworkFeature, maybe problems");
                    resultBool = false;
                } else if (resultInt == 0) {
                    Log.d(TAG_LOG, "No need to perform additional network settings");
                    resultBool = true;
                } else {
                    String hostName = extractAddressFromUrl(address);
                    Log.d(TAG_LOG, "Source address: " + address);
                    Log.d(TAG_LOG, "Destination host address to route: " + hostName);
                    // If no host can be pulled from the address, the whole address string is
                    // resolved as given.
                    if (TextUtils.isEmpty(hostName)) {
                        hostName = address;
                    }
                    int hostAddress = lookupHost(hostName);
                    if (-1 != hostAddress) {
                        // wait up to 30 seconds for the HIPRI network to connect
                        int counter = 0;
                        // Polls once per second, at most 30 times. An interrupt or a CONNECTED
                        // state leaves the loop early, and the route request is made in every
                        // case.
                        while (counter < 30) {
                            try {
                                NetworkInfo.State checkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
                                if (checkState.compareTo(NetworkInfo.State.CONNECTED) != 0) {
                                    Thread.sleep(1000L);
                                    counter++;
                                    continue;
                                }
                            } catch (InterruptedException e) {}
                            break;
                        }
                        // Asks that traffic to this one address use HIPRI; the packed int comes
                        // from lookupHost.
                        resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
                        Log.d(TAG_LOG, "requestRouteToHost result: " + resultBool);
                        if (!resultBool) {
                            Log.e(TAG_LOG, "Wrong requestRouteToHost result: expected true, but was false");
                        }
                        return resultBool;
                    }
                    Log.e(TAG_LOG, "Wrong host address transformation, result was -1");
                    resultBool = false;
                }
            } else {
                resultBool = true;
            }
        }
        return resultBool;
    }

    public static String extractAddressFromUrl(String url) {
        int protocolEndIndex = url.indexOf("://");
        String urlToProcess;
        // Only a scheme with at least one character before "://" is stripped; an index of 0 leaves
        // the text as it is.
        if (protocolEndIndex > 0) {
            urlToProcess = url.substring(protocolEndIndex + 3);
        } else {
            urlToProcess = url;
        }
        // A ':' with no scheme before it is taken as a port separator, so "h.example:80/p" becomes
        // "h.example".
        int pos = urlToProcess.indexOf(':');
        if (pos >= 0) {
            urlToProcess = urlToProcess.substring(0, pos);
        }
        pos = urlToProcess.indexOf('/');
        if (pos >= 0) {
            urlToProcess = urlToProcess.substring(0, pos);
        }
        pos = urlToProcess.indexOf('?');
        if (pos >= 0) {
            urlToProcess = urlToProcess.substring(0, pos);
        }
        // Returns an empty string when the text starts with a separator, such as "/path".
        return urlToProcess;
    }

    // Resolves a host to its IPv4 address packed into an int (first byte lowest), or -1 if unknown.
    private static int lookupHost(String hostname) {
        int i = -1;
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return i;
        }
        byte[] addrBytes = inetAddress.getAddress();
        i = (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 | (addrBytes[1] & 0xff) << 8 | addrBytes[0] & 0xff;
        return i;
    }
}
