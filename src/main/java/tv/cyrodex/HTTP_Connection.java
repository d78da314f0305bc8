/*
 * Sends key/value messages as JSON in HTTP POST requests to the base url followed by a type and a
 * slash. It uses one Apache HttpClient with 10-second timeouts and one cookie store, so cookies
 * set by one reply go out with every later post from the same instance. A message can be sent at
 * once with postMessage, or queued with push and sent oldest-first by pop. Each post stores its
 * parsed reply in a static field that every instance shares, read back with getAnswer. abort
 * cancels the latest request and stop shuts the client's connections down.
 */
package tv.cyrodex;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTP_Connection {
	/**
	 * Shared by all instances; each post clears it first, so it stays null when the request fails
	 * or its reply can't be parsed.
	 */
	static JSONObject jsonResponse;
	/**
	 * Holds the most recent request so abort can cancel it.
	 */
	private HttpPost httppost;
	private String url;
	private String dataPath;
	private AbstractHttpClient httpclient;
	/**
	 * Passed to every execute call, which is what carries the cookie store and its cookies from
	 * one post to the next.
	 */
	private HttpContext localContext;
	private final static String TAG="HTTP_Conn";
	/**
	 * Messages are added at the tail and taken from the head, so pop sends them in the order they
	 * were pushed.
	 */
	private LinkedList<Msg> msg_stack;
	
	/**
	 * One queued request: the endpoint type and parallel key and value arrays, kept as given and
	 * only read when pop sends it.
	 */
	class Msg{
		String type;
		String [] keys;
		String [] values;
		Msg(String t,String [] k,String [] v){
			keys=k;
			values=v;
			type=t;
		}
	}

	public HTTP_Connection(String url) {
		this.url = url;

		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, 10000);
		HttpConnectionParams.setSoTimeout(myParams, 10000);

		httpclient = new DefaultHttpClient( myParams );

		// Create a local instance of cookie store
		localContext = new BasicHttpContext();
		CookieStore cookieStore = new BasicCookieStore();

		// Bind custom cookie store to the local context
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		msg_stack = new LinkedList<Msg>(); 
		
	}
	
	/**
	 * The arrays are stored by reference, so changing them before pop changes what gets sent.
	 */
	public void push(String type,String [] keys, String [] values) {
		msg_stack.add(new Msg(type,keys,values));
	}
	
	/**
	 * Returns false on an empty queue. The head is removed only after postMessage returns, so a
	 * JSONException leaves it queued for another try. An "error..." answer is discarded and the
	 * message is still removed.
	 */
	public boolean pop() throws JSONException {
		if(msg_stack.size() == 0) return false;
		Msg mess = msg_stack.getFirst();
		postMessage(mess.type,mess.keys,mess.values);
		msg_stack.removeFirst();
		return true;
	}

	/**
	 * Builds the JSON body from keys[i] and values[i] for each index of values, so keys must be at
	 * least as long as values. It returns "ok" for a result of ok in any letter case, and the
	 * "ext" field when the result is "err". For any other result it returns that result as text.
	 * It returns "error:" plus the code for a non-200 status, "error: net_off" for an unknown
	 * host, and "error: " plus the exception for other I/O failures.
	 */
	public String postMessage(String type,String [] keys, String [] values) throws JSONException {
	
		String logParams = "";
		JSONObject jsonObj = new JSONObject();
		
		for(int i=0;i<values.length;i++)
			{ 
			jsonObj.put(keys[i], values[i]);
		    logParams += " :: "+keys[i]+"="+values[i];
			}
		
		SessionManager.log("HTTP(" + url + type+ "/): ajax post ... "+logParams ,"#7f7");
		try {
		jsonResponse = null;
		
		// Plain concatenation: a base ending in a slash and type "login" give base + "login/".
		httppost = new HttpPost(url + type+"/");
		httppost.setHeader("Content-type", "application/json;charset=utf-8");
		StringEntity se = new StringEntity(jsonObj.toString(),"UTF-8");
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=utf-8"));
		httppost.setEntity(se);
		HttpResponse response = httpclient.execute(httppost, localContext);
		
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		String answer = EntityUtils.toString(response.getEntity());
		SessionManager.log("http answer:: json: " + answer, "#7f7");
		// The body is parsed before the status is checked, so a non-JSON body throws JSONException
		// to the caller even on an error status.
		jsonResponse = new JSONObject(answer);
		
		if (statusCode == 200) {
			answer = jsonResponse.get("result").toString();
			if (!answer.getClass().equals(JSONArray.class)) {
				// "ok" is matched in any case ("OK" becomes "ok"), but "err" only in lower case.
				if (answer.toLowerCase().equals("ok"))
					answer = "ok";
				else if (answer.equals("err"))
						answer = (String)jsonResponse.get("ext");
			}
		}
		else
			answer = "error:"+statusCode;

		return answer;
		
		} catch (UnknownHostException e) {
			// UnknownHostException is a subclass of IOException, so this clause has to come before
			// the IOException one to be reached.
			SessionManager.log("http json - unknown host exc. ...", "red");
			return "error: net_off";
		} catch (ClientProtocolException e) {
			SessionManager.log("http json - " + e, "#7f7");
			return "error: "+e.toString();
		} catch (IOException e) {
			SessionManager.log("http json - " + e, "#7f7");
			return "error: "+e.toString();
		}
	
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	/**
	 * Releases the client's connections; meant for when this instance is no longer needed.
	 */
	public void stop() {
		httpclient.getConnectionManager().shutdown();
	}
	
	/**
	 * Only the latest request can be cancelled, and only if a post has been made.
	 */
	public void abort() {
		if (httppost != null)
		httppost.abort();

	}

	/**
	 * May hold a reply from another instance, since the field is static, and is null after a
	 * failed post.
	 */
	public JSONObject getAnswer() {
		return jsonResponse;
	}
	
	/**
	 * Builds and sends the request like postMessage, but logs to the Android log and returns
	 * nothing. Network errors are swallowed, so the reply is only reachable through getAnswer. A
	 * reply that isn't JSON still throws JSONException.
	 */
	public void postCrashMessage(String type,String [] keys, String [] values) throws JSONException {
		
		Log.d("Crash Report::","");
		
		String logParams = "";
		JSONObject jsonObj = new JSONObject();
		for(int i=0;i<values.length;i++)
			{ 
			jsonObj.put(keys[i], values[i]);
		    logParams += " :: "+keys[i]+"="+values[i];
			}

		Log.d("Crash Report:: url: ",url + type+ "/");
			
		try {
		jsonResponse = null;
		httppost = new HttpPost(url + type+"/");
		httppost.setHeader("Content-type", "application/json;charset=utf-8");
		StringEntity se = new StringEntity(jsonObj.toString(),"UTF-8");
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=utf-8"));
		httppost.setEntity(se);
		HttpResponse response = httpclient.execute(httppost, localContext);
		
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		Log.d("Crash Report:: status:", ""+statusCode);
		
		
		String temp = EntityUtils.toString(response.getEntity());
		
		Log.d("Crash Report:: answer:", temp);
		
		jsonResponse = new JSONObject(temp);
			
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
		
}
