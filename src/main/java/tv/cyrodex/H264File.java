/*
 * Writes NAL units handed in through a shared buffer into numbered fragment files under the
 * session data path, each unit preceded by a 00 00 00 01 start code. The caller fills the array
 * from getBuffer and then calls send with the unit's length. From the second frame accepted by
 * isH264iFrame on, each such frame closes the current fragment and writes a matching "dataN.sps"
 * file with the SPS and PPS. The split also appends frame counts and durations to SessionManager's
 * lists and releases videosync. close ends the last fragment the same way.
 */
package tv.cyrodex;

import android.os.Handler;
import android.util.Log;

import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.googlecode.mp4parser.h264.model.VUIParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class H264File {

	/**
	 * This is the size of the shared buffer, so it is the largest NAL unit a single send can
	 * write.
	 */
	public final static int FILE_SIZE_MAX = 500000;
	static long lasttime;

	private int total_frames;
	private long videoTime;
	private long iFrameDur;
	private int frames;

	private float fps;
	private float fps_avarage;

	private int fragment;
	private int blocks = 0;
	private long blockDur = 0;

	private File out;

	private FileOutputStream fos;
	private byte[] buffer;
	static long starttime;

	private String dataPath;

	private String type;
	private VUIParameters vui;
	private byte[] sps;

	public H264File(String type, Handler handler, long ts) throws IOException {

		buffer = new byte[FILE_SIZE_MAX];

		Log.v("Video Stream " + type, "----------started-----------");

		this.dataPath = SessionManager.getDataPath();

		out = new File(this.dataPath, "data1." + type);

		fos = new FileOutputStream(out);

		this.type = type;

		frames = 0;
		fragment = 1;
		lasttime = ts;
		starttime = ts;
		
	}

	/**
	 * Rewrites SessionManager's SPS with VUI timing, so that the frame rate measured over the
	 * current fragment is stored in the stream.
	 */
	private void SetVUIP() {
		sps = SessionManager.sps;

		try {

			// A zero duration is raised to 1 ms so the division below can't divide by zero.
			if (blockDur == 0)
				blockDur = 1;

			// sps[0] is the NAL header byte, so parsing starts after it.
			SeqParameterSet spsParams = SeqParameterSet.read(new ByteArrayInputStream(
					sps, 1, sps.length - 1));

			vui = spsParams.vuiParams = new VUIParameters();
			vui.timing_info_present_flag = true;
			vui.fixed_frame_rate_flag = true;
			// Example: 50 frames over 2000 ms give 50*2*1000*1000/2000 = 50000. With 1000 units
			// per tick, H.264 derives 50000/(2*1000) = 25 fps.
			int scale = (int) (frames * 2 * 1000 * 1000 / (blockDur));  
			vui.time_scale = scale;

			vui.num_units_in_tick = 1000;

			ByteArrayOutputStream baas = new ByteArrayOutputStream();
			// The header byte goes back in front of the re-encoded set.
			baas.write(sps[0]);
			spsParams.write(baas);
			sps = baas.toByteArray();

			Log.v("vuui_params", "scale: " + scale + "| n_unit_in_tick: "
					+ vui.num_units_in_tick);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes start code + SPS and start code + PPS to "dataN.sps". setNextFile calls this before
	 * incrementing fragment, so N is the number of the fragment just closed.
	 */
	public void writeHeader() throws IOException {
		SetVUIP();

		out = new File(this.dataPath, "data" + fragment + ".sps");

		fos = new FileOutputStream(out);

		fos.write(new byte[] { 0, 0, 0, 1 });

		fos.write(sps, 0, sps.length);

		fos.write(new byte[] { 0, 0, 0, 1 });

		fos.write(SessionManager.mp4config.getPPS(), 0,
				SessionManager.mp4config.getPPS().length);

		fos.flush();
		fos.close();

	}

	boolean setNextFile() throws IOException {

		fos.flush();
		fos.close();

		this.writeHeader();
		fragment++;

		// blockDur is at least 1 here, since SetVUIP raised a zero; for example, 50 frames in 2000
		// ms give 25.0.
		fps = (float) (frames * 1000) / (blockDur);

		SessionManager
				.log("-> new video fragment: " + SessionManager.inFileNum
						+ "." + type + " - done | fragment dur: " + blockDur
						+ " (" + videoTime + ") | frames: " + frames + "("
						+ total_frames + ") | fps: " + fps + "("
						+ fps_avarage + ")", "#bbeeee");

		SessionManager.video_frames.add(frames);
		SessionManager.video_duration.add(blockDur);
		SessionManager.video_frames_total.add(total_frames);
		SessionManager.video_duration_total.add(videoTime);

		// Released only after all four lists have been appended, so whoever waits on it finds the
		// finished fragment's entries.
		SessionManager.videosync.release();

		// The counters restart for the fragment that opens below.
		frames = 0;
		blockDur = 0;

		out = new File(this.dataPath, "data" + fragment + "." + type);
		fos = new FileOutputStream(out);

		return true;
	}

	/**
	 * Durations are added before the split check, so on a split the current unit's duration counts
	 * toward the fragment being closed.
	 */
	public void send(int length, long duration, long ts) throws IOException {

		videoTime += duration;
		iFrameDur += duration;
		blockDur += duration;

		if (isH264iFrame()) {
			// The first accepted frame zeroes the counters, so time before it isn't counted.
			if (blocks == 0) {
				blockDur = 0;
				videoTime = 0;
				SessionManager.log(
						" +------ blockdur=0 " + blockDur, "#bbeeee");
			}

			SessionManager.log(" -> i-Frame dur: | " + iFrameDur
					+ " | videotime:" + videoTime, "#bbeeee");

			blocks++;

			// blocks stays at 1 after the first split, so each later accepted frame starts a new
			// fragment; the frame itself is then written into the new file below.
			if (blocks == 2) {
				SessionManager.next_ready = true;
				blocks = 1;
				setNextFile();
			}

			iFrameDur = 0;
		}

		// The start code takes the place of the length prefix the caller stripped.
		fos.write(new byte[] { 0, 0, 0, 1 });
		fos.write(buffer, 0, length);

		frames++;
		total_frames++;

	}

	/**
	 * The low five bits of the first byte give the NAL unit type, and type 5 (IDR slice) always
	 * counts. The remaining tests look at the second byte, a signed value, on its own.
	 */
	public boolean isH264iFrame() {
		int fragment_type = buffer[0] & 0x1F;

		byte id = buffer[1];

		return (fragment_type == 1 && id >> 4 == 11)
				|| id >> 2 == 37
				|| id == -120
				|| id == -118
				|| fragment_type == 5;
	}

	/**
	 * Ends the last fragment like a split, which also opens a new, empty next file; that file is
	 * closed here.
	 */
	public void close() throws IOException {
		setNextFile();
		fos.flush();
		fos.close();
	}

	public void setDestination(InetAddress dest, int dport) {
	}

	/**
	 * The array itself is returned, so the caller writes each NAL unit directly into it before
	 * calling send.
	 */
	public byte[] getBuffer() {
		return buffer;
	}


}
