/*
 * Wraps an ExtAudioRecorder taken from ExtAudioRecorder.getInstanse(false), with its output going
 * to a file named "data" under SessionManager's data path. prepare() must run first, because it
 * assigns the recorder field that start, stop, pause, resume, reset and setAudioMute forward to.
 * Before that, the field is null.
 */
package tv.cyrodex;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import tv.cyrodex.libmp4.MP4Config;

public class PCMStream {

    private ExtAudioRecorder extAudioRecorder;
    String TAG = "PCMStream";
    public static final int DEFAULT_SAMPLE_RATE = 44100;
    private boolean streaming;
    /**
     * The path is read once, when the object is built.
     */
    private String dataPath=SessionManager.getDataPath();

    public PCMStream(Handler handler){

    }
    
    /**
     * Returns true only if the recorder is still INITIALIZING, in which case it sets the output
     * file and prepares the recorder. In any other state it does neither and returns false, but
     * the field is still assigned.
     */
    public boolean prepare() throws IllegalStateException, IOException {
        boolean ret = false; 
        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
        
        if( extAudioRecorder.getState() == ExtAudioRecorder.State.INITIALIZING ){
            extAudioRecorder.setOutputFile(dataPath+"/data");
            extAudioRecorder.prepare();
            Log.i(TAG, "...prepared");
            ret = true;
        }
        return ret;
    }

    public MP4Config testH264() throws IllegalStateException, IOException {
        return null;
    }
    
    public boolean isStreaming(){return streaming;}
    public void release(){}
    public void start() throws IllegalStateException {
                extAudioRecorder.start();

    }

    public void stop() {
        Log.v(TAG, "stopping");
                extAudioRecorder.stop();

    }

    public void pause(){
        extAudioRecorder.pause();
    }
    
    public void resume(){
        extAudioRecorder.resume();
    }
    
    public void reset(){
        extAudioRecorder.reset();
    }
    

    public void setAudioMute(boolean audio_mute){
        extAudioRecorder.setAudioMute(audio_mute);
    }

    
    /**
     * Starts the shared recorder from a separate thread, so prepare() must already have run on the
     * outer object.
     */
    class recorderThread extends Thread {
        public int frequency;
        public boolean recording;

        public recorderThread() {
        }

        @Override
        public void run() {
            Log.i(TAG, "............starting");
            extAudioRecorder.start();
        }
    }
}
