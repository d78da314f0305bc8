/*
 * Shows a non-cancelable full-screen crash dialog and, when the user taps OK, uploads a report.
 * The report holds the stack trace passed in the launching intent, device details saved in the
 * default shared preferences, and the contents of the app's log file. The upload runs on a
 * background thread, and the activity finishes right away without waiting for it.
 */
package tv.cyrodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;

public class CrashReportActivity extends Activity {
	private String stacktrace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds content; the window
		// rejects the request once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.crash_report);

		// Allow the log file to be read on the UI thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Intent intent = getIntent();
		// The trace arrives as the "stacktrace" string extra and is null when the launching intent
		// carries no such extra.
		final String stacktrace = intent.getStringExtra("stacktrace");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Sorry...!\n");
		builder.create();

		builder.setPositiveButton("OK", new OnClickListener() {
			private SharedPreferences settings;

			public void onClick(DialogInterface dialog, int which) {

				// ts is milliseconds since boot. It is sent as actionTime and is also joined with
				// the IMEI to form the key: imei "123" with ts 5000 passes "1235000" to Utils.md5.
				final long ts = SystemClock.elapsedRealtime();
				settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// A missing preference falls back to an empty string, so the report is still sent
				// with that field blank.
				final String imei = settings.getString("imei", "");
				final String email = settings.getString("userId", "");
				final String model = settings.getString("model", "");

				// getExternalFilesDir returns null when external storage is unavailable; the
				// log then can't be read and the report goes without it.
				File logfile = new File(getExternalFilesDir(null), "log.htm");

				BufferedReader br;
				// The whole log is loaded here, before the thread starts, so the thread only reads
				// a finished string; the builder is final so the thread can capture it.
				final StringBuilder sb = new StringBuilder();

				try {
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(logfile)));
					String line;
					while ((line = br.readLine()) != null) {
						// readLine strips line endings, so each line gets "\n" back; the last line
						// always ends with a newline.
						sb.append(line).append("\n");
					}
					br.close();
				} catch (IOException e) {
					// A missing or unreadable log is only printed, and the report goes out with
					// whatever was read, possibly nothing.
					e.printStackTrace();
				}

				new Thread(new Runnable() {
					public void run() {
						try {

							// Keys and values pair by position, so both arrays must keep the same
							// length and order.
							new HTTP_Connection("http://crash.example/app/")
									.postCrashMessage("crash", new String[] {
											"key", "actionTime", "email",
											"data", "log", "model", "deviceId",
											"type" }, new String[] {
											Utils.md5(imei + "" + ts),
											ts + "", email, stacktrace,
											sb.toString(), model, imei,
											"android" });

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}).start();

				// The activity closes at once; the upload thread keeps running on its own.
				CrashReportActivity.this.finish();

			}
		});

		builder.setMessage("Unfortunately, This application has stopped");
		builder.setCancelable(false).show();

		return;
	}

}
