/*
 * A ListView that scans dataRootPath/sessions for subfolders and builds a CyrodexSession from each
 * one, using its thumb.jpg as a 120 by 90 drawable, then shows them through UnsentSessionsAdapter.
 * getList must run first, because it fills sessions and path, which delete and prepUpload rely on.
 * Those two walk the rows on screen, read each row's selected_box checkbox and map the row to
 * sessions by first visible position plus child index. delete removes checked folders from disk,
 * prepUpload returns the checked sessions, and both show a toast when nothing is checked.
 */
package tv.cyrodex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * List of session folders not yet sent; each row's list position lines up with sessions.
 */
public class UnsentSessions extends ListView {
    
    private static final String TAG = "UnsentSessionsAdapter";
    private static final int RESOURCE = R.layout.session_list_row;
    private Context ctx;
    ArrayList<CyrodexSession> sessions;
    private String path;
    private LayoutInflater inflater;
    private String[] file_list;
    private ArrayList<CyrodexSession> sessions2upload;


    public UnsentSessions(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
    }

    public UnsentSessions(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }
    
    public void getSessionView(){
    }
    

    public ArrayList<CyrodexSession> getList(){
        SessionManager.log("Unsent Sessions - start...", "yellow");

    sessions = new ArrayList<CyrodexSession>();
    path=MainActivity.dataRootPath+"/sessions";
    new File(path).mkdir(); // No effect if exists.

    file_list = (new File(path)).list(); // Session_ids
    for (int i=0;i<file_list.length;i++){
        File sess_dir = new File(path+"/"+file_list[i]);
        if (sess_dir.isDirectory()){
            // inJustDecodeBounds is false again by the time decodeFile runs, so the thumbnail is
            // fully decoded and only inSampleSize shrinks it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 5;
            options.inJustDecodeBounds = false;
            final Bitmap bitmap = BitmapFactory.decodeFile(
                    path + "/"+file_list[i]+"/thumb.jpg", options);
            Drawable img;
            img = new BitmapDrawable(bitmap);
            // The bounds fix the drawable at 120 by 90 pixels whatever the bitmap's own size.
            if (img!=null) img.setBounds(0,0,120,90);
            // The folder name becomes the session name that delete uses to rebuild the folder
            // path.
            sessions.add(new CyrodexSession(path, file_list[i], img,"descr"));
        }
    }
        
        UnsentSessionsAdapter unsent_sess_adapter = new UnsentSessionsAdapter(ctx, sessions);
        UnsentSessions.this.setAdapter(unsent_sess_adapter);
        
        
        return sessions;
    }
    
    public void delete(){
        boolean none_checked = true;
        // Only children currently laid out are read. For example, with first visible position 4,
        // child 2 maps to sessions entry 6, and rows scrolled off screen are never checked.
        for (int i=0;i<getChildCount();i++){
            View VG = getChildAt(i);
            String sess_id = sessions.get(getFirstVisiblePosition() + i).getName();
            CheckBox cb = (CheckBox) VG.findViewById(R.id.selected_box);
            boolean checked= cb.isChecked();
            if (checked){
                File sess = new File(path + "/" + sess_id);
                // The sessions list and the adapter still hold the deleted entry until getList
                // runs again.
                Utils.DeleteRecursive(sess);    
                none_checked =false;
            }
        }
        if (none_checked)
            Toast.makeText(ctx, R.string.please_select_at_least_one_session_to_delete, Toast.LENGTH_LONG).show();
    }




    /**
     * Builds a fresh list on each call. When nothing is checked, it returns an empty list after
     * the toast.
     */
    public ArrayList<CyrodexSession> prepUpload(){
        boolean none_checked = true;
        sessions2upload = new ArrayList<CyrodexSession>();
        for (int i=0;i<getChildCount();i++){
            View VG = getChildAt(i);
            CheckBox cb = (CheckBox) VG.findViewById(R.id.selected_box);
            boolean checked= cb.isChecked();
            if (checked){
                none_checked =false;
                sessions2upload.add(sessions.get(getFirstVisiblePosition() + i));
            }
        }
        if (none_checked)
            Toast.makeText(ctx, R.string.please_select_at_least_one_session_to_upload, Toast.LENGTH_SHORT).show();
        return  sessions2upload;
    }

    
}
