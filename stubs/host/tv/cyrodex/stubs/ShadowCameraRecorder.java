// Stands in for the phone's MediaRecorder with the camera as video source and the H.264 encoder:
// to a path it writes a short MP4 (ftyp, mdat of length-prefixed NAL units, moov with avcC); to a
// file descriptor it writes ftyp and an open-ended mdat, then NAL units in real time until stop().
package tv.cyrodex.stubs;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.coremedia.iso.boxes.h264.AvcConfigurationBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.googlecode.mp4parser.h264.model.VUIParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shadows MediaRecorder so that start() runs a worker thread that emits one made-up H.264 unit per
 * frame time, sized from the bit rate. The worker runs until stop() clears the shared running flag
 * and joins it, or until the max duration passes, after which it calls the info listener. Units go
 * straight to a file descriptor as they are made. Units for a path are held in memory and written
 * as one MP4 when recording ends, with an avcC built from a generated SPS and PPS.
 */
@Implements(MediaRecorder.class)
public class ShadowCameraRecorder {
	@RealObject private MediaRecorder recorder;
	private String path;
	private FileDescriptor fd;
	private int width = 640, height = 480, frameRate = 30, bitRate = 1000000, maxDuration;
	private volatile MediaRecorder.OnInfoListener infoListener;
	private volatile boolean running;
	private Thread worker;
	private final List<byte[]> units = new ArrayList<>();
	private Camera camera;

	@Implementation protected void setOutputFile(String p) { path = p; fd = null; }
	@Implementation protected void setOutputFile(FileDescriptor f) { fd = f; path = null; }
	@Implementation protected void setVideoSize(int w, int h) { width = w; height = h; }
	@Implementation protected void setVideoFrameRate(int fps) { frameRate = fps; }
	@Implementation protected void setVideoEncodingBitRate(int bps) { bitRate = bps; }
	@Implementation protected void setMaxDuration(int ms) { maxDuration = ms; }
	@Implementation protected void setOnInfoListener(MediaRecorder.OnInfoListener l) { infoListener = l; }
	@Implementation protected void setCamera(Camera c) { camera = c; }
	/**
	 * setVideoSource, setOutputFormat, setVideoEncoder and setPreviewDisplay ignore their
	 * arguments in this stub. The output is always H.264 video in MP4, whatever format or encoder
	 * the app asks for.
	 */
	@Implementation protected void setVideoSource(int source) {}
	@Implementation protected void setOutputFormat(int format) {}
	@Implementation protected void setVideoEncoder(int encoder) {}
	@Implementation protected void setPreviewDisplay(Surface s) {}
	/**
	 * The size limit is ignored here, unlike MediaRecorder, which stops at the limit and reports
	 * MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED.
	 */
	@Implementation protected void setMaxFileSize(long bytes) {}
	/**
	 * prepare() checks nothing in this stub, while MediaRecorder throws IllegalStateException when
	 * it is called out of order.
	 */
	@Implementation protected void prepare() {}

	@Implementation
	protected void start() {
		final OutputStream out = fd == null ? null : new FileOutputStream(fd);
		if (camera != null) // recording previews a camera handed in, and leaves it previewing after stop
			camera.startPreview();
		units.clear();
		running = true;
		worker = new Thread(() -> record(out), "camera-recorder");
		worker.start();
	}

	@Implementation
	protected void stop() {
		running = false;
		try {
			if (worker != null) worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		worker = null;
	}

	/**
	 * MediaRecorder.reset() returns to the idle state and drops every setting. Here the size,
	 * rates, max duration and camera are kept.
	 */
	@Implementation protected void reset() { stop(); path = null; fd = null; infoListener = null; }
	@Implementation protected void release() { stop(); }

	/** Encodes one unit per 1/frameRate s until stop() or the max duration; the info event follows. */
	private void record(OutputStream out) {
		long t0 = System.nanoTime();
		boolean reached = false;
		try {
			for (int i = 0; running; i++) {
				long due = (i + 1) * 1000000000L / frameRate; // a frame comes out a frame time after capture
				long wait = t0 + due - System.nanoTime();
				if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				if (maxDuration > 0 && due > maxDuration * 1000000L) {
					reached = true;
					break;
				}
				byte[] unit = unit(i);
				if (out == null) {
					units.add(unit);
					continue;
				}
				if (i == 0) // a stream can't be sought back: the mdat is left open-ended (size 0)
					out.write(concat(box(ftyp()), new byte[] {0, 0, 0, 0, 'm', 'd', 'a', 't'}));
				out.write(unit); // one write per unit, so a reader that checks available() finds it whole
			}
			if (path != null) writeMp4();
		} catch (IOException | InterruptedException e) {
			// the pipe was closed, or the file could not be written: the recording ends
		}
		running = false;
		MediaRecorder.OnInfoListener l = infoListener;
		if (reached && l != null) l.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
	}

	/** A 4-byte big-endian length, then an IDR slice each second or a non-IDR slice between. */
	private byte[] unit(int i) {
		boolean idr = i % frameRate == 0;
		int size = bitRate / 8 / (frameRate + 4) * (idr ? 5 : 1); // a GOP is about bitRate/8 bytes
		byte[] u = new byte[4 + Math.max(size, 16)];
		Arrays.fill(u, (byte) 0xAA);
		ByteBuffer.wrap(u).putInt(u.length - 4);
		u[4] = (byte) (idr ? 0x65 : 0x41); // NAL header: type 5 (IDR) or 1 (non-IDR)
		u[5] = (byte) (idr ? 0x88 : 0x9A); // slice header: first_mb 0, slice_type 7 (I) or 5 (P), pps 0
		return u;
	}

	private void writeMp4() throws IOException {
		int n = units.size();
		byte[] sps = sps(width, height, frameRate), pps = pps();
		AvcConfigurationBox avcC = new AvcConfigurationBox();
		avcC.setConfigurationVersion(1);
		avcC.setAvcProfileIndication(sps[1] & 0xFF);
		avcC.setProfileCompatibility(sps[2] & 0xFF);
		avcC.setAvcLevelIndication(sps[3] & 0xFF);
		avcC.setLengthSizeMinusOne(3);
		avcC.setSequenceParameterSets(Collections.singletonList(sps));
		avcC.setPictureParameterSets(Collections.singletonList(pps));
		VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
		avc1.setDataReferenceIndex(1);
		avc1.setWidth(width);
		avc1.setHeight(height);
		avc1.setHorizresolution(72);
		avc1.setVertresolution(72);
		avc1.setFrameCount(1);
		avc1.setDepth(24);
		avc1.addBox(avcC);

		SampleDescriptionBox stsd = new SampleDescriptionBox();
		stsd.addBox(avc1);
		TimeToSampleBox stts = new TimeToSampleBox();
		stts.setEntries(Collections.singletonList(new TimeToSampleBox.Entry(n, 90000 / frameRate)));
		SampleSizeBox stsz = new SampleSizeBox();
		long[] sizes = new long[n], syncs = new long[(n + frameRate - 1) / frameRate];
		int mdatSize = 8;
		for (int i = 0; i < n; i++) {
			sizes[i] = units.get(i).length;
			mdatSize += units.get(i).length;
			if (i % frameRate == 0) syncs[i / frameRate] = i + 1;
		}
		stsz.setSampleSizes(sizes);
		SyncSampleBox stss = new SyncSampleBox();
		stss.setSampleNumber(syncs);
		SampleToChunkBox stsc = new SampleToChunkBox();
		stsc.setEntries(Collections.singletonList(new SampleToChunkBox.Entry(1, n, 1)));
		byte[] ftyp = box(ftyp());
		StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
		stco.setChunkOffsets(new long[] {ftyp.length + 8});
		SampleTableBox stbl = new SampleTableBox();
		for (com.coremedia.iso.boxes.Box b : Arrays.asList(stsd, stts, stsz, stss, stsc, stco)) stbl.addBox(b);

		MediaInformationBox minf = new MediaInformationBox();
		minf.addBox(new VideoMediaHeaderBox());
		minf.addBox(stbl);
		java.util.Date now = new java.util.Date();
		MediaHeaderBox mdhd = new MediaHeaderBox();
		mdhd.setCreationTime(now);
		mdhd.setModificationTime(now);
		mdhd.setTimescale(90000);
		mdhd.setDuration(n * 90000L / frameRate);
		HandlerBox hdlr = new HandlerBox();
		hdlr.setHandlerType("vide");
		hdlr.setName("VideoHandle");
		MediaBox mdia = new MediaBox();
		mdia.addBox(mdhd);
		mdia.addBox(hdlr);
		mdia.addBox(minf);
		TrackHeaderBox tkhd = new TrackHeaderBox();
		tkhd.setCreationTime(now);
		tkhd.setModificationTime(now);
		tkhd.setTrackId(1);
		tkhd.setEnabled(true);
		tkhd.setInMovie(true);
		tkhd.setDuration(n * 1000L / frameRate);
		tkhd.setWidth(width);
		tkhd.setHeight(height);
		TrackBox trak = new TrackBox();
		trak.addBox(tkhd);
		trak.addBox(mdia);
		MovieHeaderBox mvhd = new MovieHeaderBox();
		mvhd.setCreationTime(now);
		mvhd.setModificationTime(now);
		mvhd.setTimescale(1000);
		mvhd.setDuration(n * 1000L / frameRate);
		mvhd.setNextTrackId(2);
		MovieBox moov = new MovieBox();
		moov.addBox(mvhd);
		moov.addBox(trak);

		try (FileOutputStream file = new FileOutputStream(path)) {
			file.write(ftyp);
			file.write(ByteBuffer.allocate(8).putInt(mdatSize).put(new byte[] {'m', 'd', 'a', 't'}).array());
			for (byte[] u : units) file.write(u);
			FileChannel channel = file.getChannel();
			moov.getBox(channel);
		}
	}

	private static FileTypeBox ftyp() {
		return new FileTypeBox("mp42", 0, Arrays.asList("isom", "mp42"));
	}

	private static byte[] box(FileTypeBox b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.getBox(java.nio.channels.Channels.newChannel(out));
		return out.toByteArray();
	}

	/** Baseline SPS for the size and frame rate, with its NAL header (0x67), as in a phone's avcC. */
	static byte[] sps(int w, int h, int fps) throws IOException {
		SeqParameterSet s = new SeqParameterSet();
		s.profile_idc = 66;
		s.constraint_set_0_flag = true;
		s.constraint_set_1_flag = true;
		s.level_idc = w * h * fps > 10368000 ? 31 : 30;
		s.pic_order_cnt_type = 2;
		s.num_ref_frames = 1;
		s.pic_width_in_mbs_minus1 = (w + 15) / 16 - 1;
		s.pic_height_in_map_units_minus1 = (h + 15) / 16 - 1;
		s.frame_mbs_only_flag = true;
		s.direct_8x8_inference_flag = true;
		s.frame_crop_right_offset = ((w + 15) / 16 * 16 - w) / 2;
		s.frame_crop_bottom_offset = ((h + 15) / 16 * 16 - h) / 2;
		s.frame_cropping_flag = s.frame_crop_right_offset + s.frame_crop_bottom_offset > 0;
		s.vuiParams = new VUIParameters();
		s.vuiParams.timing_info_present_flag = true;
		s.vuiParams.num_units_in_tick = 1;
		s.vuiParams.time_scale = 2 * fps;
		s.vuiParams.fixed_frame_rate_flag = true;
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		s.write(rbsp);
		return nal(0x67, rbsp.toByteArray());
	}

	/** PPS 0 for SPS 0, with its NAL header (0x68). */
	static byte[] pps() throws IOException {
		PictureParameterSet p = new PictureParameterSet();
		p.deblocking_filter_control_present_flag = true;
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		p.write(rbsp);
		return nal(0x68, rbsp.toByteArray());
	}

	/** NAL header, then the payload with emulation prevention (0x03 after 00 00 before 00..03). */
	private static byte[] nal(int header, byte[] rbsp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		int zeros = 0;
		for (byte b : rbsp) {
			if (zeros >= 2 && (b & 0xFF) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
