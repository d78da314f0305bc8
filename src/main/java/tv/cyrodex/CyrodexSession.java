/*
 * Holds one session entry for a list, with name, image and description plus values read from the
 * file session.txt under path/name. The constructor reads serialized objects in a fixed order: one
 * skipped, then the modified label, media count, tag count and a list of millisecond durations.
 * From these it derives second strings and an upload percentage. A "_broken_" file marks the
 * session broken, and a read failure keeps the defaults of any field not yet set.
 */
package tv.cyrodex;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/* Session list item: name, image and description, plus durations and upload
 * progress read from the session file.
 */
class CyrodexSession {
	// data fields
	private String _path, _name, _descr;	
	private Drawable _img;
	private int _upload = 0;
	private String _modified = "---";
	private String _dur = "";
	private String _durTotal = "";
	private boolean _isBroken = false;
	private boolean _isChecked = false;
	
	public CyrodexSession(String srcPath, String srcName, Drawable srcImg,	String srcDescr) {
		_name = srcName;
		_img = srcImg;
		_descr = srcDescr;
		_path = srcPath;

		try {
			File fBroken = new File(_path + "/" + srcName + "/_broken_");
			if (fBroken.isFile()) { _isBroken = true;} 
			
			File f = new File(_path + "/" + srcName, "/session.txt");
			FileInputStream fi = new FileInputStream(f);
			ObjectInputStream oi = new ObjectInputStream(fi);
			oi.readObject();
			_modified = (String) oi.readObject();
			Integer mediaCount = (Integer) oi.readObject();
			Integer tagCount = (Integer) oi.readObject();
			
			@SuppressWarnings("unchecked")
			ArrayList<Long> durations = (ArrayList<Long>) oi.readObject();
			// index of the duration entry two places before the tag count
			int tagTimeIndex = tagCount - 1 - 1;
			
			//calculate both durations:
			if (durations.size() > 0) {
				_dur = (tagCount > 2) ? 
						String.valueOf(durations.get(tagTimeIndex) / 1000):"0";
				_durTotal = "" + durations.get(durations.size() - 1) / 1000; //get last element value
			}
			// mediaCount 6 and tagCount 4 give 100 * 2 / 4 = 50; a mediaCount of 2 divides by
			// zero, which the generic catch absorbs and _upload stays 0.
			_upload = (tagCount > 1) ? 100 * (tagCount - 1 - 1)
					/ (mediaCount - 1 - 1) : 0;

			oi.close();
			fi.close();
		} catch (IOException e) {
			SessionManager.log("parsing session - exception: " + e, "red");
		} catch (ClassNotFoundException e) {

		} catch (Exception e) {
			
		}
	}

	public String getDurTotal() {return _durTotal;}
	public String getDur() {return _dur;}	
	public String getName() { return _name; }
	public Drawable getImg() { return _img; }
	public String getDescr() { return _descr; }	
	public int getUpload() { return _upload; }	
	public String getMod() { return _modified; }
	/**
	 * Lets callers mark a session broken after construction, e.g. when later checks fail.
	 */
	public void setBroken() {_isBroken = true; }
	
	public boolean isChecked() { return _isChecked; }
	public void setChecked(boolean isChecked) { this._isChecked = isChecked; }
	public boolean isBroken() { return _isBroken; }
}
