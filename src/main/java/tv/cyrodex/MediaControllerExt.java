/*
 * A Vitamio MediaController whose controller view is inflated from a layout named
 * custom_mediacontroller, looked up by name in the app's package at runtime and attached to this
 * controller.
 */
package tv.cyrodex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import io.vov.vitamio.widget.MediaController;

public class MediaControllerExt extends MediaController{

	private Context ctx;

	public MediaControllerExt(Context context) {
		super(context);
		ctx = context;
	}
	
	@Override
	protected View makeControllerView() {
		LayoutInflater inflate = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int id = getResources().getIdentifier("custom_mediacontroller", "layout", 
                ctx.getPackageName());
		
		return inflate.inflate(id, this);
	}
	
}
