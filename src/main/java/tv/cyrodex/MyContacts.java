/*
 * Loads phone numbers and email addresses from the Android contacts provider, sorts them into the
 * user's contact groups, and drives an expandable list where the user picks SMS and email
 * recipients. fillList() must run before startGUI(), because showFirst() builds its adapter over
 * groups and ClearContacts() reads groups.get(0). Loading runs prepGroups() for group memberships,
 * turns each distinct address or number into a ContactItem, puts them all, sorted by name, into an
 * "ALL CONTACTS" group at index 0, and then has fillGroups() add one group per group title. The
 * adapter reports selection counts through updateTotalInfo(), and collect() turns the selected
 * items of group 0 into the address lists the caller reads.
 */
package tv.cyrodex;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MyContacts {
	
	
	protected static final String TAG = "Contacts";
	private boolean contactListReady = false;
	private ExpandableListView list;
	private MyExpandableListAdapter elv_adapter;
	private Button btn_back,  btn_groups;
	private Context ctx;
	private EditText et_search;
	private Button cbSMS, cbEmail, btnAdd, btnContSearchBack;
	/**
	 * Number of addresses to invite. updateTotalInfo() resets it to emails + sms, and the two type
	 * buttons then take their own count off or put it back.
	 */
	private int total2invite;
	/**
	 * Latest selected email and phone counts from the adapter. The type-button listeners add or
	 * subtract them from total2invite.
	 */
	private int emails, sms;
	private TextView tvEmail, tvSMS;

	long index = 0;
	private long myContactsGroupId;
	/**
	 * Pairs of contact id and group id for every membership outside the "My Contacts" groups,
	 * built by prepGroups() and scanned by Item2Group().
	 */
	private ArrayList<ContactId2GroupId> cont2grId;
	private ArrayList<Long> myContactsGroupIds;
	private ArrayList<ContactItem> contactItemList;
	/**
	 * One entry per contact per group it belongs to. fillGroups() sorts this by group id before it
	 * splits it into groups.
	 */
	private ArrayList<Item2GroupId> item2group;
	/**
	 * Index 0 holds every contact. Later entries are named groups whose lists hold the same
	 * ContactItem objects, so selecting an item in one group selects it in all of them.
	 */
	private ArrayList<GroupItem> groups;
	HashMap<String, String> temp;
	
	/**
	 * Filled by collect(). emailList and emailWhoList are added to together, so their indices
	 * match.
	 */
	ArrayList<String> smsList, emailList, smsWhoList,emailWhoList;
	/**
	 * Set at the end of fillList() and checked by showFirst().
	 */
	private boolean dataReady = false;
	private RelativeLayout ll_contacts_btns;
	private LinearLayout ll_contacts;
	private Handler handler;

	/**
	 * Lists are created here so that collect() and ClearContacts() can clear them before
	 * fillList() has run. The handler receives MSG_CONTACTS_READY when loading ends and
	 * MSG_CONTACTS_CLOSE when the back button is pressed.
	 */
	public MyContacts(Context ctx, Handler handler) {
		super();
		this.ctx = ctx;
		smsList = new ArrayList<String>();
		smsWhoList = new ArrayList<String>();
		emailList = new ArrayList<String>();
		emailWhoList = new ArrayList<String>();
		this.handler = handler;
	}

	/**
	 * initialize variables and internal GUI - listeners and components
	 * @param minimizedLL layout holding the contacts views
	 */
	void startGUI(View minimizedLL) {
		
		// Loading is over by the time the GUI is built, so the progress layout is hidden.
		minimizedLL.findViewById(R.id.llContactsLoading).setVisibility(View.GONE);

		list = (ExpandableListView) minimizedLL.findViewById(R.id.friendsList);
		// setting onclick on Contacts & Groups
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				InputMethodManager in = (InputMethodManager) 
						ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);	
			}
		});
		
		
		
		btnAdd = (Button)   minimizedLL.findViewById(R.id.btnContactsAdd);
		
		// listneres for checkboxes actions: email & sms
		cbEmail = (Button)   minimizedLL.findViewById(R.id.cb_ContactsEmail);
		// Selecting is refused when no email address is selected, so total2invite only ever gains
		// counts that exist. Example: after updateTotalInfo(3, 2) the total is 5; deselecting
		// email gives 2, and selecting it again gives 5.
		cbEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (!cbEmail.isSelected()) {
					// checked
					if (emails > 0) {
						cbEmail.setSelected(true);
						// increment total contacts
						total2invite = total2invite + emails;
					}
				} else {
					// was checked - remove
					cbEmail.setSelected(false);
					// dekrement total contacts
					total2invite = total2invite - emails;
				}
			}
		});

		cbSMS = (Button)   minimizedLL.findViewById(R.id.cb_ContactsSMS);
		// Same toggle as the email button, applied to the phone count.
		cbSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (!cbSMS.isSelected()) {
					// checked
					if (sms > 0) {
						cbSMS.setSelected(true);
						// increment total contacts
						total2invite = total2invite + sms;
					}
				} else {
					// was checked - remove
					cbSMS.setSelected(false);
					// dekrement total contacts
					total2invite = total2invite - sms;
				}
			}
		});
		// textual info about number of items...
		tvEmail = (TextView) minimizedLL.findViewById(R.id.tvContEmail);
		tvSMS = (TextView) minimizedLL.findViewById(R.id.tvContSMS);
		ll_contacts = (LinearLayout) minimizedLL.findViewById(R.id.llContactsContacts);
		ll_contacts_btns = (RelativeLayout) minimizedLL.findViewById(R.id.llContactsBtns);
		// adding button to close contacts
		
		btn_back = (Button)   minimizedLL.findViewById(R.id.btnContactsBack);
		btn_back.setOnClickListener(new View.OnClickListener() {
    		// if back from contacts, - close contacts
			@Override
			public void onClick(View v) { 
				handler.obtainMessage(MainActivity.MSG_CONTACTS_CLOSE).sendToTarget();
			}
		});
		
		// making possible to view Contacts list in Group order
		btn_groups 	= (Button) minimizedLL.findViewById(R.id.btnFriendsGroups);
		btn_groups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// b is true when switching into contacts mode. In that mode the list scrolls past
				// group 0 instead of being rebuilt.
				boolean b = !btn_groups.isSelected();
				if (b) {
					// setting Contacts 
					int offset = 0;
					// setSelection takes a flat position. With group 0 expanded and 120 children,
					// the first named group's header sits at 0 + 120 + 1 = 121.
					if (groups.get(0).expanded) offset = elv_adapter.getChildrenCount(0);
					list.setSelection(offset + 1);
				    btn_groups.setText(R.string.contacts);
				} else {
					// setting Groups
				    btn_groups.setText(R.string.groups);
					// Switching back rebuilds the full list through showFirst(), which also resets
					// this button's text and state.
					showFirst();
				}
				btn_groups.setSelected(b);
			}
		});
		
		// back from search results
		btnContSearchBack = (Button) minimizedLL.findViewById(R.id.btnContSearchBack);
		btnContSearchBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFirst();
			}
		});
		
		// edittext for searching contacts
		et_search = (EditText) minimizedLL.findViewById(R.id.etContactsSearch);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke re-runs the search against the in-memory lists, without querying
				// the provider again.
				fillAutocompleteList(s.toString());
			}
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		});
		et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus)  {
				// closing keyboard for any of buttons  
				if (v.getId() == R.id.etContactsSearch && !hasFocus) {
					InputMethodManager imm = (InputMethodManager) 
							ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		// filling contacts with info
		showFirst();
	
		// Starts every opening of the view with no selection and zero counts.
		ClearContacts();
	}
	
	void ClearContacts() {
		// clear lists
		smsList.clear();
		smsWhoList.clear();
		emailList.clear();
		emailWhoList.clear();
		// clear info about number of items...
		updateTotalInfo(0,0);
		// clear adapter info
		elv_adapter.clear(); 
		// changing list of contacts - clearing selection !!!!
		for (MyContacts.ContactItem item : groups.get(0).list) {
			item.selected = false;
		}
	}
	
	void fillAutocompleteList(String filter) {
		// An empty filter restores the full list. A one-character filter leaves the current list
		// as it is. Two or more characters switch to search mode.
		if (filter.equals(""))
			showFirst();
		else if (filter.length() >= 2) {
			btnContSearchBack.setVisibility(View.VISIBLE);
			btn_back.setVisibility(View.GONE);
			btn_groups.setVisibility(View.GONE);
			
			int matches = 0;
			ArrayList<GroupItem> searchList = new ArrayList<MyContacts.GroupItem>();
			ArrayList<ContactItem> contacts = groups.get(0).list;
			ArrayList<ContactItem> matched_contacts = new ArrayList<MyContacts.ContactItem>();
			ArrayList<GroupItem> groups2search = new ArrayList<MyContacts.GroupItem>();

			for (ContactItem item : contacts) {
				// The match ignores case and checks the name first, then the number or address.
				// The else-if adds a contact that matches on both only once.
				if (item.name.toLowerCase().contains(filter.toLowerCase())) {
					matched_contacts.add(item);
					matches++;
				} else if (item.data.toLowerCase().contains(filter.toLowerCase())) {
					matched_contacts.add(item);
					matches++;
				}
			}
			// The header count is taken before matching groups are counted. Example: filter "an"
			// matches "Anna" and "Dan", giving "FOUND: 2", and a group titled "Fans" is then
			// appended whole.
			GroupItem found = new GroupItem("FOUND: " + matches, matched_contacts, false, true);
			searchList.add(found);
			for (GroupItem item : groups) { 
				if (item.name.toLowerCase().contains(filter.toLowerCase())) { 
					searchList.add(item);
					matches++;
				}
			}

			// Search results get their own adapter. elv_adapter keeps pointing at the full list.
			list.setAdapter(new MyExpandableListAdapter(ctx, searchList, MyContacts.this));
			list.expandGroup(0);
		} 
	}
	
	/** 
	 * Adding Contacts here
	 */
	void fillList() {
		prepGroups();
		contactItemList = new ArrayList<MyContacts.ContactItem>();
		item2group = new ArrayList<MyContacts.Item2GroupId>();
		groups = new ArrayList<MyContacts.GroupItem>();

		ContentResolver cr = ctx.getContentResolver();

		// Sorting by DATA1 places equal addresses or numbers next to each other, which the
		// duplicate check below relies on.
		Cursor dataCursor = cr.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?", 
				new String[] {Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}, Data.DATA1);
		
		String matchingStr = ""; String s; long contactId; String data, contactName, photoId;

		while (dataCursor.moveToNext()) {
			data = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));  
			contactName = dataCursor.getString(dataCursor.getColumnIndex(Data.DISPLAY_NAME));
			photoId = dataCursor.getString(dataCursor.getColumnIndex(Data.PHOTO_ID));
			contactId = dataCursor.getLong(dataCursor.getColumnIndex(Data.CONTACT_ID));
			// The strings "phone" and "email" are what the adapter and collect() test against.
			s = dataCursor.getString(dataCursor.getColumnIndex(Data.MIMETYPE)).equals(Phone.CONTENT_ITEM_TYPE) ? "phone" : "email";

			log(": item : "+s+" | "+data+" | contId :"+contactId+contactName, "yellow");
			
			// Only consecutive duplicates are dropped, which the sort makes sufficient. Example:
			// rows "555", "555", "556" give two items, and the first row's contact keeps "555".
			if (!data.equals(matchingStr)) {
				matchingStr = data;
				ContactItem contact = new ContactItem(contactId, s, contactName, data, false, null);
				contactItemList.add(contact);
				// Relies on cont2grId, which prepGroups() built above.
				Item2Group(contact);
			}
		}
		dataCursor.close();
		
		log(": sorting contacts ", "yellow");
		// Sorts by lower-cased display name, so the order ignores case.
		Collections.sort(contactItemList, new ContactsComparator());
		// add to groups
		groups.add(new GroupItem("ALL CONTACTS", contactItemList, false, true));
		
		log(": PREP. GROUPS...", "yellow");
		fillGroups();
		
		log(": END LOADING CONTACTS", "yellow");
		contactListReady = true;
 		handler.obtainMessage(MainActivity.MSG_CONTACTS_READY).sendToTarget();
 		
 		dataReady = true;
	}
	
	private void log(String string, String sessionColor) {
	}

	/**
	 * Adding contacts to separate groups
	 * @param contact
	 */
	private void Item2Group(ContactItem contact) {
		// go through groups...
  		try { 
  			for (ContactId2GroupId item : cont2grId) {
  				if (contact.contactId == item.contId) {
  					log(" - in group: "+item.grId, "yellow");
  					item2group.add(new Item2GroupId(item.grId, contact));
  				}
  			}
		} catch (Exception e) {
			log(": : : error: "+e, "red");
		}
	}
	
	private void prepGroups() {
		cont2grId = new ArrayList<MyContacts.ContactId2GroupId>();
		myContactsGroupIds = new ArrayList<Long>();

		boolean found=false;
		// extract system groups...
  		try { 
  			// Collects the id of every group titled "My Contacts", since several accounts can each
  			// have one. Their memberships are left out below.
  			Cursor cur = ctx.getContentResolver().query(Groups.CONTENT_URI, null,
  		             Groups.TITLE + " = 'My Contacts'",
  		             null, null);
  		    while (cur.moveToNext()) {
  		        myContactsGroupId = cur.getLong(cur.getColumnIndexOrThrow(Groups._ID));
  		    	myContactsGroupIds.add(myContactsGroupId);
  		    	log("My Contacts id is: " + myContactsGroupId, "yellow");
  		    }
  		    cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

  		
  		// extracting groups itself...
  		try { 
  			// With GROUP_ROW_ID first and CONTACT_ID second in the projection, the reads below use
  			// columns 0 and 1.
  			Cursor contacts_cur = ctx.getContentResolver().query(Data.CONTENT_URI, new String[] {GroupMembership.GROUP_ROW_ID, GroupMembership.CONTACT_ID}, 
  					Data.MIMETYPE + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE }, GroupMembership.GROUP_ROW_ID + " COLLATE LOCALIZED ASC");
  			
  			while (contacts_cur.moveToNext()) {
  				long contId = contacts_cur.getLong(1);
  				long grId = contacts_cur.getLong(0);
  				found=false;
  				for (Long id : myContactsGroupIds) {
  					// The Long is unboxed against the primitive, so the values are compared, not
  					// the references.
  					if (id == grId) {
  						found=true;
  						break;
  					}
  				}
  				if (!found) {
  					cont2grId.add(new ContactId2GroupId(contId, grId));
  					log(": Group: " + grId + " - contId: " + contId, "yellow");
  				}
  			}
  			contacts_cur.close();
		} catch (Exception e) {
			log(": : : error: "+e, "red");
		}
	}
	
	private void fillGroups() { 
		// 	sort by group - ASC
		log(": : :  :  sorting item2group... ", "yellow");
		// After sorting, each group's members sit next to each other, so the group's title is
		// looked up once per group id rather than once per member. Example: ids 4, 4, 7 cause two
		// lookups.
		Collections.sort(item2group, new GroupComparator());
		
		// filling groups with contacts
		long oldGrId = -1;
		ArrayList<ContactItem> group = new ArrayList<MyContacts.ContactItem>();
		try { 
			for (Item2GroupId item : item2group) {
				if (oldGrId != item.grId) {
					Cursor gr_cursor = ctx.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, 
							new String[] {Groups.TITLE}, 
							Groups._ID + " = '" + item.grId + "'",
							null,
							null); 
					if (gr_cursor.moveToFirst()) {
						String grName = gr_cursor.getString(0); 
						boolean unique = true;
						for (GroupItem grItem : groups) {
							// Groups are matched by title, so two groups with the same title
							// produce one list entry.
							if (grItem.name.equals(grName)) {
								unique = false;
								break;
							}
						}
						
						log(": : : -> Group: "+grName, "yellow");
						if (unique) {
							group = new ArrayList<MyContacts.ContactItem>();
							groups.add(new GroupItem(grName, group, false, false));
						}
					} 
					oldGrId = item.grId;
					gr_cursor.close();
				}
				
				log(": : : : == "+item.contact.data+" -> "+item.grId, "yellow");
				// The member is added to the list of the group created most recently.
				group.add(item.contact);
			}
		} catch (Exception e) {
			log(": : : error: "+e, "red");
		}
	}
	
	void showFirst() {
		tvSMS.setSelected(true);
		
		if (!dataReady) { // waiting little bit for list to be filled
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		Toast.makeText(ctx, "Waiting for contacts data been loaded...!!!", Toast.LENGTH_SHORT).show();
		}

		// changin layout
		et_search.setVisibility(View.VISIBLE);
		// Clearing the text fires onTextChanged with "", which calls back into showFirst(). The
		// check means the text is set only once, so the nested call stops here.
		if (!et_search.getText().toString().equals("")) 
			et_search.setText("");
		btn_back.setVisibility(View.VISIBLE);
		btn_groups.setVisibility(View.VISIBLE);
		
 		btn_groups.setText(R.string.groups);
 		btn_groups.setSelected(false);
		btnContSearchBack.setVisibility(View.GONE);
		
		// A fresh adapter over the full groups list is built each time the view is reset.
		elv_adapter = new MyExpandableListAdapter(ctx, groups, this);
		list.setAdapter(elv_adapter);
		list.setItemsCanFocus(true);
		// expand first group
		list.expandGroup(0);
	}
	
	/**
	 * Called by the adapter with its running totals after each selection change. It re-selects
	 * each type button whose count is positive, undoing an earlier manual deselect. Example: (2,
	 * 0) selects email and the add button, deselects SMS, and sets the total to 2.
	 */
	public void updateTotalInfo(int emails, int sms) {
		this.emails = emails;
		this.sms = sms;

		tvEmail.setText(emails + "");
		tvSMS.setText(sms + "");
		
		int totalAmount = emails + sms;
		total2invite = totalAmount;
		// set all "add" Buttons - enable or disable
		cbSMS.setSelected(sms > 0);
		cbEmail.setSelected(emails > 0);
		btnAdd.setSelected(emails > 0 || sms > 0);
	}

	public void collapse(int groupPosition) {
		list.collapseGroup(groupPosition);
	}

	public void expand(int groupPosition) {
		list.expandGroup(groupPosition);
		// Scrolls the expanded header to the top of the list.
		list.setSelectedGroup(groupPosition);
	}

	public int getTotalNum() {
		return total2invite;
	}

	public void collect() {
		// clear lists
		smsList.clear();
		smsWhoList.clear();
		emailList.clear();
		emailWhoList.clear();
		
		// Reads only group 0, which holds every contact, so a contact selected through another
		// group is still found exactly once.
		for (ContactItem item : groups.get(0).list) {
			if (item.selected) {
				if (item.type.equals("phone")) {
					if (cbSMS.isSelected()) 
						smsList.add(item.data);
					smsWhoList.add(item.name);
				} else {
					// Email addresses and their names are collected only while the email button is
					// selected.
					if (cbEmail.isSelected()) {
						emailWhoList.add(item.name);
						emailList.add(item.data);
					}
				}
			}
		}
	}
	
	public void clearList() {
	}
	
	public class ContactId2GroupId {
		long grId, contId;
		
		/**
		 * The parameters come in the order contact id, then group id, which is the reverse of the
		 * field declaration.
		 */
		public ContactId2GroupId(long contId, long grId) {
			super();
			this.grId = grId;
			this.contId = contId;
		}
	}
	
	/**
	 * One phone number or email address of a contact. The same object is shared by group 0 and by
	 * every group the contact belongs to.
	 */
	public class ContactItem {
		long contactId = -1;
		String type = null, name = null, data = null, photoId = null;
		boolean selected = false;

		public ContactItem(long contactId, String type, String name,
				String data, boolean selected, String photoId) {
			super();
			this.type = type;
			this.contactId = contactId;
			this.name = name;
			this.data = data;
			this.photoId = photoId;
			this.selected = selected;
		}
	}
	
	/**
	 * A list header. expanded is kept in sync by the header's indicator clicks and read by
	 * btn_groups to compute its scroll offset.
	 */
	public class GroupItem {
		String name = null;
		boolean selected = false;
		boolean expanded = false;
		ArrayList<ContactItem> list;

		public GroupItem(String name, ArrayList<ContactItem> list, boolean selected, boolean expanded) {
			super();
			this.list = list;
			this.name = name;
			this.selected = selected;
			this.expanded = expanded;
		}
		public int getSize() {
			return this.list.size();
		}
		public ContactItem getItem(int childPosition) {
			return this.list.get(childPosition);
		}
	}
	
	public class Item2GroupName {
		String grName = null;
		ContactItem contact;

		public Item2GroupName(String grName, ContactItem contact) {
			super();
			this.grName = grName;
			this.contact = contact;
		}
	}
	
	public class Item2GroupId {
		long grId;
		ContactItem contact;

		public Item2GroupId(long grId, ContactItem contact) {
			super();
			this.grId = grId;
			this.contact = contact;
		}
	}
	
	/**
	 * Orders memberships by ascending group id for fillGroups().
	 */
	public class GroupComparator implements Comparator<Item2GroupId> { 
		public int compare(Item2GroupId contact1, Item2GroupId contact2) {
	        return Long.valueOf(contact1.grId).compareTo(Long.valueOf(contact2.grId));
	    } 
	}
	
	/**
	 * Orders contacts by lower-cased name.
	 */
	public class ContactsComparator implements Comparator<ContactItem> { 
		public int compare(ContactItem contact1, ContactItem contact2) {
	        return contact1.name.toLowerCase().compareTo(contact2.name.toLowerCase());
	    } 
	}


	
}
