/*
 * Fills session_list_row rows from CyrodexSession items. getView inflates a row only when no
 * recycled view is passed in, caches the row's child views in a ViewHolder kept in the view's tag,
 * and then rewrites the text, image, broken marker and checkbox from the item at that position.
 * The checkbox writes its state back into the item, so the selection is kept in the data list and
 * not in the recycled views.
 */
package tv.cyrodex;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for CyrodexSession rows, recycling row views through a ViewHolder stored in the
 * view's tag.
 */
public class UnsentSessionsAdapter extends ArrayAdapter
{
	private LayoutInflater inflater;
	private static final int RESOURCE = R.layout.session_list_row;
	private final static String TAG = "UnsentSessionsAdapter";


	public UnsentSessionsAdapter(Context context, ArrayList<CyrodexSession> data)
	{
		super(context, RESOURCE, data);
		inflater = LayoutInflater.from(context);
	}

	

	public void getSessionView()
	{

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A row is inflated and its children looked up only once; later calls reuse the holder
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(RESOURCE, null);
			holder = new ViewHolder();
			holder.nameTxVw = (TextView) convertView.findViewById(R.id.session_title);
			holder.descrTxVw = (TextView) convertView.findViewById(R.id.session_descr);
			holder.durTxVw = (TextView) convertView.findViewById(R.id.session_duration);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.selected_box);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CyrodexSession item = (CyrodexSession) getItem(position);

		// A null item still gets a filled row so the list can draw, with placeholder text and a
		// stock star image.
		if (item == null) {
			  Log.e(TAG, "Invalid category for position: " + position);
			  holder.nameTxVw.setText("Error!");
			  holder.descrTxVw.setText("");
			  holder.durTxVw.setText("");
			  holder.img.setBackgroundResource(android.R.drawable.btn_star);
		} else {	
			// Every 'T' in the name becomes a space, including letters that are part of the name
			// itself.
			holder.nameTxVw.setText(item.getName().replace("T", " "));
			// For upload 40, durations 12 and 30, this gives three lines ending in "duration: 12
			// (30) sec.".
			String s = "sent: "+item.getUpload()+"%\nlast modified: "+item.getMod().replace("T", " ")+"\nduration: "+item.getDur()+" ("+item.getDurTotal()+") sec.";
			holder.descrTxVw.setText(s);
			holder.img.setBackgroundDrawable(item.getImg());
			// Both branches set the visibility, because a recycled row keeps whatever the previous
			// item left on it.
			if(item.isBroken()){
				
				convertView.findViewById(R.id.unsent_tvBroken).setVisibility(View.VISIBLE);
			} else convertView.findViewById(R.id.unsent_tvBroken).setVisibility(View.GONE);
			
			// detach the recycled row's listener so it does not update the previous item
			holder.checkBox.setOnCheckedChangeListener(null);
			// The state is restored while no listener is attached, so setting it does not echo
			// back into the item.
			holder.checkBox.setChecked(item.isChecked());

			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					// The final item captured here is the one bound in this call, so each toggle
					// updates only that row's session.
					item.setChecked(b);
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so getView does not search the layout again on every recycle.
	 */
	static class ViewHolder
	{
		TextView nameTxVw, descrTxVw, durTxVw;
		ImageView img;
		CheckBox checkBox;
	}
}
