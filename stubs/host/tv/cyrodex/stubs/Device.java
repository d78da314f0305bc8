// Stands in for the phone around the app: two cameras (back, front) with their camcorder profiles,
// mounted external storage with free space, a device id, a battery, a connected WiFi network
// (setNetwork changes it) and a microphone that takes real time to record. The start command and the tests call Device.setUp(context) first.
package tv.cyrodex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
	private Device() {}

	public static void setUp(Context context) {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, profile(
					CamcorderProfile.QUALITY_HIGH, 3000000, 30, 1280, 720, 96000, 48000));
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, profile(
					CamcorderProfile.QUALITY_LOW, 256000, 15, 320, 240, 12200, 8000));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// an 8 GB card with 2 GB free, in blocks of ShadowStatFs.BLOCK_SIZE (4 KB)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 19, 1 << 19);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		setNetwork(context, true, false);
		ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
	}

	/** Connects or drops the WiFi and mobile networks; the active one is WiFi, else mobile. */
	public static void setNetwork(Context context, boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
		NetworkInfo mobileInfo = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	private static CamcorderProfile profile(int quality, int videoBitRate, int fps, int w, int h,
			int audioBitRate, int audioSampleRate) {
		return ShadowCamcorderProfile.createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
				MediaRecorder.VideoEncoder.H264, videoBitRate, fps, w, h, MediaRecorder.AudioEncoder.AAC,
				audioBitRate, audioSampleRate, 1);
	}

	/** 16-bit mono: each read takes the real time of the samples it returns, a 440 Hz tone. */
	static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private static long sample; // one microphone: the tone runs on across reads
		private final int rate;

		Microphone(int rate) {
			this.rate = rate;
		}

		@Override
		public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
			int n = len / 2;
			try {
				// The blocking flag is ignored: each read sleeps for the duration of its samples,
				// whereas a real AudioRecord in non-blocking mode returns at once.
				Thread.sleep(n * 1000L / rate);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (int i = 0; i < n; i++, sample++) {
				short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * sample / rate));
				b[off + 2 * i] = (byte) v;
				b[off + 2 * i + 1] = (byte) (v >> 8);
			}
			return 2 * n;
		}
	}
}
