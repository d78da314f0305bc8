/*
 * Downloads an image on a background thread, saves a copy in the app's cache directory and then
 * shows the decoded bitmap in an ImageView. doInBackground first writes the file through getFile,
 * then opens the URL a second time to decode the bitmap. onPostExecute sets the result on the UI
 * thread, but only if the view has not been collected.
 */
package tv.cyrodex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

	private Bitmap bitmap;
	private WeakReference<ImageView> imageViewReference;
	private Context ctx;

	public DownloadImageAsyncTask(ImageView imageView, Context context) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		ctx = context;
	}

	private void getFile(String image_url) {
		String fileName = image_url.substring(
				image_url.lastIndexOf('/') + 1, image_url.length());
		try {

			URL url = new URL(image_url);
			URLConnection cn = url.openConnection();
			cn.connect();
			InputStream stream = cn.getInputStream();

			// create a file in the cache directory
			File cacheDir = ctx.getCacheDir();
			File downloadingMediaFile = new File(cacheDir, fileName);

			FileOutputStream out = new FileOutputStream(downloadingMediaFile);

			byte buf[] = new byte[16384];

			// Copies in 16 KB chunks and stops when read returns -1 at end of stream; a read of 0
			// also stops the copy.
			do {
				int numread = stream.read(buf);

				if (numread <= 0) {
					break;
				}

				out.write(buf, 0, numread);

			} while (true);
			out.close();
			stream.close();

		} catch (MalformedURLException e) {
			// Failures are only printed, and doInBackground still goes on to decode from the URL.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String image_url = params[0];
		try {
			SessionManager.log("browser icon download : "+image_url,"yellow");
			
			URL imageURL = new URL(image_url);
			getFile(image_url);
			// The bitmap is decoded from a fresh stream rather than from the cached file, so the
			// image is fetched twice. decodeStream yields null for data it can't decode.
			bitmap = BitmapFactory.decodeStream(imageURL.openStream());
		} catch (IOException e) {
			// Any I/O failure returns null, and onPostExecute then clears the view's image.
			bitmap = null;
		}
		return bitmap;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		SessionManager.log("browser icon download : done","yellow");
		
		// The view may have been collected while the download ran; the result is then dropped.
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
