/*
 * Signs the user in with Facebook, obtains publish permissions, and trades the resulting access
 * token with the app's server for an auth token. login opens a new read session asking for email
 * and birthday. Its callback asks for publish permissions on OPENED and, on OPENED_TOKEN_UPDATED,
 * stores fbToken and calls postServerRequest. postServerRequest posts from a worker thread, saves
 * the returned tokens and profile to shared preferences, and reports back through the handler.
 * bind sets binding first, so the request also carries MainActivity's authToken and email.
 */
package tv.cyrodex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FB {

	protected static final int MSG_BOUND = 1000;

	private Activity parent;
	static final int MSG_GOT_USER_ID = 1001;
	private Handler handler;
	private Thread httpThrd;
	private HTTP_Connection http;
	public String fbToken;
	private String authToken;
	private SharedPreferences.Editor ed;
	/**
	 * settings is static, so each new FB instance replaces it with its own parent's preferences.
	 */
	private static SharedPreferences settings;
	private List<String> perms;
	Session.StatusCallback statusCallback = new SessionStatusCallback();
	public boolean need_more_perms = false;

	public FB(Activity parent, Handler handler) {
		this.parent = parent;
		this.handler = handler;
		settings = PreferenceManager.getDefaultSharedPreferences(parent);
		ed = PreferenceManager.getDefaultSharedPreferences(parent).edit();
	}

	public void login() {
		// start Facebook Login
		Session currentSession = Session.getActiveSession();

		// A missing or closed session is replaced with a fresh one, so the clear below always acts
		// on a session.
		if (currentSession == null || currentSession.getState().isClosed()) {
			Session session = new Session.Builder(parent).build();
			Session.setActiveSession(session);
			currentSession = session;
		}

		// Clearing the stored token makes every login go through the full Facebook sign-in instead
		// of reusing a cached token.
		currentSession.closeAndClearTokenInformation();

		if (!currentSession.isOpened()) {
			Session.OpenRequest op = new Session.OpenRequest(parent);

			// SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
			// dialog.
			op.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

			op.setCallback(new Session.StatusCallback() {

				@Override
				public void call(final Session session, SessionState state,
						Exception exception) {

					// This state arrives after the publish request below is granted. The token
					// therefore goes to the server only after the publish rights have been
					// requested.
					if (state == SessionState.OPENED_TOKEN_UPDATED) {
						SessionManager.log("OPENED_TOKEN_UPDATED..."
								+ session.getPermissions().toString(), "red");
						fbToken = session.getAccessToken();
						postServerRequest();
					}
					if (state == SessionState.OPENED) {

						SessionManager.log("OPENED_TOKEN_UPDATED..."
								+ session.getPermissions(), "red");

						Session.OpenRequest op = new Session.OpenRequest(
								parent);

						op.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

						List<String> PERMCOOKIE = Arrays.asList(
								"publish_stream", "publish_actions");

						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								parent, PERMCOOKIE);

						// The first OPENED state holds only the read permissions. This requests
						// publish rights; a granted request returns to this same callback as
						// OPENED_TOKEN_UPDATED.
						session.requestNewPublishPermissions(newPermissionsRequest);

					}
				}
			});

			List<String> permissions = new ArrayList<String>();
			permissions.add("email");
			permissions.add("user_birthday");
			op.setPermissions(permissions);

			// The read permissions and the callback live on op, and a new session replaces the one
			// cleared above as the active session before op opens it.
			Session session = new Session.Builder(parent).build();
			Session.setActiveSession(session);

			session.openForRead(op);

		}

	}

	public void bind() {
		// binding must be set before login, because postServerRequest reads it when the token
		// arrives to choose which request to send.
		binding = true;
		login();
	}

	private boolean binding = false;

	public void postServerRequest() {

		// Network I/O stays off the caller's thread; results come back only as handler messages.
		httpThrd = new Thread(new Runnable() {

			private String imei;
			private String email;
			private String model;

			public void run() {

				String url = SessionManager.SERV_REGISTER_URI;
				http = new HTTP_Connection(url);

				try {

					String answer;

					// A plain login sends the token and device data only. Binding also sends
					// MainActivity's authToken and email.
					if (!binding)
						answer = http.postMessage("loginFacebook",
								new String[] { "accessToken", "model",
										"deviceId", "type" }, new String[] {
										fbToken, MainActivity.model,
										MainActivity.imei + "", "android" });
					else
						answer = http.postMessage("loginFacebook",
								new String[] { "accessToken", "authToken",
										"email", "model", "deviceId", "type" },
								new String[] { fbToken, MainActivity.authToken,
										MainActivity.email, MainActivity.model,
										MainActivity.imei + "", "android" });

					SessionManager.log("post..." + answer.toString(), "red");

					// postMessage returns a status string, and only "ok" leads to reading the
					// parsed reply through getAnswer.
					if (answer.equals("ok")) {
						JSONObject json = http.getAnswer();

						String userUrl = null;
						String avatar = null;
						String nick = null;

						// json.get throws JSONException for a missing key, which the catch below
						// reports as a failed login; the cast expects a string value.
						authToken = (String) json.get("token");
						ed.putString("authToken", authToken).commit();

						JSONObject obj = null;

						// A reply without "data" saves only the auth token and sends no handler
						// message.
						if (json.has("data")) {
							userUrl = (String) json.get("url");
							avatar = (String) json.get("avatar");
							nick = (String) json.get("nick");
							obj = (JSONObject) json.get("data");

							ed.putString("fbToken", fbToken).commit();
							ed.putString("fbUser", (String) obj.get("username"))
									.commit();

							if (binding) {
								// MSG_FB_BOUND marks a finished binding; MSG_FB_LOGIN with no object
								// marks a login; MSG_FB_LOGIN with "" marks a failure.
								handler.obtainMessage(MainActivity.MSG_FB_BOUND).sendToTarget();
							} else {

								// Only a plain login overwrites the saved user identity and
								// profile; binding leaves them as they were.
								ed.putString("userId",
										(String) obj.get("email")).commit();

								ed.putString("authProvider", "facebook")
										.commit();
								ed.putString("userFeedUrl", userUrl).commit();
								ed.putString("avatar", avatar).commit();
								ed.putString("nick", nick).commit();

								handler.obtainMessage(RegistrationActivity.MSG_FB_LOGIN).sendToTarget();
							}
						}

					} else {
						// Any answer other than "ok" is reported as a failure by sending
						// MSG_FB_LOGIN with an empty string.
						handler.obtainMessage(RegistrationActivity.MSG_FB_LOGIN, "").sendToTarget();
					}
				} catch (JSONException exception) {
					handler.obtainMessage(RegistrationActivity.MSG_FB_LOGIN, "").sendToTarget();
				}
			}
		});

		httpThrd.start();
	}

	/**
	 * Handles OPENED by checking for the publish permissions. If both are granted, the token goes
	 * to the server at once. Otherwise it requests them, reopens the cached session, and posts the
	 * token from that session's OPENED_TOKEN_UPDATED.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {

			SessionManager.log("callback: " + state, "red");

			if (state.equals(SessionState.OPENED)) {

				List<String> PERMCOOKIE = Arrays.asList("publish_stream",
						"publish_actions");

				List<String> permissions = session.getPermissions();

				SessionManager.log("OPENED..." + permissions.toString(), "red");

				// containsAll holds only when both publish permissions are granted; if either is
				// missing, the request is made.
				if (!permissions.containsAll(PERMCOOKIE)) {

					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							parent, PERMCOOKIE);

					newPermissionsRequest
							.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

					session.requestNewPublishPermissions(newPermissionsRequest);

					// Detaching stops later state changes of this session from re-entering this
					// callback.
					session.removeCallback(statusCallback);

					Session openSession = Session
							.openActiveSessionFromCache(parent);

					openSession.addCallback(new Session.StatusCallback() {

						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							if (state == SessionState.OPENED_TOKEN_UPDATED) {
								List<String> permissions = session
										.getPermissions();

								SessionManager
										.log("OPENED_TOKEN_UPDATED..."
												+ permissions.toString(), "red");
								fbToken = session.getAccessToken();
								postServerRequest();
							}
						}
					});

				} else {
					SessionManager.log(
							"ALL PERMS PERSIST..." + permissions.toString(),
							"red");
					fbToken = session.getAccessToken();
					postServerRequest();
				}

			}

		}

	}

}
