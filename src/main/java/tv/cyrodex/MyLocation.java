/*
 * Runs a background thread with its own looper that asks the location manager for a
 * network-provider fix, turns the first fix into a JSON object holding provider, longitude and
 * latitude, and passes it to SessionManager.sendLocation unless SessionManager.location_str
 * already reads "sent". The constructor starts the thread itself, so run() begins as soon as the
 * object is built. getLocJson reads whatever JSON the listener last wrote.
 */
package tv.cyrodex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLocation extends Thread implements Runnable  {

    private Context ctx;
    private LocationManager locationManager;
    private LocationListener locationListener;
    public Handler mHandler;
    private boolean updateRequested=false;
    private JSONObject location_json;
    
    public MyLocation(Context ctx_in){
        ctx = ctx_in;
        // The service is fetched through the application context, so the manager is not tied to
        // the lifetime of the Context passed in.
        locationManager = (LocationManager) ctx.getApplicationContext().getSystemService(ctx.LOCATION_SERVICE);
        
        locationListener = new LocationListener()
        {
            private String locationString;

            public void onLocationChanged(Location location)
            {
                // locationString only feeds the log line below; the JSON object is what gets sent.
                locationString = "loc:"+ location.getLatitude() + ";" + location.getLongitude() + ";" + location.getProvider();
                location_json = new JSONObject();
                try {
                    location_json.put("provider", location.getProvider());
                    location_json.put("longitude", location.getLongitude());
                    // Latitude is stored as a string while longitude stays a number, so the JSON
                    // looks like "latitude":"48.1" next to "longitude":11.5.
                    location_json.put("latitude", location.getLatitude()+"");
                } catch (JSONException e) {
                    SessionManager.log("MyLocation() error:"+e,"red");
                }
                SessionManager.log("--- location changed: "+locationString,"yellow");
                // Updates are removed after the first fix, so the listener acts once per requested
                // run, and the thread's looper ends.
                locationManager.removeUpdates(locationListener);
                // Callbacks are delivered on the looper of the thread that registered them, which
                // is the one prepared in run(), so quitting it lets Looper.loop() return and the
                // thread finish.
                Looper.myLooper().quit();
                if (!SessionManager.location_str.equals("sent"))
                    SessionManager.sendLocation(getLocJson());
            }

            public void onProviderDisabled(String provider){}
            public void onProviderEnabled(String provider){}
            public void onStatusChanged(String provider, int status, Bundle extras){}
        };
        start();
    }

    
    public void update(){
        updateRequested = true; 
    }



    public void run() {
        // The looper must be prepared before the Handler is created and before updates are
        // requested, because both bind to this thread's looper.
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    // Zero minimum time and zero distance make the first available fix reach the
                    // listener at once.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        Looper.loop();
    }
    
    /**
     * Returns an empty string until the first fix has arrived.
     */
    public String getLocJson(){
        if (location_json==null)
            return "";
        else
            return location_json.toString();
    }
    
}
