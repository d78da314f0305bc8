/*
 * A dialog that lists the given strings as radio buttons, preselecting the one at pos. It keeps
 * pos equal to the index of the checked button. OK passes pos to the listener's ready and Cancel
 * calls cancelled; both then dismiss the dialog.
 */
package tv.cyrodex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public class RadioGroupDialog extends Dialog {
    private DialogListener mReadyListener;
    private Context mContext;
    private RadioGroup rgVideoRes;
    private List<String> list;
    private static SharedPreferences settings;
    private SharedPreferences.Editor ed;
    private int pos;

    /**
     * If currentPos is outside 0 to size-1, no button starts out checked.
     */
    public RadioGroupDialog(Context ctx, DialogListener readyListener, List<String> mList,int currentPos) {
        super(ctx);
        mReadyListener = readyListener;
        mContext = ctx;
        list=mList;
        pos=currentPos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        setContentView(R.layout.radio_group_dialog);

        Button buttonOK = (Button) findViewById(R.id.dialogOK);
        Button buttonCancel = (Button)findViewById(R.id.dialogCancel);
        rgVideoRes = (RadioGroup) findViewById(R.id.rgVideoModes);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the user changed nothing, this passes the initial currentPos back unchanged.
                mReadyListener.ready(pos);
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

        // fill RadioGroup Dialog contents:
        for (int i = 0; i < list.size(); i++) {
            RadioButton button = new RadioButton(mContext);
            button.setText(list.get(i));
            rgVideoRes.addView(button);
            // The change listener is attached only after the loop, so this preselection does not
            // run it.
            if (i==pos) button.setChecked(true);
        }

        rgVideoRes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,
                                         int checkedId) {
                int radioButtonID = group.getCheckedRadioButtonId();
                View radioButton = group.findViewById(radioButtonID);
                // The child index equals the list index as long as the group holds only the
                // buttons added above, in list order.
                pos = group.indexOfChild(radioButton); // index of the chosen button
            }
        });

    }
    public interface DialogListener {
        public void ready(int n);  // ready callback
        public void cancelled();  // cancel callback
    }


}
