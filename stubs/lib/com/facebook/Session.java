/*
 * Stand-in for the Facebook Android SDK 3 Session, a sign-in service that can't be had here.
 * Opening a session signs in the account whose access token the system property
 * "facebook.accessToken" names (set by a run or a test): the callbacks get OPENED, and a request
 * for more permissions gets OPENED_TOKEN_UPDATED with that token. With no account set, the login
 * ends as CLOSED_LOGIN_FAILED. Callbacks arrive on the main looper, as after the SDK's login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static final String ACCESS_TOKEN_PROPERTY = "facebook.accessToken";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
	}

	/** Opens the cached session of the signed-in account, if there is one. */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session();
		session.signIn(new ArrayList<String>(), SessionState.OPENED);
		setActiveSession(session);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null)
			addCallback(request.callback);
		signIn(request.permissions, SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		signIn(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		signIn(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		state = SessionState.CLOSED;
	}

	private void signIn(List<String> granted, SessionState opened) {
		String token = System.getProperty(ACCESS_TOKEN_PROPERTY);
		Exception error = null;
		if (token == null || token.length() == 0) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			error = new Exception("no Facebook account is signed in");
		} else {
			accessToken = token;
			permissions.addAll(granted);
			state = opened;
		}
		final SessionState reported = state;
		final Exception exception = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
					callback.call(Session.this, reported, exception);
			}
		});
	}
}
