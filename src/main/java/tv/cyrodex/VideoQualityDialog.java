/*
 * Lets the user choose a video bitrate step from 0 to 10 on a seek bar, showing the matching kbps
 * from CameraView as the bar moves. The bar starts at the current step from CameraView. OK writes
 * the chosen step back to CameraView and to default SharedPreferences under a per-camera key, then
 * calls the listener's ready(0). Cancel calls cancelled(). Both buttons dismiss the dialog, and
 * both call the listener passed to the constructor.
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
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoQualityDialog extends Dialog 
{
	private Context mContext;
	private SeekBar mBitRateValue;
	private CheckBox mActive;
	private ArrayList<String> mList, mPriceList, mBitRateValueList;
	private DialogListener mReadyListener;

	/**
	 * Holds a step index for the seek bar, not a rate in bits per second; CameraView maps it to a
	 * rate.
	 */
	int bitrate;
	private static SharedPreferences settings;
	private SharedPreferences.Editor ed;
	
	public VideoQualityDialog(Context context, DialogListener readyListener)
	{
		super(context);
		this.mReadyListener = readyListener;
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

		this.setContentView(R.layout.video_quality_dialog);

		mBitRateValue = (SeekBar) findViewById(R.id.sbVidQuality);
		// Gives eleven positions, 0 through 10.
		mBitRateValue.setMax(10);
		mBitRateValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				bitrate = mBitRateValue.getProgress();
				TextView tv = (TextView)findViewById(R.id.tvVidQuality);
				// The rate for the step is divided by 1000, so a rate of 500000 shows as "500
				// kbps".
				tv.setText(CameraView.getTempBitrate(bitrate)/1000+" kbps");				
			}
		});
		// The listener is attached first, so this setProgress may already refresh the label; the
		// next lines set it from the current rate in any case.
		bitrate = CameraView.getCurrBitrateId();
		mBitRateValue.setProgress(bitrate);
		TextView tv = (TextView)findViewById(R.id.tvVidQuality);
		tv.setText(CameraView.getCurrBitrate()/1000+" kbps");

		Button buttonOK = (Button) findViewById(R.id.dialogOK);
		Button buttonCancel = (Button) findViewById(R.id.dialogCancel);

		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CameraView.setCurrBitrate(bitrate);
				// For camera id 1 the key is "video_bitrate_1", so each camera keeps its own step;
				// commit writes synchronously.
				ed.putInt("video_bitrate_" + CameraView.getCameraId(), bitrate).commit();
				mReadyListener.ready(0);
				dismiss();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mReadyListener.cancelled();
				dismiss();
			}
		});

	}

	/**
	 * Callback for the dialog's result; ready always receives 0 here.
	 */
	public interface DialogListener
	{
		void ready(int n);

		void cancelled();
	}

}
