/*
 * Handles a crash by writing the throwable's stack trace to a string and starting
 * CrashReportActivity with it under the "stacktrace" extra. It then kills its own process.
 */
package tv.cyrodex;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: hands the stack trace to CrashReportActivity, then ends the
 * process.
 */
public class UncaughtExc implements Thread.UncaughtExceptionHandler {

	private Context ctx;

	public UncaughtExc(Context context) {
		ctx = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));

		Intent intent = new Intent(ctx, CrashReportActivity.class);
		intent.putExtra("stacktrace", trace.toString());
		// Needed because ctx need not be an Activity, and starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);

		// Comes after startActivity, so the request has already been sent when the process ends.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
