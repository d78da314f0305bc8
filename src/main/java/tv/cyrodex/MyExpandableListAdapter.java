/*
 * Backs the contacts ExpandableListView with GroupItem headers and ContactItem rows, and keeps
 * running counts of selected phone and email entries, which it sends to
 * MyContacts.updateTotalInfo() after each change. Each row's checkbox toggles one contact, and
 * each header's button toggles a whole named group. Expanding and collapsing go through
 * MyContacts, which also scrolls the list. Because groups share ContactItem objects, a change made
 * in one group shows in every other group holding that item once its rows are redrawn.
 */
package tv.cyrodex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.cyrodex.MyContacts.ContactItem;
import tv.cyrodex.MyContacts.GroupItem;

public class MyExpandableListAdapter extends BaseExpandableListAdapter implements ExpandableListAdapter {
	private ArrayList<GroupItem> mGroups; 
	private Context ctx;
	/**
	 * Running counts of selected items by type. They change only through clicks in this adapter
	 * and are reset by clear().
	 */
	private int total_emails = 0, total_sms = 0;
	private MyContacts myContacts;
	 
	public MyExpandableListAdapter(Context ctx, ArrayList<GroupItem> groups, MyContacts myContacts) { 
		this.ctx = ctx;
		this.myContacts = myContacts;
	      mGroups = groups;
	    }

	    // групп
	    @Override
	    public int getGroupCount() {
	        return mGroups.size();
	    }
	    // kol. items в группе
	    @Override
	    public int getChildrenCount(int groupPosition) { 
	        return mGroups.get(groupPosition).getSize(); 
	    }
	    // get group by id
	    @Override
	    public Object getGroup(int groupPosition) {
	        return mGroups.get(groupPosition);
	    }
	    
	    // get child it of group
	    @Override
	    public ContactItem getChild(int groupPosition, int childPosition) {
	        return mGroups.get(groupPosition).getItem(childPosition);
	    }
	    // id группы
	   @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
		// id child
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }
	  //group view
		   @Override
	    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        View row = convertView;
	        if (row == null) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Recycled rows are reused, so a header layout is inflated only when there is
	            // nothing to recycle.
	            row = inflater.inflate(R.layout.combi_header_view, null);
	        }  

	        final GroupItem gr = mGroups.get(groupPosition);
          	
	        ImageView expand = (ImageView) row.findViewById(R.id.ivGrIndicator);
            if (isExpanded)
            	expand.setImageResource(R.drawable.n74_h_show_group);
            else 
            	expand.setImageResource(R.drawable.n74_show_group);
            // The listener is attached again on every bind, so it refers to the group now shown in
            // this recycled row.
            expand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Follows the list's own state, also when the group was expanded another way.
					if (isExpanded) {
						myContacts.collapse(groupPosition);
						gr.expanded = false;
					} else {
						myContacts.expand(groupPosition);
			          gr.expanded = true;
					}
				}
			});
	        
          	TextView textGroup   = (TextView) row.findViewById(R.id.contGrName);
          	final Button cb        = (Button) row.findViewById(R.id.btnContGr);
          	final ImageView sel_img       = (ImageView) row.findViewById(R.id.ivContChecked);

          	cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gr.name.equals("ALL CONTACTS")) {//'ALL CONTACTS'
						// do nothing !
					} else {
						// Every member is moved to the group's new state, and only members whose
						// state actually changes adjust a count. Example: selecting a group of
						// three that already has one selected email adds 2 to the counts.
						gr.selected = !gr.selected;
						sel_img.setVisibility(gr.selected ? View.VISIBLE : View.GONE);
						ArrayList<ContactItem> gr_list = mGroups.get(groupPosition).list;
						for (ContactItem item : gr_list) {
							if (item.selected != gr.selected) {
								// checking summary email/sms
								int diff = item.selected ? -1 : +1;
								// A type other than "email" counts as a phone number.
								if (item.type.equals("email")) total_emails += diff;
								else total_sms  += diff;
								item.selected = gr.selected;
							}
						}
						myContacts.updateTotalInfo(total_emails, total_sms);
						// Redraws the rows so their checkboxes show the new member states.
						MyExpandableListAdapter.this.notifyDataSetChanged();
						return;
					}
				}
			});
          	
          	if (gr.selected) sel_img.setVisibility(View.VISIBLE);
              else sel_img.setVisibility(View.GONE);
          	
          	// The group holding all contacts has no select button.
          	if (!gr.name.equals("ALL CONTACTS")) cb.setVisibility(View.VISIBLE);
          	else cb.setVisibility(View.GONE);
          	
          	textGroup.setText(gr.name);
          	return row;
      }

		 // child view
	 @Override
	    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
	                             ViewGroup parent) {
	        View row = convertView;
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.combi_row_view, null);
	        }
	        
	        final ContactItem contact = mGroups.get(groupPosition).list.get(childPosition);

	        TextView data = (TextView) row.findViewById(R.id.contData_);
	        TextView name = (TextView) row.findViewById(R.id.contName); 
	        final CheckBox cb   = (CheckBox) row.findViewById(R.id.cbFriendsSelected_); 
	        
	        // The checkbox is set from the model before the listener is replaced, because a
	        // recycled row still carries the previous contact's state and listener.
	        cb.setChecked(contact.selected);
	        cb.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					// checking summary email/sms
					int diff = contact.selected ? -1 : +1;
					if (contact.type.equals("phone"))
						total_sms += diff;
					else
						total_emails += diff;
					contact.selected = !contact.selected;
					myContacts.updateTotalInfo(total_emails, total_sms);
				}
			}); 
	        
	        cb.setChecked(contact.selected);
	        
	        // set datatype
	        String data_type = 
	        		contact.type.equals("email") ? 
	        		ctx.getString(R.string.email) + ": " :
	        		ctx.getString(R.string.tel) + ": ";
	        	
	        
	        data.setText(data_type + contact.data);
	        name.setText(contact.name);
	        return row;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

		public void clear() {
			// Only the counts are reset. Items stay selected unless the caller deselects them, as
			// ClearContacts() does.
			total_sms = 0;
			total_emails = 0;
		}

}
