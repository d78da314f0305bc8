/*
 * Renders the browser menu's mixed list, where each row is either a section header or a clickable
 * entry, told apart by isSection. getView inflates a fresh layout on every call and ignores the
 * recycled convertView, so header and entry layouts are never mixed up. Entries show a title, an
 * optional HTML badge that is hidden when empty, and an icon loaded through
 * MainActivity.imgLoader, with active entries getting a darker background.
 */
package tv.cyrodex;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BrowserMenuEntryAdapter extends ArrayAdapter<BrowserMenuItemInterface>{

    private Context context;
    private LayoutInflater vi;
    private ArrayList<BrowserMenuItemInterface> items;

    public BrowserMenuEntryAdapter(Context context,
            ArrayList<BrowserMenuItemInterface> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // When the item at this position is null, convertView is returned unchanged, and it may
        // itself be null.
        BrowserMenuItemInterface i = items.get(position);
        if (i != null) {
            ViewHolder holder = new ViewHolder();
            if(i.isSection()){
                BrowserMenuSectionItem si = (BrowserMenuSectionItem)i;
                // Header rows drop their click and long-click handling so they act only as labels
                // between groups.
                v = vi.inflate(R.layout.menu_item_section, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
              
		        holder.title = (TextView) v.findViewById(R.id.menu_tvSessionTitle);
		        
		        if(holder.title != null)
		            holder.title.setText(si.getTitle());
                    
            }else{
                final BrowserMenuEntryItem ei = (BrowserMenuEntryItem)i;
                v = vi.inflate(R.layout.menu_item_entry, null);
                holder.title = (TextView)v.findViewById(R.id.browser_menu_tvTitle);
                holder.badge = (TextView)v.findViewById(R.id.browser_menu_tvBadge);
                holder.imageView = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
                if(holder.title != null)
                    holder.title.setText(ei.title);
                if(holder.badge != null) {
                	// badge must be non-null; an empty string hides the badge view with GONE, so
                	// it takes no space.
                	if(!ei.badge.equals("")) {
                        holder.badge.setText(Html.fromHtml(ei.badge));
                        holder.badge.setVisibility(View.VISIBLE);
                	} else {
                		holder.badge.setVisibility(View.GONE);
                	}
                }
                if(holder.imageView != null) {
                	// The icon name is imageResource with "_active" added when active is exactly
                	// "1"; for example "home" becomes "home_active.png", and anything else gives
                	// "home.png".
                	MainActivity.imgLoader.DisplayImage(ei.imageResource + (ei.active.equals("1") ? "_active" : "") + ".png", holder.imageView);
                }
                // Any non-empty active value darkens the background, not only "1", so a row can be
                // highlighted while still showing the plain icon.
                if(!ei.active.equals("")){
                    v.setBackgroundColor(Color.parseColor("#06090e"));
                }
            }
        }
        return v;
    }
    
    /**
     * A new holder is built on each getView call and is not attached to the view, so it only
     * groups lookups within that call.
     */
    static class ViewHolder {
        TextView title;
        TextView badge;
        ImageView imageView;
    }
}
