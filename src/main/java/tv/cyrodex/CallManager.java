/*
 * Rejects incoming calls while it is active. setActive registers or removes a listener for
 * call-state changes, and when the phone rings the listener reaches the telephony service's
 * endCall through reflection. A long toast then shows the caller's number, whether or not the
 * reflective call succeeded.
 */
package tv.cyrodex;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class CallManager {

	private TelephonyManager telephony;
	private Context ctx;
	private CallStateListener phoneStateListener;

	public CallManager(Context con) {

		ctx = con;

		telephony = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);

		phoneStateListener = new CallStateListener();
	}

	/**
	 * b is unboxed, so passing a null Boolean throws NullPointerException.
	 */
	public void setActive(Boolean b) {

		if(b)
			telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		else
			telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// called when someone is ringing to this phone

				try {
					TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

					// getITelephony is not public API, so it is looked up on the runtime class and
					// made accessible; any failure in these steps is only printed.
					Class<?> c = Class.forName(tm.getClass().getName());

					Method m = c.getDeclaredMethod("getITelephony");
					m.setAccessible(true);

					ITelephony telephonyService = (ITelephony)m.invoke(tm); //Получаем интерфейс вызова

					telephonyService.getClass().getMethod("endCall").invoke(telephonyService); //Сбрасываем входящий вызов
				} catch (Exception e) {
					e.printStackTrace();
				}

				// This is reached after a failed rejection too, because the catch falls through to
				// it.
				Toast.makeText(ctx, ctx.getString(R.string.incoming_call_rejected)+"\n"+incomingNumber, Toast.LENGTH_LONG).show();
			}
		}
	}
}
