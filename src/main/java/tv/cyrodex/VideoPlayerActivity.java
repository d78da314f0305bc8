/*
 * Plays a video full screen from a URL and title that the static setURL stores; these must be set
 * before the activity starts, because onCreate reads them. onCreate checks the Vitamio libraries,
 * builds the layout and points the VideoView at the URL with a MediaControllerExt as its
 * controller. Once the video is prepared, onPrepared hides the progress bar, sizes the
 * controller's top bar and wires its close button. The activity finishes when playback completes
 * or close is tapped. A static busy flag is shared through setBusyFlag and isBusy, and onDestroy
 * clears it.
 */
package tv.cyrodex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.widget.VideoView;

public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnBufferingUpdateListener, OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, OnCompletionListener,
		Callback {

	private VideoView mVideoView;
	private MediaPlayer mediaPlayer;
	private MediaControllerExt mediaController;
	/**
	 * Static, so every instance plays whatever the last setURL call stored.
	 */
	private static String video_url;
	private static String video_title;

	private final static String TAG = "MediaPlayer";

	private static boolean isBusy = false;
	protected static final int CONTROLL_VISIBLE_TIMER = 10;
	/**
	 * Divisor for the top bar's height: a display height of 1920 gives 1920 / 7 = 274 pixels.
	 */
	private static final int TOP_HEIGHT_WEIGHT = 7;

	private RelativeLayout rlTop;
	private ImageButton btnLogo;
	private Vibrator vibe;
	private TextView tvTitle;
	float secondsTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the library check fails, the rest of setup is skipped and no player is built.
		if (!LibsChecker.checkVitamioLibs(this))
			return;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.player);

		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		tvTitle = (TextView) findViewById(R.id.player_tvTitle);
		tvTitle.setText(video_title);

		mediaPlayer = new MediaPlayer(this);

		mediaController = new MediaControllerExt(getApplicationContext());

		mVideoView = (VideoView) findViewById(R.id.playerSurface);
		mVideoView.setVideoPath(video_url);
		mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
		mVideoView.setMediaController(mediaController);
		// The listeners go on the VideoView, so onPrepared and onCompletion receive the view's own
		// player.
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);

	}

	protected void exit() {
		setResult(Activity.RESULT_OK);
		finish();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public static void setURL(String url, String title) {
		VideoPlayerActivity.video_url = url;
		VideoPlayerActivity.video_title = title;
		Log.v("VIDEO URL", url);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");
		finish();

	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		// Forces normal playback speed each time the video is prepared.
		mediaplayer.setPlaybackSpeed(1.0f);

		findViewById(R.id.player_pb).setVisibility(View.GONE);

		// The top bar is looked up in the controller's views, not the activity's layout.
		rlTop = (RelativeLayout) mediaController
				.findViewById(R.id.player_rlTop_);
		ViewGroup.LayoutParams lp = rlTop.getLayoutParams();
		// Integer division, so a display height of 1000 gives a bar 142 pixels tall.
		lp.height = MainActivity.displayHeight / TOP_HEIGHT_WEIGHT;

		btnLogo = (ImageButton) rlTop.findViewById(R.id.player_btnClose);
		btnLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A 50 ms vibration confirms the tap before the activity closes.
				vibe.vibrate(50);
				finish();
			}
		});

		// The activity's title is hidden once playback is ready, and the same title is shown in
		// the controller's top bar instead.
		tvTitle.setVisibility(View.GONE);
		((TextView) rlTop.findViewById(R.id.player_tvTopTitle))
				.setText(video_title);

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");

	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseMediaPlayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		// Clears the shared flag so isBusy reports false once the player is gone.
		isBusy = false;
	}

	/**
	 * Only drops the reference to the player created in onCreate, and may run twice since both
	 * onPause and onDestroy call it.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer = null;
		}

	}

	public static void setBusyFlag(boolean flag) {
		isBusy = flag;
	}

	public static boolean isBusy() {
		return isBusy;
	}

}
