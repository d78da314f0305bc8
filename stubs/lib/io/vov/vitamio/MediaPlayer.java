/*
 * Stand-in for Vitamio's MediaPlayer (a native video player that can't be had here). It plays
 * nothing; it holds only the members this app calls.
 */
package io.vov.vitamio;

import android.content.Context;

public class MediaPlayer {

	public static final int VIDEOQUALITY_HIGH = 16;

	private float playbackSpeed = 1.0f;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public MediaPlayer(Context context) {
	}

	/**
	 * Only stored; nothing plays, unlike Vitamio.
	 */
	public void setPlaybackSpeed(float speed) {
		playbackSpeed = speed;
	}
}
