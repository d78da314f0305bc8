/*
 * Stand-in for Vitamio's LibsChecker (Vitamio, a native video player, can't be had here): its
 * libraries count as present.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	/**
	 * Always true here, unlike Vitamio.
	 */
	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
