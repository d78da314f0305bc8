/*
 * A dialog for the paid-mode settings: preview time from a seek bar (3 to 10 s), price from a seek
 * bar (1 to 9 €) and an active checkbox. It loads "paidTime", "paidPrice" and "paidActivated" from
 * the default preferences and keeps the fields in sync through listeners. OK writes all three back
 * and calls ready(0); Cancel calls cancelled without saving. PrivacyFragment reads "paidActivated"
 * to decide whether PAID is offered.
 */
package tv.cyrodex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerDialog extends Dialog {
    private DialogListener mReadyListener;
    private Context mContext;
    private ArrayList<String> mList;
    private static SharedPreferences settings;
    private SharedPreferences.Editor ed;
    private CheckBox mActive;
    int price;
    private ArrayList<String> mPriceList, mTimeList;
    int time;
    boolean active;
    private SeekBar mTime;
    private SeekBar mPrice;

    public SpinnerDialog(Context context, DialogListener readyListener) {
        super(context);
        mReadyListener = readyListener;
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        setContentView(R.layout.spinner_dialog);

        mTime = (SeekBar) findViewById(R.id.sbPaidTime);
        mPrice = (SeekBar) findViewById(R.id.sbPaidPrice);
        mActive = (CheckBox) findViewById(R.id.switchPaidActive);

        mActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                active = isChecked;
            }
        });
        // The maximums combine with the offsets below: 0 to 7 plus 3 gives 3 to 10 seconds, and 0
        // to 8 plus 1 gives 1 to 9 euros.
        int timeMax =7;
        int priceMax =8;
        mTime.setMax(timeMax);
        mPrice.setMax(priceMax);
        mTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update TextView here with value
                time= mTime.getProgress()+3;
                ((TextView) findViewById(R.id.tvPaidTime)).setText(
                        mContext.getString(R.string.preview_time)
                                +" ("+time+" "+mContext.getString(R.string.sec)+".)");
            }
        });
        mPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update TextView here with value
                price= mPrice.getProgress()+1;
                ((TextView) findViewById(R.id.tvPaidPrice)).setText(
                        mContext.getString(R.string.preview_price)+" ("+price+" \u20ac)");
            }
        });


        // Missing keys read as 0. The listeners are already attached, so setProgress reruns them
        // when progress changes: a stored time of 5 sets progress 2, and the listener computes 2 +
        // 3 = 5 again. A stored 0 gives -3, which the seek bar clamps to 0, its starting value, so
        // no callback fires and time stays 0.
        time = settings.getInt("paidTime",0);
        price = settings.getInt("paidPrice",0);
        active = settings.getBoolean("paidActivated",false);
        mTime.setProgress(time-3);
        mPrice.setProgress(price-1);
        // The checkbox listener fires only on a change, and active already holds the stored value.
        mActive.setChecked(active);
        ((TextView) findViewById(R.id.tvPaidPrice)).
                setText( mContext.getString(R.string.preview_price)+" ("+price+" \u20ac)");
        ((TextView) findViewById(R.id.tvPaidTime)).
                setText( mContext.getString(R.string.preview_time)
                                +" ("+time+" "+mContext.getString(R.string.sec)+".)");

        Button buttonOK = (Button) findViewById(R.id.dialogOK);
        Button buttonCancel = (Button)findViewById(R.id.dialogCancel);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each commit writes synchronously, so all three values are saved before ready(0)
                // lets the listener read them.
                ed.putInt("paidTime",time).commit();
                ed.putInt("paidPrice",price).commit();
                ed.putBoolean("paidActivated",active).commit();
                mReadyListener.ready(0);
                dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReadyListener.cancelled();
                dismiss();
            }
        });

    }
    public interface DialogListener {
        public void ready(int n);  // ready callback
        public void cancelled();  // cancel callback
    }


}
