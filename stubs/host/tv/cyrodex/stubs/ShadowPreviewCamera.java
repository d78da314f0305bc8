// Stands in for the phone's camera (android.hardware.Camera): Robolectric's ShadowCamera, with the
// parameters a phone reports (video and preview sizes, zoom, continuous-video focus, torch), and
// preview frames (NV21, w*h*3/2 bytes) delivered on the main looper at the preview frame rate while
// a preview callback is set and the preview runs.
package tv.cyrodex.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {
	private static final String SIZES = "1280x720,720x480,640x480,640x360,320x240";
	@RealObject private Camera camera;
	private volatile Camera.PreviewCallback callback;
	private volatile boolean previewing, framePending;

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = super.getParameters();
		if (p.get("video-size-values") == null) {
			p.set("video-size-values", SIZES);
			p.set("preview-size-values", SIZES);
			p.set("focus-mode-values", "auto,continuous-video");
			p.set("flash-mode-values", "off,auto,on,torch");
			p.set("flash-mode", "off");
			p.set("zoom-supported", "true");
			p.set("max-zoom", "60");
			p.set("zoom", "0");
		}
		return p;
	}

	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback cb) {
		super.setPreviewCallback(cb);
		callback = cb;
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		if (previewing) return;
		previewing = true;
		final int fps = getParameters().getPreviewFrameRate();
		Thread t = new Thread(() -> {
			try {
				while (previewing) {
					Thread.sleep(1000 / fps);
					if (callback != null && !framePending) { // a busy app misses frames, as on a phone
						framePending = true;
						new Handler(Looper.getMainLooper()).post(this::deliverFrame);
					}
				}
			} catch (InterruptedException e) {
				// preview ends
			}
		}, "camera-preview");
		t.setDaemon(true);
		t.start();
	}

	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		previewing = false;
	}

	@Implementation
	protected void release() {
		super.release();
		previewing = false;
	}

	private void deliverFrame() {
		framePending = false;
		Camera.PreviewCallback cb = callback;
		if (!previewing || cb == null) return;
		Camera.Size s = getParameters().getPreviewSize();
		byte[] nv21 = new byte[s.width * s.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128); // mid grey
		cb.onPreviewFrame(nv21, camera);
	}
}
