/*
 * Runs one recording-and-upload session on its own thread, in a mode picked by a state code: wait
 * for registration, stream live, or resume uploading sessions left unsent. In streaming mode the
 * run thread prepares the session and then loops in recorder(), taking one audio and one video
 * permit for each finished fragment and handing a permit to a second thread. That second thread
 * negotiates the session with the server, then loops in uploader(), posting each fragment as a
 * multipart HTTP request and advancing outFileNum. The fragment counters, per-fragment frame and
 * duration lists and session paths are static state shared by both threads; dataUpdate() and
 * dataRestore() persist them, so append() can finish a session later. Progress reaches the UI as
 * Handler messages, and an HTML log file is written throughout and uploaded at the end of a
 * stream.
 */
package tv.cyrodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.mp4parser.h264.model.SeqParameterSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.cyrodex.libmp4.MP4Config;

/**
 * run() executes the mode held in the static state, so setState() and, for the append mode,
 * setUnsent() must be called before start().
 */
public class SessionManager extends Thread implements Runnable {
	// media
	private VideoStream videoStream;
	private PCMStream audioStream;
	private boolean audioStreaming, videoStreaming;
	/**
	 * Kept in a field so that close(), called from another thread, can disconnect an upload that
	 * is still in progress.
	 */
	private HttpURLConnection conn; // http-connection
	private Thread http_send_thd;
	/**
	 * Its resX, resY, frameRate and bitRate are logged in prepRecording() and used by modifySPS()
	 * to size the picture.
	 */
	private VideoQuality videoQuality = new VideoQuality();

	/**
	 * Created only in the streaming mode when the allowLocation preference is set, and null
	 * otherwise; sendFragment() and dataUpdate() check it before use.
	 */
	private static MyLocation loc;
	/**
	 * Starts as "undef" and becomes "sent" once a fix has been pushed during streaming; in the
	 * append mode it instead holds the location JSON read back by dataRestore().
	 */
	static String location_str;

	
	// media settings
	static String bitrateMode;
	/**
	 * Taken from the camera's MP4Config in prepRecording() and written after an Annex B start code
	 * when the "sps_" part is uploaded.
	 */
	static byte[] sps;
	private byte[] pps;
	public static long pause_duration;
	private String vcodec,acodec; // codec e.g. h264

	// keys
	public static final int STATE_AUTH=100;
	public static final int STATE_STREAM=200;
	static final int STATE_APPEND=300;
	/**
	 * run() has no case for this value, so a session started with it reaches default and does
	 * nothing.
	 */
	public static final int STATE_TIMEOUT=210;

	// session params
	static int state,IFRAME_BLOCK_NUM=2;
	/**
	 * close() checks these flags in a fixed order (register, recording, appending, uploading) and
	 * acts only on the first one that is set.
	 */
	boolean uploading=false; //send files to server
	boolean recording = false; // recording on/off
	boolean register = false; // register in process						
	private boolean appending = false; //appending in process
	private boolean pause; //streams paused
	/**
	 * uploader() reads each list at index outFileNum-1 for the fragment it is sending; a list that
	 * is too short throws IndexOutOfBoundsException, which ends uploader().
	 */
	public static ArrayList<Long> video_duration,video_duration_total; //session video statistic for fragment
	public static ArrayList<Integer> video_frames,video_frames_total;
	private String privacy;
	private String reencoding;
	/**
	 * Keeps both retry loops in initStreamingSession() running; close() clears it to break them.
	 */
	private boolean initting=false;
	private static boolean debug_mode=false;
	
	/**
	 * Applied to the audio stream in prepRecording() and again whenever setAudioMute() is called.
	 */
	private boolean audio_mute=false;

	// profile
	private static Context ctx;
	private static SharedPreferences settings;
	private static String model, email, pwd, imei, auth_token;

	// filesystem
	static String dataRootPath;

	public String upload_rate;
	/**
	 * Start time of the session; it names the session directory, prefixes sess_id and is sent to
	 * the activity by starttimer().
	 */
	private static String dtstamp;
	private SimpleDateFormat date_format;
	private SimpleDateFormat time_format;
	public static ArrayList<Integer> audio_frames; //global session audio statistic

	
	//request params sync
	private String last_modified;
	/**
	 * dataRootPath/sessions/<dtstamp>; each fragment lives there as data<N>.<extension>.
	 */
	static String dataSessionPath;
	private String sps_info_str;
	String streamURL;
	/**
	 * outFileNum is the next fragment to upload and inFileNum counts fragments from the recorder;
	 * both start at 1, and uploading is complete when they are equal.
	 */
	public static int outFileNum;
	public static int inFileNum;
	private JSONObject jsonResponse;

	// service variables
	private File datfile;
	/**
	 * dtstamp joined to the IMEI; used only as the prefix of upload file names, while the server
	 * knows the session by sess_id_md5.
	 */
	private String sess_id;
	/**
	 * Server-assigned session id, set to "new" in prepRecording() and replaced by the "sess_id"
	 * from the init or append answer.
	 */
	static String sess_id_md5="";
	private String json_post_res;
	protected String error_descr;
	protected String httpAnswer;
	private String serverResponseMessage;
	/**
	 * Released by sendFragment() when a fragment file is missing.
	 */
	static Semaphore sendfilesync;
	/**
	 * Recreated with zero permits for each session: recorder() takes one audio and one video
	 * permit per fragment and then releases one uploader permit; makeSessionThumb() also uses
	 * videosync to wait for its photo.
	 */
	static Semaphore videosync, audiosync,uploadersync;
	public static boolean next_ready=false;
	public static boolean audio_sync = false;
	public static boolean audioSyncStop = false;

	/**
	 * dataRootPath/log.htm, truncated by init_log() and sent as the "log" part by sendEOS().
	 */
	private static File logfile; //log file
	/**
	 * Shared static connection; initStreamingSession() replaces it on every attempt and close()
	 * aborts it.
	 */
	static HTTP_Connection http; //http instance to make and post requst to server
	/**
	 * Holds messages queued by push() in SendMess(), sendLocation() and the invitation methods;
	 * uploader() drains it with pop() before each fragment.
	 */
	private static HTTP_Connection info_mess; //http instance to make and post requst to server
	// -- server related --//
	static String SERV_REGISTER_URI = "http://api.streamsvc.example/app/"; //for registration requests
	static final String SERV_VIDEO_URI = "http://api.streamsvc.example/urls/";
	static final String SERV_INFO_URI = "http://api.streamsvc.example/app/";
	static String SERV_UPLOAD_URI = "http://upload.streamsvc.example:80/";
	/**
	 * Minutes:seconds:millis stamp; log() writes nothing while it is still null, so it must be set
	 * before the first log() call.
	 */
	private static SimpleDateFormat log_sdf;
	static MP4Config mp4config;
	/**
	 * md5 of sess_id_md5, set when an upload answer reports stream_ready.
	 */
	static String session_link;
	/**
	 * Taken from the "uri" of the server's init or append answer; every sendFragment() call posts
	 * to it.
	 */
	private String uploadURI; //for fragment upload

	private static JSONObject mess_json;
	private Boolean locationSendAllowed = true;

    /**
     * Every notification to the activity goes through this; it is static so that static methods
     * such as invite() and starttimer() can post.
     */
    public static Handler handler = null;

    
    /**
     * Sent as the literal text "NULL" in each request that carries a user id.
     */
    private String user_id="NULL";
    
    /**
     * Must be set through setUnsent() before a STATE_APPEND run, because run() iterates it
     * directly.
     */
    private ArrayList<CyrodexSession> unsent;

 
	/**
	 * Order matters here: settings and dataRootPath must be set before init_log(), and log_sdf
	 * before the first log(), or that line is silently dropped.
	 */
	public SessionManager(int state_,  Handler h, Context context, String privacy_) {
		handler = h;
		state = state_;
		ctx = context;
		privacy = privacy_;
		
		settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		dataRootPath = MainActivity.dataRootPath;
		
		location_str = "undef";

		acodec="aac";
		vcodec="h264";
		sendfilesync = new Semaphore(0);
		
		// Turns off HTTP connection reuse for the whole process, so each HttpURLConnection opens
		// its own socket.
		System.setProperty("http.keepAlive", "false");

		log_sdf = new SimpleDateFormat("mm:ss:SSS");
		date_format = new SimpleDateFormat("yyyy-MM-dd");
		time_format = new SimpleDateFormat("HH-mm-ss");

        getProfile();
		try {
			init_log();
	        log("-----start()-----","yellow");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current profile from MainActivity; renewToken() calls it again so that a changed
	 * email or password is picked up.
	 */
	private static void getProfile(){
        model = MainActivity.model;
       	imei = MainActivity.imei;
       	email = MainActivity.email;
       	auth_token = MainActivity.authToken;
       	pwd = MainActivity.pwd;
	}
		
	/**
	 * Stops whatever mode is active and returns 1, or 0 when no flag was set. The recording branch
	 * leaves uploading set, so uploader() keeps draining the fragments already recorded until
	 * isLastFragment() ends it.
	 */
	public int close() {
		int res=1;
		log("-----stop()------","yellow");
		if(register) { //stop register if started
			http.abort();
			log("stopping register","yellow");
			register=false;
		} else	if(recording) { //stop stream
			log("breaking recorder...","red");
			recording=false;
			stopStreams();
		} else	if(appending) { //stop append if started
			log("breaking appender...","yellow");
			appending=false;
			uploading=false;
			// Disconnecting aborts a multipart upload that sendFragment() is writing or waiting
			// on.
			if (conn!=null) {
				conn.disconnect();
				conn=null;
			}
			if (http!=null) 
				http.abort();
			if (info_mess!=null) 
				info_mess.abort();
		} else	if(uploading) { // upload only
			log("breaking uploader...","red");
			uploading=false;
			initting=false;
			if (conn!=null) {
				conn.disconnect();
				conn=null;
			}
			if (http!=null) {
				http.abort();
				http=null;
			}
			if (info_mess!=null) 
				info_mess.abort();
		} else { //drop everything
			log("breaking stream (wrong)...","red");
			uploading = false; //stop uploading
			initting=false;
			if (conn!=null) {
				conn.disconnect();
				conn=null;
			}
			if (http!=null) {
				http.abort();
				http=null;
			}
			if (info_mess!=null) 
				info_mess.abort();
			res=0;
		}
		return res;
	}
	
	 @Override
	public void run() {
		 session_link="";
		 this.error_descr="";
		 loc = null;
		 try {
			switch (state) { //get state from service, waiting for instruction
			 	case STATE_AUTH:
			 		register  = true;
			 		log("starting register session...","yellow");
			 		
					http = new HTTP_Connection(SERV_REGISTER_URI);
					// Registration itself does not happen in this loop; it only polls every 100 ms
					// until close() clears register.
					while (register) {
						Thread.sleep(100);
					}
					log("register session stopped","yellow");
			 		break;
			 	case STATE_STREAM:
					recording = true; //enable recording
					uploading = true;
					initting = true;
					boolean gpsSend = settings.getBoolean("allowLocation", false);
					if(gpsSend)
						loc = new MyLocation(ctx);

			 		log("starting streaming session...","yellow");
			 		log("camera info  -- "+CameraView.camcoder_info,"yellow");

					http = new HTTP_Connection(SERV_UPLOAD_URI);
					info_mess = new HTTP_Connection(SERV_INFO_URI);
					log("optimal size :: "+CameraView.optimal_size,"yellow");
					// Must come before the uploader thread and recorder(): it creates the
					// semaphores, session directory, SPS/PPS and streams that both of them use.
					prepRecording();
					
					// Initialisation errors are caught inside, so uploader() and sendEOS() still
					// run after a failed init.
					uploaderTrhead = new Thread (new Runnable() { //uploads fragment when ready
						@Override
						public void run() {
							  log("init uploader session...","yellow");
								try {
									initStreamingSession();
								} catch (JSONException e) {
									log("init_steam() error: "+e,"#0ff");
					                error_descr = e.toString();
								} catch (InterruptedException e) {
									log("init_steam() error: "+e,"#0ff");
					                error_descr = e.toString();
								} 
							  uploader();
							  sendEOS();
						}});
					uploaderTrhead.start();


					// Blocks this thread until recording is cleared by close().
					recorder();
	
					break;
			 	case STATE_APPEND:
					uploading = true;
					appending = true;
					http = new HTTP_Connection(SERV_UPLOAD_URI);
					info_mess = new HTTP_Connection(SERV_INFO_URI);
					
					log("Unsent Sessions - start...","#0ff");
					
					// Each unsent session is appended in turn, and the activity gets either a
					// corrupted-data or a stream-stop message for each one.
					for (int i=0; i<unsent.size(); i++) {
						log("-- append "+unsent.get(i).getName()+"--","#0ff");
						int res = append(unsent.get(i));
						if(res==MainActivity.INFO_APPEND_DATA_ERROR) {
							handler.obtainMessage(MainActivity.MSG_DATA_CORRUPTED).sendToTarget();
						}
						else handler.obtainMessage(MainActivity.MSG_STREAM_STOP, Integer.valueOf(0)).sendToTarget();
					}

			 		break;
			 	default:
			 		break;
			 }
			 
			log("-------end--------","#0ff");
		} catch (IOException e) {
			log("Session run() error"+e,"red");  
			this.error_descr=""+e;						   
		} catch (InterruptedException e) {
			log("Session run() error"+e,"red");  
			this.error_descr=""+e;						   
		} catch (JSONException e) {
			log("Session run() error"+e,"red");  				
			this.error_descr=""+e;						   
		}
	} 
	 
	/**
	 * Chooses the end status from the counters; for example, with IFRAME_BLOCK_NUM 2, inFileNum 2
	 * deletes the session, inFileNum 5 with outFileNum 3 stores it, and equal counters mean
	 * everything was uploaded. Both recorder() and uploader() call this when they finish.
	 */
	private void notifyEndSession(boolean broken) {
		int status=0;
		if(inFileNum<=IFRAME_BLOCK_NUM) {
			Utils.DeleteRecursive(new File(dataSessionPath)); //delete if no files recorded yet 
			status=MainActivity.INFO_STATUS_DELETED; //session aborted...
			log("stream aborted at start | session deleted","yellow");
		} else if (inFileNum>outFileNum){ //didnot upload all
			if(uploading) {
				status=MainActivity.INFO_STREAM_STOP; //session interrupted...
				log("stream stopped | session storred","yellow");
			} else {
				status=MainActivity.INFO_UPLOAD_STOP;
				log("upload stopped | session storred","yellow");
			}
		} else 	{
			status=MainActivity.INFO_UPLOAD_STOP; //all data uploaded
			log("stream stopped | all data uploaded","yellow");
		} 
		
		try {
			handler.obtainMessage(MainActivity.MSG_STREAM_STOP, Integer.valueOf(status)).sendToTarget();
		} catch (Exception e) {
			log("error", "yellow");
		}
	}

	/**
	 * Uploads the log file first, then posts "eos" with duration outFileNum-1, the number of
	 * fragments uploaded; for example, outFileNum 6 sends "5".
	 */
	private void sendEOS() {
		sendFragment("log", new String[] {"log"},new String[] { "session_id","user_id"}, new String[] {sess_id_md5,user_id});
		try {
			HTTP_Connection eos_conn = new HTTP_Connection(SERV_UPLOAD_URI);
			eos_conn.postMessage("info", new String[] {"ask","sess_id","duration"}, new String[] {"eos",sess_id_md5,Integer.toString(outFileNum-1)}); //send end file with finish status message
		} catch (JSONException e) {
			log("eos sending error: "+e,"red");
			error_descr = e.toString();
		}				
	}
	

	
	/**
	 * Each stream is resumed before stop(), and the references are nulled so that setAudioMute()
	 * skips the stopped audio stream.
	 */
	private void stopStreams() {
		log("stopStreams()","#fa5");
		if(audioStream!=null) {
			audioStream.resume();
			audioStream.stop();
			audioStream = null;
		}
		if(videoStream!=null) {
			videoStream.resume();
			videoStream.stop();
			videoStream = null;
		}
	}
	
	/**
	 * Each loop pass waits for one audio and one video permit, meaning one finished fragment, and
	 * then wakes the uploader.
	 */
	private void recorder() throws InterruptedException, JSONException {
		audioStream.start();
		videoStream.start();
		log("recorder started...","#fa5");
		recording = true;
		error_descr="";

		// -- wait for MP4 files from recorder thread
		while(true) { 
			log("waiting new fragment... inFile:"+inFileNum+"|outFile:"+outFileNum,"#fa5");
			audiosync.acquire(1);
			videosync.acquire(1);

			// The uploader permit is released before recording is checked, so the uploader is also
			// woken by the final pass after a stop.
			uploadersync.release();
			// Breaking before the increment means the wake-up after a stop is not counted as a new
			// fragment.
			if(!recording) break;
			inFileNum++;
		
			handler.obtainMessage(MainActivity.MSG_IN_FILE_ADD, Integer.toString(inFileNum)).sendToTarget();
		}//upload ready 
		// Persists the counters so that an unfinished upload can be resumed through append().
		notifyEndSession(false);
	  	dataUpdate(); 								
		log(" --- recorder thrd done ---","#fa5");
	}
	

	 private Thread uploaderTrhead;
	 
	 /**
	  * Resets both counters to 1 and clears the statistics lists, builds the session id and
	  * directory, saves a thumbnail and prepares the streams; it returns false when the audio
	  * recorder cannot be prepared, in which case video is not prepared either.
	  */
	 private boolean prepRecording() throws IllegalStateException, IOException, InterruptedException { // prepRecording
		log("starting recording .... ","#fa5");
		
		inFileNum=1;
		outFileNum=1;
		boolean prepared=false;
		// video stat duration
		video_frames = new ArrayList<Integer>();
		video_duration = new ArrayList<Long>();
		video_frames_total = new ArrayList<Integer>();
		video_duration_total = new ArrayList<Long>();

		// audio stat duration
		audio_frames = new ArrayList<Integer>();

		dtstamp=this.getDateTime(); //get date for session 
		sess_id = dtstamp+"_"+imei; // make session id
		sess_id_md5 = "new";

		log("session "+sess_id+" started","yellow");
		log("session id: "+ sess_id_md5,"yellow");

		audioStreaming=settings.getBoolean("stream_audio", true);

		// These must exist before makeSessionThumb(), which blocks on videosync.
		videosync = new Semaphore(0);
		audiosync = new Semaphore(0);
		uploadersync = new Semaphore(0);
		
		// general settings
		dataSessionPath = dataRootPath+"/sessions/"+dtstamp;
		http.setDataPath(dataSessionPath);
		
		//create dir for session
		File sess_dir=new File(dataSessionPath);
		// mkdirs() returns false both when the directory already exists and when it cannot be
		// created; the result is only logged.
		log("session directory created:"+sess_dir.mkdirs(),	"yellow");
		// Needs the directory above, because the thumbnail is written into it.
		makeSessionThumb();
		
		videoStream = new VideoStream(ctx,handler);		
		
		info("h264 quality is: "+videoQuality.resX+"x"+videoQuality.resY+
				" | "+videoQuality.frameRate+" fps | "+
				videoQuality.bitRate+" bps");
		
		reencoding = settings.getString("reencoding_request", "true");
		info("ask for reencoding on server - "+reencoding);
		
		// get sps and pps
		mp4config = CameraView.mp4config;
		sps = mp4config.getSPS();
		pps = mp4config.getPPS();
		
		// audio
		audioStream = new PCMStream(handler); 
		// On failure the activity gets MSG_SESSION_ERROR, and videoStream is created but not
		// prepared.
		if(!audioStream.prepare()) { // prepRecorder for audio
			String err_dscr = "cannot initialize AUDIO recorder";
			log(err_dscr,"red");
			handler.obtainMessage(MainActivity.MSG_SESSION_ERROR, err_dscr).sendToTarget();
		} else {
			audioStream.setAudioMute(audio_mute);
			videoStream.prepare();			
			prepared=true;
		}
		return prepared;		
	 }

	/**
	 * Reads the camera's SPS and recomputes the picture size in macroblocks from videoQuality,
	 * adding twice the crop offsets to each dimension.
	 */
	private void modifySPS() throws IOException {
	    ByteArrayInputStream bain = new ByteArrayInputStream(sps);
	    SeqParameterSet spsParams = SeqParameterSet.read(bain);
	    int width;
		int height;
	    int pic_height_in_map_units_minus1;
	    int pic_width_in_mbs_minus1;
	    
	    // frame size including the cropped borders
	    width = videoQuality.resX + 2*spsParams.frame_crop_bottom_offset + 2*spsParams.frame_crop_top_offset;
	    height = videoQuality.resY + 2*spsParams.frame_crop_right_offset + 2*spsParams.frame_crop_left_offset;

	    // For example, width 640 with zero crop gives 640/16-1 = 39.
	    pic_width_in_mbs_minus1 =  (width/16) - 1;

	    // Map units are macroblock rows, or pairs of rows when frame_mbs_only_flag is false:
	    // height 480 gives 480/16/1-1 = 29 with the flag set and 480/16/2-1 = 14 without it.
	    pic_height_in_map_units_minus1 = height/16/(2 - (spsParams.frame_mbs_only_flag?1:0)) - 1;

	    spsParams.pic_height_in_map_units_minus1 = pic_height_in_map_units_minus1;
	    spsParams.pic_width_in_mbs_minus1 = pic_width_in_mbs_minus1;
	    log("<br>modified sps: <br>pic_height_in_map_units_minus1 - " + pic_height_in_map_units_minus1 + "<br>pic_width_in_mbs_minus1 - " + pic_width_in_mbs_minus1, "yellow");
    
		ByteArrayOutputStream baas = new ByteArrayOutputStream();
		spsParams.write(baas);
	}

   /**
    * First loop: post "new_session" until the server answers "ok"; an answer with code "0" renews
    * the token and retries at once, and any other failure waits 2 s. Second loop: upload the
    * "sps_" part every 200 ms until it succeeds. Either loop stops when initting is cleared.
    */
   private boolean initStreamingSession() throws JSONException, InterruptedException {
	boolean init_ok=false;

	log("init stream - wait for recorder been started...","yellow");
  	  			
	while (initting) {
	    json_post_res = ""; //message ok from server
	    log("waiting init. answer from server...","#0ff");
		// A new connection for each attempt, replacing the static http that close() aborts.
		http = new HTTP_Connection(SERV_UPLOAD_URI); //create new session connection
		// Both values come from preferences and default to 0.
		String price = Integer.toString(settings.getInt("paidPrice", 0));
		String paidTime = Integer.toString(settings.getInt("paidTime", 0));		
		json_post_res = http.postMessage("info", new String[] {"ask", "auth_token", "terminal_id", "user_id", "model", "stream_mode", "sps","privacy_mode","price","preview_time","reencoding_request","network_status","debug_mode"}, new String[] {"new_session", auth_token,imei, user_id ,model, "AV", 	sps_info_str,privacy,price,paidTime,reencoding,MainActivity.net_status,""}); //send request init with SPS parameters
		log("got init. answer","#0ff");
	    // close() may have cleared initting while the request was in flight; returning here skips
	    // the answer.
	    if(!initting) { log("broken while sending init","#0ff");	return init_ok; }
		mess_json = http.getAnswer(); //getAnswer() with error info if something goes wrong
		//check network error
		if(json_post_res.equals("ok")) { //means - server sucess responce
   			// getString() throws JSONException when the key is absent, so a missing "uri" or
   			// "sess_id" ends this method instead of leaving the field unset.
   			if (null!=mess_json.getString("uri")) uploadURI = mess_json.getString("uri"); //create upload uri
   			if (null!=mess_json.getString("sess_id")) sess_id_md5 = mess_json.getString("sess_id"); //create session id
  			// Tells the activity the session is open, passing the current outFileNum.
  			handler.obtainMessage(MainActivity.MSG_STREAM_START,Integer.valueOf(outFileNum)).sendToTarget(); //make handler for upload start info;
			break;
       } else 
       if (mess_json!=null)
       	try {
       		if (null!=mess_json.getString("code")&&mess_json.getString("code").equals("0")) {
       			// continue skips the 2 s sleep, so the request is repeated at once with the
       			// renewed token.
       			if (renewToken(ctx)==1) continue; //try new request if token renewed
       		} 
       	} catch (JSONException e) {
			log("init_steam() json error: "+e,"#0ff");  				
            error_descr = e.toString();
       	} //end try
       Thread.sleep(2000);			
	} //end init consequence
  	log("sending sps_ ...","#0ff");

	while(initting) {
   		error_descr = "";		      					
		// "sps_" sends no file; sendFragment() writes the SPS and PPS each after a start code.
		sendFragment("sps_", new String[] {"sps_"},new String[] { "session_id","user_id"}, new String[] {sess_id_md5,user_id});
		if(httpAnswer.equals("ok")) { // upload sps sucess
			init_ok=true; //init success
			break;
		}    					
		Thread.sleep(200);
	}	
  	return init_ok;
   }
   
	/**
	 * Logs in again with the stored credentials and returns 1 when a new token was stored, 0
	 * otherwise. The request key is the md5 of the IMEI joined to the current elapsed-realtime
	 * value.
	 */
	static int renewToken(Context context) {
		int res=0;
   		try {
			long ts = SystemClock.elapsedRealtime();
			getProfile(); //proof for profile changes
			// For this provider no password login is attempted, and 0 is returned.
			if("facebook".equals(MainActivity.authProvider)) 
				return res;
			// A local connection, so the static http that close() aborts is left untouched.
			HTTP_Connection http = new HTTP_Connection(SERV_REGISTER_URI); // the session's own connection stays
			String login_res = http.postMessage("login", new String[] {"key", "actionTime", "email", "password", "model", "deviceId", "type"}, new String[] {Utils.md5(imei+ts)+"", ts+"", email, pwd, model, imei, "android"});
			if(login_res.equals("ok")) {
       			// Stored both in preferences and in MainActivity, so the next getProfile() and
       			// later requests use it.
       			auth_token = http.getAnswer().getString("token");

       			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();				
   				editor.putString("authToken", auth_token);
   				editor.commit();
   				MainActivity.authToken = auth_token;
   				
       			res=1;
       			log("new token recieved","#7f7");        					
			} else {
				res=0;
       		}
		} catch (JSONException e) {
			res=0;
       		log("new token request json error: "+e,"#7f7");
		}
       return res;
		}
   
	/**
	 * Uploads fragments while uploading is set. In streaming mode it waits for one uploader permit
	 * per fragment; in append mode it does not wait and stops once the counters meet. The finally
	 * block persists the counters and reports the end on every exit.
	 */
	private boolean uploader() { //uploader thread
		error_descr = "";
		log("init done... uploading started...","#0ff");
		try {
			while (uploading) { //uploading files until recorder stopped 
				// Sends queued info messages before each fragment, calling pop() until it returns
				// false.
				while (info_mess.pop()) { //get log message
		  			}
				// In append mode every fragment already exists on disk, so the loop runs until
				// isLastFragment() reports the counters equal.
				if(appending) {
					if(isLastFragment()) { // end uploading last fragment
						return false;
					} //end recording and latest int uploaded	
				} else {
			      	log("waiting new fragment... "+Integer.toString(uploadersync.availablePermits())+"::","#0ff");
					uploadersync.acquire(1);
				
					log("got new fragment --- ","#0ff");
			      		// After a stop the uploader still sends every remaining fragment, ending
			      		// only once outFileNum has caught up with inFileNum.
			      		if(!recording) { // end recording	
			      			if(isLastFragment()) return false;
			      		}
				}
				Integer frames = video_frames.get(outFileNum-1);
				Long dur = video_duration.get(outFileNum-1);
				Integer frames_total = video_frames_total.get(outFileNum-1);
				Long dur_total = video_duration_total.get(outFileNum-1);

					log("HTTP: start uploading fragment: "+Integer.toString(outFileNum)+" | dur:"+String.valueOf(video_duration.get(outFileNum-1)),"#0ff");
					// Sends data<outFileNum>.sps, .h264 and .aac with the fragment's statistics;
					// cur_num is the fragment being sent and last_saved_num the newest one
					// recorded.
					sendFragment("fragment", new String[]{"sps",vcodec,acodec },new String[] { "session_id","user_id","cur_num","last_saved_num","submit_time","frames","duration","frames_total","duration_total"},new String[] { sess_id_md5,user_id, Integer.toString(outFileNum),Integer.toString(inFileNum), new Long(new Date().getTime()).toString(), frames+"", dur+"", frames_total+"", dur_total+"" }); //upload fragment
					// Only a confirmed upload advances outFileNum; otherwise the same fragment is
					// sent again on the next pass.
					if(httpAnswer.equals("ok")) { // upload is sucess, acquire new fragment
		  					outFileNum++;
		  					// The argument is 0 while paused and 1 otherwise.
		  					handler.obtainMessage(MainActivity.MSG_OUT_FILE_ADD,Integer.valueOf(pause ? 0 : 1)).sendToTarget(); //upload update
	  				}
			} //uploading loop end
		  
		}	catch (InterruptedException e) {
			log("uploading error"+e,"red");
		}	catch (JSONException e) {
			log("uploading error"+e,"red");
		}		catch (IndexOutOfBoundsException e) {
			log("uploading error"+e,"red");
		}	finally {
				dataUpdate();
				notifyEndSession(false);
		  log(" --- uploader thrd done ---","#fa5");

		}
		return false;

	}
   
   /**
    * Returns true, and deletes the whole session directory, when every recorded fragment has been
    * uploaded; for example, inFileNum 4 and outFileNum 4.
    */
   private boolean isLastFragment() {
		boolean ret=false;
		if(outFileNum==inFileNum) { 
			log("last fragment reached. deleting session files...","#0ff");
			Utils.DeleteRecursive(new File(dataSessionPath));
			ret=true;
		}
		return ret;
   }
   
   /**
    * Resumes one stored session: restores its counters, asks the server to reopen it, uploads what
    * is left and sends "eos-finish" in the background. Returns INFO_APPEND_DONE, INFO_APPEND_BREAK
    * when stopped or refused, or INFO_APPEND_DATA_ERROR when session.txt cannot be read.
    */
   public int append(CyrodexSession session) {		
		int ret=MainActivity.INFO_APPEND_DATA_ERROR; // return code
		String id = session.getName();
		Drawable thumb = session.getImg(); 
		handler.obtainMessage(MainActivity.MSG_APPEND_IMG, thumb).sendToTarget();
		// Points the shared session path at the stored session, so dataRestore() and
		// sendFragment() use its directory.
		dataSessionPath=dataRootPath+"/sessions/"+id; //set directory for restore
		
		if(!dataRestore()) {
			try {
				// An empty "_broken_" file marks the directory whose data could not be restored.
				new File(dataSessionPath+"/_broken_").createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		} else {
			handler.obtainMessage(MainActivity.MSG_OUT_FILE_ADD,Integer.valueOf(1)).sendToTarget(); //upload update
			//ask last saved	
	    	json_post_res="";
	    	error_descr="";
		    log("waiting init answer from server...","red");
			try {
				// Sends the restored sess_id_md5 and last_modified so the server can find the
				// earlier session.
				json_post_res = http.postMessage("info", new String[] {"ask", "auth_token", "terminal_id", "model", "stream_mode", "sess_id","modified","privacy_mode","reencoding_request"}, new String[] {"append", auth_token, imei, model, "AV", sess_id_md5, last_modified, privacy, reencoding});
				if (!appending) return MainActivity.INFO_APPEND_BREAK;
    		    mess_json = http.getAnswer(); //getAnswer() with error info if something goes wrong
    		    if(json_post_res.equals("ok")) { 
	       			if (null!=mess_json.getString("uri")) uploadURI = mess_json.getString("uri"); //create upload uri
	       			if (null!=mess_json.getString("sess_id")) sess_id_md5 = mess_json.getString("sess_id"); //create session id
	       			mess_json = http.getAnswer();
	       			if (null!=mess_json.getString("uri")) uploadURI = mess_json.getString("uri"); //create upload uri
    		    } else   
    		    if (mess_json==null) {
    		    	error_descr="Network communication error";
    		    	return MainActivity.INFO_APPEND_BREAK;
    		    } else {
	    	       	try {
	    	       		// A renewed token is only stored; this call still returns
	    	       		// INFO_APPEND_BREAK, so a later append uses the new token.
	    	       		if (null!=mess_json.getString("code")&&mess_json.getString("code").equals("0")) renewToken(ctx); //if error come request new token
	    	       	} catch (JSONException e) {
	    				log("init_steam() json error: "+e,"red");  				
	    	            error_descr = e.toString();
	    	       	} //end try
    		    error_descr = json_post_res;
    		   return MainActivity.INFO_APPEND_BREAK;
    		    }
    	
			} catch (JSONException e) {
				log("init_steam() error: "+e,"red");  				
                error_descr = e.toString();
			}
			
			// Sends the location restored from session.txt, which is "" when none was saved.
			sendLocation(location_str);

			// Runs on this thread in append mode and returns once the counters meet or an error
			// ends it.
			uploader();
			
			new Thread(new Runnable() {
			        @Override
			        public void run() {
		      			try {
		      				HTTP_Connection eos_postMessage_conn = new HTTP_Connection(SERV_UPLOAD_URI);
		      				
							// The duration sent is the last entry of video_duration_total.
							eos_postMessage_conn.postMessage("info", new String[] {"ask","sess_id","sub_sess_id","duration"}, new String[] {"eos-finish",sess_id_md5,"1",video_duration_total.get(video_duration_total.size()-1)+""});
						} catch (JSONException e) {
							log("eos sending error: "+e,"red");  				
			                error_descr = e.toString();
		       		} //end try
		      			
				}}).start();	

			
			ret=MainActivity.INFO_APPEND_DONE;
		}
		return ret;
	}

	
	/**
	 * Posts one multipart request to uploadURI with the given form fields and files, and sets
	 * httpAnswer. On a 200 response it deletes the uploaded fragment files and reacts to the JSON
	 * answer.
	 */
	private void sendFragment(String type, String[] files, String[] fields, String fields_val[]) {
		 this.serverResponseMessage = "";
		 this.httpAnswer="";
		 String fields_str="";
		 // Builds a one-line summary of the fields, used only for the log.
		 for(int k=0;k<fields.length; k++)
			 fields_str+=fields[k]+" = "+fields_val[k]+" | ";
		 log("sendFragment() "+outFileNum+"."+type+" :: "+fields_str,"#7f7");
		 
	     ArrayList<File> fileList = new ArrayList<File>();
	     for(int i=0; i<files.length; i++){	    	 
	         // The "log" type sends only the log file and ignores any later names.
	         if(files[i].equals("log")) {
	        	 fileList.add(logfile);
	        	 break;	        			
	         } 
	         // "sps_" has no file on disk; its bytes are written from memory below.
	         if(files[i].equals("sps_")) break;
	         
	         // For example, outFileNum 3 and extension "h264" give dataSessionPath/data3.h264.
	         fileList.add(new File(dataSessionPath+"/data"+outFileNum+"."+files[i]));
		     // Entries are added in the same order as files, so index i matches the file just
		     // added.
		     if (!fileList.get(i).isFile()) {
		          log("SendFile() HTTP: Source File Does not exist : "+fileList.get(i).getName(),"red");
		          httpAnswer= fileList.get(i)+"_not_ready";
		          sendfilesync.release();
		          // Nothing is sent; the "_not_ready" answer keeps callers from counting the
		          // fragment as uploaded.
		          return; // 0 fragment could be last
		        }
		      log("-->"+fileList.get(i).getName()+" == "+fileList.get(i).length()+" bytes","#bbeeee");
	         }
        
	     String fieldName="";
	      this.conn=null;
          DataOutputStream dos = null;
          String lineEnd = "\r\n";
          String twoHyphens = "--";
          String boundary = "Bo_Un_Da_Ry";
       	  String upload_URI = uploadURI;		
          try
          	{
          	  this.conn=(HttpURLConnection)new URL(upload_URI).openConnection(); // Open a HTTP connection to the URL
          	  this.conn.setDoInput(true);                                                                  
          	  this.conn.setDoOutput(true);                                                                  
          	  this.conn.setUseCaches(false);                                                                  
              this.conn.setRequestMethod("POST"); // Use a post method.		
              this.conn.setRequestProperty("Connection","Keep-Alive");
              // A 30 s limit applies to opening the connection only; reads have no timeout set
              // here.
              this.conn.setConnectTimeout(30000);
              // Above API 10 the body is streamed in chunks instead of being buffered in memory to
              // compute a length.
              if ((Build.VERSION.SDK!=null)&&(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) this.conn.setChunkedStreamingMode(0);

              this.conn.setRequestProperty("ENCTYPE", "multipart/form-data");
              this.conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
              this.conn.setRequestProperty("Accept-Encoding", "");
              // Above API 13 this replaces the Keep-Alive header with Connection: close.
              if ((Build.VERSION.SDK!=null)&&(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) this.conn.setRequestProperty("Connection", "close"); 

              // Each field part is a boundary line, a Content-Disposition line, a blank line and
              // the value.
              for(int i=0; i<fields.length; i++) { //adding fields
                  dos=new DataOutputStream(conn.getOutputStream());
            	  	dos.writeBytes(twoHyphens + boundary + lineEnd);
                  	fieldName = fields[i];
                  	dos.writeBytes("Content-Disposition: form-data; name=\""+fieldName+"\""+lineEnd);
                  	dos.writeBytes(lineEnd);                  	
                  	dos.writeBytes(fields_val[i]+"");
                  	dos.writeBytes(lineEnd);
            	  }//end fields
              
              for(int i=0; i<files.length; i++){ //adding files                    	  
              	  dos.writeBytes(twoHyphens + boundary + lineEnd);
                   // The part file name is sess_id, the fragment number and the extension, for
                   // example <sess_id>_3.h264.
                   dos.writeBytes("Content-Disposition: form-data; filename=\""+sess_id+"_"+outFileNum+"."+files[i]+"\""+lineEnd);
                   dos.writeBytes(lineEnd);
                      
                   if(!files[i].equals("sps_")) { //file sending
                	  FileInputStream fileInputStream = new FileInputStream(fileList.get(i));
                    	int streamSize = (int) fileList.get(i).length();                       
                    	
                    	// The buffer is sized to the whole file, so a single read usually copies
                    	// it; the loop stops when read() returns 0 or -1.
                    	byte[] buffer = new byte[streamSize];
		        			int read_count;
			        			                       				
		        			while (true) {        				
                        	    read_count = fileInputStream.read(buffer, 0, buffer.length);			                        					                        					                        					                        					
      	    		      			if (read_count <= 0) break;

      	    		      			dos.write(buffer, 0, read_count);
		        			}
		        			fileInputStream.close(); 
                   } else { //sps_ sending
									// An Annex B start code precedes the SPS and then the PPS.
									dos.write(new byte[] {0,0,0,1}, 0,4); // write start code
	        					dos.write(sps, 0, sps.length);
									dos.write(new byte[] {0,0,0,1}, 0,4); // write start code
	        					dos.write(pps, 0, pps.length);
	        					
	                 }
                      dos.writeBytes(lineEnd);

            	  } //end files
              dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); // one closing delimiter, after the last part
              

            dos.flush();
            dos.close();
                                                                             
            
   		      // Reading the status code completes the request and waits for the server.
   		      int serverResponseCode = conn.getResponseCode();
		      serverResponseMessage = conn.getResponseMessage();

                                                                            
            if (serverResponseCode == 200) { //server responce OK
		          this.httpAnswer="ok";
            	  String del="x -- deleting: ";
		          // Only fragment files are deleted; the log file and the in-memory SPS part are
		          // left alone.
		          if(!type.equals("log")&&!type.equals("sps_")) {
		        	  for(int j=0; j<fileList.size(); j++) {
			          del+=fileList.get(j).getName()+"; ";
			          fileList.get(j).delete(); //delete file if ok
		        	  }
			          	log(del,"yellow");
		          }
                StringBuilder sb = new StringBuilder();
            	BufferedReader br = new BufferedReader( new InputStreamReader(this.conn.getInputStream()));
            	String line;
            	while (( line = br.readLine()) != null)
            		{
            		    sb.append(line + "\n");
            		}
            	br.close();  
                // A response body that is not valid JSON throws and replaces the "ok" answer with
                // error text.
                jsonResponse = new JSONObject(sb.toString());
                
                log(jsonResponse.toString(), "yellow");
                
               	if(jsonResponse.has("stream_ready") && jsonResponse.get("stream_ready").equals("yes")) {
               		session_link = Utils.md5(sess_id_md5);
               		if(recording) handler.obtainMessage(MainActivity.MSG_STREAM_READY, session_link).sendToTarget(); //session link ready , write it on the screen   		
               		// The location is pushed once, on the first stream_ready answer after a fix is
               		// available, and location_str then changes to "sent".
               		if(loc!=null && location_str.equals("undef") && !loc.getLocJson().equals("")) { // a fix not sent yet
               			sendLocation(loc.getLocJson());
               			location_str="sent";
               		}

               	}
               	if(jsonResponse.has("clients")) {
               		handler.obtainMessage(MainActivity.MSG_STREAM_CLIENTS,  jsonResponse.get("clients")).sendToTarget(); //clients change, make command               		
               	}
           	
           } else 
        	   this.httpAnswer=this.serverResponseMessage;
          } catch(MalformedURLException malfUrlEx) {
                  this.httpAnswer = "SendFile(): MalformedURLException ERROR:" + malfUrlEx;
              } catch(JSONException jE) {
                  this.httpAnswer = "SendFile(): JSONException ERROR:" + jE;
              }catch(Exception e) {
                  this.httpAnswer = "SendFile(): MalformedURLException ERROR:" + e;
               } finally {
            	   log("HTTP: answer "+this.httpAnswer, "#7f7");
               }
	  	}
	///////////////////AUXILARY//////////////////
	
	void init_log() throws IOException { // reinit log file
		// The first writer truncates the file; the second appends the page header.
		debug_mode=settings.getBoolean("debug", false);
		logfile = new File(dataRootPath, "log.htm");
		new FileWriter (logfile, false).append("***<br>\n").close();
		new FileWriter (logfile, true).append("<body bgcolor=\"#777777\">").close();
	}
	
	/**
	 * Synchronized because both session threads log. It appends one timestamped, coloured HTML
	 * line and copies the text to logcat; write errors are swallowed.
	 */
	static synchronized void log(String msg, String color) {
		if(log_sdf!=null) {
			String ts = log_sdf.format(new Date());
	        try { 
	        	new FileWriter (logfile, true).append(ts+": <font color=\""+color+"\">"+msg+"</font></br>").close();
	        } catch (IOException e) {
	        	 e.printStackTrace();
	   		} catch (Exception e) {
	   		}
	        Log.v("Session Manager", msg);
		}
     } //write with time


	/**
	 * Appends a line without a timestamp and, unlike log(), does not wait for log_sdf to be set.
	 */
	static void info(String msg) {
        try { 
        	new FileWriter (logfile, true).append("<br>"+msg+"</br>").close();
        } catch (IOException e) {
        	 e.printStackTrace();
		} 	
	}
	
	/**
	 * Sends the session time stamp to the activity; dtstamp is null until prepRecording() has run.
	 */
	public static void starttimer() {
		handler.obtainMessage(MainActivity.MSG_REC_START, dtstamp).sendToTarget(); //send session time stamp to the activity
	}

	/**
	 * The flag is kept even when not recording; the streams are paused or resumed only while
	 * recording is set.
	 */
	public void pause(boolean val) {
		pause = val;
		if(pause) { 
			log("-----pause()------","yellow");
			if(recording) {
				videoStream.pause();
				audioStream.pause();
			}
		}
		else { 
			log("-----resume()------","yellow");
			if(recording) {
				videoStream.resume();
				audioStream.resume();
			}
		}
	}
	

	/**
	 * Maps a MediaRecorder output format constant to its name, or "unknown" for any other value.
	 */
	private static String getFileFormat(int format) {
		String ret;
	    switch(format) {
	    case MediaRecorder.OutputFormat.DEFAULT:
	      ret = "DEFAULT";
	      break;
	    case MediaRecorder.OutputFormat.THREE_GPP:
	    	ret = "THREE_GPP";
	      break;
	    case MediaRecorder.OutputFormat.MPEG_4:
	    	ret = "MPEG_4";
	      break;
	    case MediaRecorder.OutputFormat.RAW_AMR:
	    	ret = "RAW_AMR";
	      break;
	    default:
	      ret = "unknown";
	    }
	    return ret;
	  
	}
	
	/**
	 * Maps a MediaRecorder video encoder constant to its name, or "unknown" for any other value.
	 */
	private static String getVideoCodec(int codec) {
		String ret;
	    switch(codec) {
	    case MediaRecorder.VideoEncoder.DEFAULT:
	      ret = "DEFAULT";
	      break;
	    case MediaRecorder.VideoEncoder.H263:
	    	ret = "H263";
	      break;
	    case MediaRecorder.VideoEncoder.H264:
	    	ret = "H264";
	      break;
	    case MediaRecorder.VideoEncoder.MPEG_4_SP:
	    	ret = "MPEG_4_SP";
	      break;
	    default:
	      ret = "unknown";
	    }
	    return ret;
	  
	}
	
	 
	 /**
	  * Installs a one-shot preview callback that saves the next preview frame as
	  * dataSessionPath/thumb.jpg at quality 90, then blocks until that callback releases
	  * videosync. An interrupt while waiting is swallowed.
	  */
	 private void makeSessionThumb() throws InterruptedException { //make preview jpeg
			 
			CameraView.camera.setPreviewCallback(new Camera.PreviewCallback() { // Called for each frame previewed
			     @Override
			     public void onPreviewFrame(byte[] data, Camera camera)
			     {
			    	 log("Preview Frame - Data length: "+data.length,"yellow");
			    	 	
			    	 try
			         {
			    	 	Camera.Parameters parameters = CameraView.camera.getParameters(); 
			    		int w = parameters.getPreviewSize().width;
			    		int h = parameters.getPreviewSize().height;
			            YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), w, h, null); 
			            FileOutputStream thumb = new FileOutputStream(new File(dataSessionPath+"/thumb.jpg"));
			            image.compressToJpeg(
			            		  new Rect(0, 0, image.getWidth(), image.getHeight()), 
			            		  90, 
			            		  thumb);
			            thumb.close();
			            
			            log("release session thread","yellow");

			          }
			          catch (IOException e)   
			          { 
			           log("Session Manager:"+"makeThumbImg ERROR: " + e.toString(),"red");
			           return; 
			          } 
			          finally {
			        	  // Released even when saving fails, so the waiting session thread is not
			        	  // left blocked once a frame has arrived.
			        	  videosync.release();
				    	 CameraView.camera.setPreviewCallback(null); // only one frame is needed
			          }
	        
			     }});
		try {
			videosync.acquire(1);
		} catch (InterruptedException e1) {			
		}
		log("lock session while making foto... ","yellow");
	 }
	 
	 /**
	  * Overwrites session.txt with a fixed sequence of objects that dataRestore() reads back in
	  * the same order; the second object is the current time, which becomes last_modified.
	  */
	 public synchronized void dataUpdate() { //store data such as sessions and counters
		 log("data update","yellow");
		 try {
			 datfile  = new File(dataSessionPath, "session.txt");
			 FileOutputStream fos= new FileOutputStream(datfile);
			 ObjectOutputStream os = new ObjectOutputStream(fos);
			 os.writeObject(dtstamp); os.writeObject(getDateTime());  
			 os.writeObject(inFileNum); os.writeObject(outFileNum);
			 os.writeObject(video_duration_total);
			 os.writeObject(video_duration); os.writeObject(video_frames);
			 os.writeObject(video_frames_total); 
			 os.writeObject(sess_id_md5); os.writeObject(privacy); os.writeObject(reencoding); 
			 // An empty string stands for no location.
			 os.writeObject(loc==null  ? "" : loc.getLocJson());
			 os.close();fos.flush();fos.close();
		 } catch (IOException e) {
			 log("dataUpdate() err.:"+e,"red");
		 }
	 }

	 /**
	  * Reads session.txt in the order dataUpdate() wrote it, using unchecked casts, and returns
	  * false on an I/O or class-loading error. Any change to the write order must be made in both
	  * methods.
	  */
	 public boolean dataRestore() { //restore data such as sessions and counters
		 log("data restore","yellow");
		 try {
			 	datfile  = new File(dataSessionPath, "session.txt");
	            FileInputStream fis= new FileInputStream(datfile);
				ObjectInputStream is = new ObjectInputStream(fis);
				dtstamp = (String)is.readObject();
				last_modified = (String)is.readObject();
				inFileNum = (Integer)is.readObject();
				outFileNum = (Integer)is.readObject();
				video_duration_total = (ArrayList<Long>)is.readObject(); 
				video_duration = (ArrayList<Long>)is.readObject(); 
				video_frames = (ArrayList<Integer>)is.readObject(); 
				video_frames_total = (ArrayList<Integer>)is.readObject(); 
				sess_id_md5 = (String)is.readObject();
				privacy = (String)is.readObject();
				reencoding = (String)is.readObject();
				location_str = (String)is.readObject();
				is.close(); fis.close();

			 return true;
	         } catch (IOException e) {
	             log("dataRestore() exc.:"+e,"red");
	         } catch (ClassNotFoundException e) {
	             log("dataRestore() exc.:"+e,"red");
	         }
		 
	    return false;
	 }

	 /**
	  * Queues a message on info_mess for uploader() to send; the key is the md5 of "android"
	  * joined to the elapsed-realtime value also sent as actionTime.
	  */
	 public void SendMess(String message, String data) throws JSONException { //push a message for the session
			long ts = SystemClock.elapsedRealtime();
			info_mess.push("video", new String[] {"key", "actionTime", "sessionId", message,"type"}, new String[] {Utils.md5("android" + ts), ts+"", sess_id_md5, data,"android"});    		
          
	 }

		
	 /**
	  * Date and time joined by "T", with hyphens rather than colons in the time part, in the form
	  * yyyy-MM-ddTHH-mm-ss.
	  */
	 private String getDateTime() {
		String ret = date_format.format(new Date())+"T"+time_format.format(new Date());
		return ret;
	}
	 
	 	 
	 /**
	  * Returns whether there is at least one session to append.
	  */
	 public boolean setUnsent(ArrayList<CyrodexSession> unsent) {
		 this.unsent = unsent;
		 return unsent.size()>0;
	 }
	
	/**
	 * Emails go first and SMS numbers after, each paired with the name at the same index, so each
	 * pair of lists must be the same length. Nothing is sent when both lists are empty; otherwise
	 * one message carries all contacts and the activity is notified.
	 */
	public static void invite(ArrayList<String> smsList, ArrayList<String> smsWhoList, ArrayList<String> emailList, ArrayList<String> emailWhoList) {
		long ts = SystemClock.elapsedRealtime();
		if(emailList.size()>0 || smsList.size()>0) {
			JSONArray items = new JSONArray();
			for(int i=0; i<emailList.size(); i++){
				JSONObject item = new JSONObject();
				try {
					item.put("name",emailWhoList.get(i));
					item.put("email",emailList.get(i));
					log("send emails: name - "+emailWhoList.get(i)+" | email - "+emailList.get(i), "yellow");
				} catch (JSONException e) {
					log("invite() error:"+e,"red");
				}
				items.put(item);            		
			}   		
			for(int i=0; i<smsList.size(); i++){
				JSONObject item = new JSONObject();
				try {
				item.put("name",smsWhoList.get(i));
				item.put("sms",smsList.get(i));
				log("send sms: name - "+smsWhoList.get(i)+" | number - "+smsList.get(i),"yellow");
				} catch (JSONException e) {
					log("invite() error:"+e,"red");
				}
				items.put(item);            		
			}
			info_mess.push("video", new String[] {"key", "actionTime", "sessionId", "contacts", "type"}, new String[] {Utils.md5("android" + ts), ts+"", sess_id_md5, items.toString(), "android"});
			
			handler.obtainMessage(MainActivity.MSG_SEND_INVITATION,"").sendToTarget(); //notification to activity - Toast, that all sent
		}
    }
	
	/**
	 * Uses the static info_mess, so it must be called after run() has created it.
	 */
	public static void sendLocation(String loc_str) { //push location for the session
		log("send location: "+loc_str+" -- sess_id:"+sess_id_md5, "yellow");
		long ts = SystemClock.elapsedRealtime();
		info_mess.push("video", new String[] {"key", "actionTime", "sessionId", "location","type"}, new String[] {Utils.md5("android" + ts), ts+"", sess_id_md5, loc_str,"android"});
	}
	
	/**
	 * When MainActivity.fbToken is empty the activity is notified, but the request is still queued
	 * with the fbToken preference.
	 */
	private void sendInvitationFBRequest() {
		if(MainActivity.fbToken.equals(""))
			handler.obtainMessage(MainActivity.MSG_FB_NOT_BOUND).sendToTarget();
		log("send invitation FB request...", "yellow");
		long ts = SystemClock.elapsedRealtime();
		info_mess.push("video", new String[] {"key", "actionTime", "sessionId", "facebook","type"}, new String[] {Utils.md5("android" + ts), ts+"", sess_id_md5, settings.getString("fbToken", ""), "android"});
			
	}

	public static void sendInvitationRequest() {
		log("send invitation request...", "yellow");
		long ts = SystemClock.elapsedRealtime();
		info_mess.push("video", new String[] {"key", "actionTime", "sessionId", "invite","type"}, new String[] {Utils.md5("android" + ts), ts+"", sess_id_md5, "invite","android"});
	}
	
	public void allowLocationSend(Boolean allow) {
		locationSendAllowed = allow;
	}
	public static String getDataPath() {
		return dataSessionPath;
	}
	
	/**
	 * Stored for the next prepRecording() and applied at once when an audio stream exists.
	 */
	public void setAudioMute(boolean mute) {
		audio_mute = mute;
		if(audioStream!=null) audioStream.setAudioMute(audio_mute);
	}
	
	/**
	 * Only read when run() starts, so changing it during a session does not switch modes.
	 */
	public  void setState(int state_) {
		state = state_;
	}

	
	/**
	 * True when at least one target is chosen: either flag or any contact.
	 */
	public boolean validatePost(MyContacts contacts) {
		boolean ret=false;
		if(postFB || postCyrodex || contacts.getTotalNum()>0)
			ret = true;
		 return ret;
	}
	
	/**
	 * Sends to each chosen target, then clears all three flags so the next post starts empty.
	 */
	public void post(MyContacts contacts) {
		//send to selected
		if(postCyrodex)
			sendInvitationRequest();
		if(postFB)
			sendInvitationFBRequest();
		if(contacts.getTotalNum()>0)
			invite(contacts.smsList, contacts.smsWhoList, contacts.emailList, contacts.emailWhoList);

		postBook = false;postCyrodex = false;postFB = false;
		contacts.showFirst();
	}

	public boolean postFB = false; 
	public boolean postBook = false;
	public boolean postCyrodex = false;
	public String getPrivacy() {
		return privacy;
	}
	/**
	 * Toast.show() needs a thread with a Looper, so this is meant to be called from the UI thread.
	 */
	public void postFB() {
		sendInvitationFBRequest();
		Toast.makeText(ctx, R.string.invitation_sent_, Toast.LENGTH_LONG).show();
		
		
	}

}
