package tv.cyrodex;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows images from URLs in views, each through a DownloadImageAsyncTask.
 */
public class ImageLoader {

	private Context ctx;

	public ImageLoader(Context context) {
		ctx = context;
	}

	/**
	 * Every call starts its own task, even for a URL shown before.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		new DownloadImageAsyncTask(imageView, ctx).execute(url);
	}
}
