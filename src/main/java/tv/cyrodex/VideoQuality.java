package tv.cyrodex;

/**
 * Resolution, frame rate and bit rate of the recorded H.264 video.
 */
public class VideoQuality {
	/**
	 * Plain fields with no checks; an unset value stays 0.
	 */
	public int resX;
	public int resY;
	public int frameRate;
	public int bitRate;
}
