/*
 * Wraps one AudioRecord in a small state machine, so calls must come in a fixed order. init leaves
 * the recorder INITIALIZING, or ERROR if the microphone did not initialize. setOutputFile works
 * only while INITIALIZING, and prepare moves to READY only when a path is set. start works only
 * from READY; it opens the first fragment stream and starts a thread that loops while the state is
 * RECORDING. stop changes the state, joins that thread, then closes the last fragment. The UI side
 * only flips the volatile paused and muted flags, which the loop reads on each pass.
 */
package tv.cyrodex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone for a broadcast, cut into fragments in step with the video: fragment N
 * goes to output + N + ".aac". Nothing is written until the video side runs
 * (SessionManager.audio_sync); each time the video closes a fragment (SessionManager.next_ready)
 * the audio fragment is closed too and SessionManager.audiosync released.
 */
public class ExtAudioRecorder {

	private static final String TAG = "ExtAudioRecorder";

	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	private AudioRecord audioRecorder;
	/**
	 * The minimum buffer size for this format, used both to create the AudioRecord and to size
	 * each read in record.
	 */
	private int bufferSize;
	private State state;
	private String filePath;
	private Thread recordingThread;
	private FileOutputStream fragmentOut;
	/**
	 * The 1-based number appended to filePath; start resets it to 1 and nextFragment raises it.
	 */
	private int fragment;
	/**
	 * Counts 16-bit samples written to the current fragment, reported to
	 * SessionManager.audio_frames when the fragment closes.
	 */
	private int fragmentFrames;
	/**
	 * Volatile because the UI thread writes these flags while the recording thread reads them.
	 */
	private volatile boolean paused = false;
	private volatile boolean muted = false;

	/** Gives an uncompressed recorder: PCM, mono, 16 bit, at PCMStream.DEFAULT_SAMPLE_RATE. */
	public static ExtAudioRecorder getInstanse(Boolean recordingCompressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		bufferSize = AudioRecord.getMinBufferSize(PCMStream.DEFAULT_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		init();
	}

	private void init() {
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, PCMStream.DEFAULT_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// INITIALIZING here only means the AudioRecord itself came up; an output path is still
		// needed before prepare.
		state = audioRecorder.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
		filePath = null;
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING)
			filePath = path;
	}

	public void prepare() {
		// Any other state, or a missing path, gives ERROR, and start then does nothing.
		state = (state == State.INITIALIZING && filePath != null) ? State.READY : State.ERROR;
	}

	public void start() {
		if (state != State.READY)
			return;
		fragment = 1;
		fragmentFrames = 0;
		try {
			// With filePath "/x/data" the first fragment is "/x/data1.aac".
			fragmentOut = new FileOutputStream(filePath + fragment + ".aac");
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + filePath + fragment + ".aac", e);
			state = State.ERROR;
			return;
		}
		// The microphone starts only after the file opened, so a failed open leaves it idle.
		audioRecorder.startRecording();
		state = State.RECORDING;
		recordingThread = new Thread(new Runnable() {
			public void run() {
				record();
			}
		});
		recordingThread.start();
	}

	private void record() {
		byte[] buffer = new byte[bufferSize];
		try {
			while (state == State.RECORDING) {
				int read = audioRecorder.read(buffer, 0, buffer.length);
				// Rotation is checked before the skip test below, so a fragment closes on time
				// even while paused or before audio_sync; the bytes of this read then go to the
				// new fragment.
				if (SessionManager.next_ready)
					nextFragment();
				// The read still takes place in these cases, so the samples of that span are
				// dropped rather than queued for later.
				if (read <= 0 || !SessionManager.audio_sync || paused)
					continue;
				// Muting writes zeros instead of skipping, so the fragment's length and frame
				// count keep pace with the video.
				if (muted)
					java.util.Arrays.fill(buffer, 0, read, (byte) 0);
				fragmentOut.write(buffer, 0, read);
				// Two bytes per mono 16-bit sample: a read of 3528 bytes adds 1764 frames.
				fragmentFrames += read / 2;
			}
		} catch (IOException e) {
			Log.e(TAG, "recording failed", e);
		}
	}

	/**
	 * The order matters: the stream is closed and its frame count added before audiosync is
	 * released, so whoever waits on it finds the count in place.
	 */
	private void closeFragment() throws IOException {
		fragmentOut.close();
		SessionManager.audio_frames.add(fragmentFrames);
		SessionManager.audiosync.release();
	}

	private void nextFragment() throws IOException {
		closeFragment();
		// Cleared only after the old fragment is closed, so the next pass of the loop does not
		// rotate a second time.
		SessionManager.next_ready = false;
		fragment++;
		fragmentFrames = 0;
		fragmentOut = new FileOutputStream(filePath + fragment + ".aac");
	}

	public void stop() {
		if (state != State.RECORDING)
			return;
		// Setting STOPPED first makes the loop exit; the join waits for its last write before the
		// microphone stops and the final fragment closes.
		state = State.STOPPED;
		try {
			recordingThread.join();
			audioRecorder.stop();
			closeFragment();
		} catch (InterruptedException e) {
			Log.e(TAG, "stop interrupted", e);
		} catch (IOException e) {
			Log.e(TAG, "cannot close " + filePath + fragment + ".aac", e);
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void setAudioMute(boolean mute) {
		muted = mute;
	}

	/** Releases the microphone and returns the recorder to INITIALIZING. */
	public void reset() {
		// Works from any state, because stop returns at once unless RECORDING.
		stop();
		audioRecorder.release();
		init();
	}
}
