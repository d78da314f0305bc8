/*
 * Stand-in for Vitamio's VideoView (a native video renderer that can't be had here). It renders
 * nothing: it shows the controller's view over itself and reports prepared for the path it was
 * given.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {

	private String path;
	private int videoQuality;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		this.path = path;
		// Prepared is posted without loading anything; completion never fires here.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (VideoView.this.path != null && onPreparedListener != null)
					onPreparedListener.onPrepared(new MediaPlayer(getContext()));
			}
		});
	}

	public void setVideoQuality(int quality) {
		videoQuality = quality;
	}

	public void setMediaController(MediaController controller) {
		controller.setAnchorView(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}
}
