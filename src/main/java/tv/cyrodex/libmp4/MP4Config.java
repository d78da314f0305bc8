package tv.cyrodex.libmp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.h264.AvcConfigurationBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The H.264 parameter sets (SPS and PPS) held in the avcC box of an MP4 file.
 */
public class MP4Config {

	private byte[] sps;
	private byte[] pps;

	/** Throws IOException when the file is missing or holds no avcC box with both sets. */
	public MP4Config(File mp4) throws IOException {
		IsoFile isoFile = new IsoFile(new FileDataSourceImpl(mp4));
		try {
			// The true flag searches nested boxes, since avcC sits deep inside the track's sample
			// description.
			List<AvcConfigurationBox> boxes = isoFile.getBoxes(AvcConfigurationBox.class, true);
			if (boxes.isEmpty()
					|| boxes.get(0).getSequenceParameterSets().isEmpty()
					|| boxes.get(0).getPictureParameterSets().isEmpty())
				throw new IOException("no avcC parameter sets in " + mp4);
			// Only the first avcC box and its first SPS and PPS are kept.
			sps = boxes.get(0).getSequenceParameterSets().get(0);
			pps = boxes.get(0).getPictureParameterSets().get(0);
		} finally {
			// Closed on every path, including when the sets are missing.
			isoFile.close();
		}
	}

	public byte[] getSPS() {
		return sps;
	}

	public byte[] getPPS() {
		return pps;
	}
}
