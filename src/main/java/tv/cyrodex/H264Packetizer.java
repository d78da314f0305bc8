/*
 * Reads an MP4 recording stream on its own thread, skips ahead to the mdat box, then splits the
 * length-prefixed NAL units and passes each one to H264File with a measured duration.
 * setInputStream and set_start_time must be called before start. stop only clears the running
 * flag; the loop ends at its next check, and the finally block closes the last fragment. While
 * paused, units are still read but not written.
 */
package tv.cyrodex;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class H264Packetizer implements Runnable {

	public final static String TAG = "H264Packetizer";

	private Thread t = null;
	private int naluLength = 0;
	private long ts = 0;
	private long delay = 0;
	private Object socket;
	private H264File h264;
	private byte[] buffer;
	private long starttime;
	private Statistics stats = new Statistics();
	private boolean paused = false;
	long duration = 0, oldtime = 0;

	private InputStream is;
	/**
	 * volatile, so a stop from another thread is seen by the loop.
	 */
	private volatile boolean running;
	private int bytes_ready;
	private Handler handler;

	/**
	 * Keeps a running average in which q stops growing at COUNT, so each new value then weighs
	 * 1/51. Example: m=10, q=1, push(20) gives m=15, q=2.
	 */
	protected static class Statistics {
		public final static int COUNT = 50;
		private float m = 0, q = 0;

		public void push(long duration) {
			m = (m * q + duration) / (q + 1);
			if (q < COUNT)
				q++;
		}

		public long average() {
			return (long) m;
		}
	}

	public H264Packetizer(Handler handler) throws IOException {
		this.handler = handler;
	}

	public void start() throws IOException {

		// start has no effect once the thread exists.
		if (t == null) {
			t = new Thread(this);
			running = true;
			t.start();

			SessionManager.log("h264 packetizer started", "#bbeeee");
		}

	}

	public void stop() {
		running = false;
		
		SessionManager.log("h264 packetizer stopped", "#bbeeee");
		
		Log.v(TAG, "stopped");

	}

	public void run() {

		// Skip all atoms preceding mdat atom
		try {
			byte[] buf = new byte[8];
			int c;
			while (true) {
				// Scans byte by byte for 'm' and checks whether the next three bytes spell "dat";
				// end of stream during the scan ends the thread.
				while ((c = is.read()) != 'm')
					if (c < 0)
						throw new IOException("End of stream");
				is.read(buf, 0, 3);
				if (buf[0] == 'd' && buf[1] == 'a' && buf[2] == 't')
					break;
			}
		} catch (IOException e) {
			Log.e(TAG, "Couldn't skip mp4 header :/");
			return;
		}

		SessionManager.log("h264 packetizer - header skipped", "#bbeeee");

		try {
			// starttime comes from set_start_time and stays 0 if that was never called.
			h264 = new H264File("h264", handler, starttime);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// Shares H264File's buffer, so fill writes NAL units exactly where send reads them.
		buffer = h264.getBuffer();
		oldtime = starttime;

		try {

			while (running) {
				bytes_ready = is.available();
				// When no bytes are available, the loop polls every 20 ms instead of blocking in
				// read.
				if (bytes_ready == 0) {
					Thread.sleep(20);
					continue;
				}

				get_nal_unit();

				// The unit is read even while paused, so the stream stays aligned on its length
				// prefixes.
				if (!paused) {
					h264.send(naluLength, duration, ts);
				}

				// duration is measured after send, so each unit carries the gap ending when the
				// previous unit was handled. The first unit gets 0.
				ts = SystemClock.elapsedRealtime();
				duration = ts - oldtime;

				oldtime = ts;

				if (bytes_ready == 0) {
					SessionManager.log("h264: wait new bytes: " + bytes_ready
							+ "| dur: " + duration + "", "yellow");
					Thread.sleep(50);
				}

			}

		} catch (IOException e) {
			SessionManager.log("h264pack(): " + e, "red");
		} catch (InterruptedException e) {
			SessionManager.log("h264pack(): " + e, "red");
		} finally {
			try {
				// the last fragment is finished also when the stream ends or a read fails
				h264.close();
			} catch (IOException e) {
				SessionManager.log("h264pack(): " + e, "red");
			}
		}

		Log.d(TAG, "H264 packetizer stopped !");

	}

	private void get_nal_unit() throws IOException, InterruptedException {

		// Read the 4-byte length prefix, then the NAL unit itself

		fill(0, 4);

		// A prefix whose top byte isn't 0 is skipped and the next four bytes are tried, so a unit
		// length must stay below 2^24.
		while (buffer[0] != 0) {
			fill(0, 4);

		}

		// Big-endian 32-bit length; for example, bytes 00 00 01 2C give 300.
		naluLength = buffer[3] & 0xFF | (buffer[2] & 0xFF) << 8
				| (buffer[1] & 0xFF) << 16 | (buffer[0] & 0xFF) << 24;

		// The unit overwrites the prefix at offset 0, leaving only the NAL unit in buffer, as
		// H264File expects.
		fill(0, naluLength);

	}

	private int fill(int offset, int length) throws IOException {

		int sum = 0, len;

		// read may return fewer bytes than asked, so the loop repeats until all have arrived, and
		// end of stream throws.
		while (sum < length) {
			len = is.read(buffer, offset + sum, length - sum);
			if (len < 0) {
				throw new IOException("End of stream");

			} else
				sum += len;

		}
		return sum;
	}

	public void setInputStream(InputStream inputStream) {
		is = inputStream;

	}

	public void pause() {
		paused = true;

	}

	public void resume() {
		paused = false;
	}

	public void set_start_time(long starttime) {
		this.starttime = starttime;

	}

}
