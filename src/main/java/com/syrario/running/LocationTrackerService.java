/*
 * Runs a started, unbound Android service that subscribes to GPS fixes for as long as it exists
 * and passes each fix to Run.AddLocationUpdate along with the wall-clock time. A static reference
 * to the live instance is set in onCreate and cleared in onDestroy, and IsRunning reports that
 * reference. Start and Stop only send intents; the subscription itself is made and removed in the
 * lifecycle callbacks.
 */
package com.syrario.running;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationTrackerService extends Service implements LocationListener {

	public static final String TAG = "LocationService";
	public LocationManager locationManager;
	
	private static LocationTrackerService currentService;
	
	public static void Start(Activity root) {
		Log.d(TAG, "Start");
		root.startService(new Intent(root, LocationTrackerService.class));
		
	}
	
	public static boolean IsRunning() {
		return currentService != null;
	}
	
	public static void Stop(Activity root) {
		Log.d(TAG, "Stop");
		root.stopService(new Intent(root, LocationTrackerService.class));
	}
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed, which runs
		// onCreate again and so registers for updates again.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		currentService = this;
		
		Log.d(TAG, "onCreate");
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try{
		    // Asks for GPS fixes at most every 3000 ms with no minimum distance; a missing
		    // location permission is logged in the catch instead of crashing the service.
		    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 0, this);

		}
		catch (SecurityException e) {
		    Log.e(TAG, e.getMessage());
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is controlled only through Start
		// and Stop.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		currentService = null;
		
		Log.v(TAG, "onDestroy" );
		
		try{
		    locationManager.removeUpdates(this);
		}
		catch (SecurityException e) {
		    Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "Location changed " + location.toString());
		// The timestamp comes from System.currentTimeMillis rather than from the Location, which
		// is the same clock Run.Start uses for startTime.
		Run.AddLocationUpdate( location.getLatitude(), location.getLongitude(), 
				location.getAccuracy(), System.currentTimeMillis() );
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "onProviderEnabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "onProviderDisabled");
	}

}
