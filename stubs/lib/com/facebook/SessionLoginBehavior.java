/*
 * Stand-in for the Facebook Android SDK's SessionLoginBehavior (the SDK can't be had here).
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
