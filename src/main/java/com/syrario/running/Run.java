/*
 * Holds the state of a single run in static fields and turns accepted GPS fixes into distance,
 * spoken cues and Unity messages. Start resets the run, and AddGhost loads other runners' tracks
 * as RunList objects keyed by name. AddLocationUpdate is fed each fix: it adds up distance,
 * announces milestones and the gap to the nearest ghost, and reports stats to the Unity object
 * LocationManager. Stop only clears isRunning, so later fixes still move the current position.
 */
package com.syrario.running;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class Run {

	public static final String TAG = "Run";
	
	private static boolean isRunning = false;
	/**
	 * Counts fixes that pass the accuracy filter since the class loaded; Start never resets it, so
	 * only the very first accepted fix is skipped as a warm-up.
	 */
	private static int updates = 0;
	private static long startTime;
	private static int distanceTarget;
	private static double distanceRan = 0;

	/**
	 * The previous accepted fix, which the next fix measures its distance from.
	 */
	private static double currentLat, currentLong;
	
	private static Map<String, RunList> ghosts = new HashMap<String, RunList>();
	
	private static int lastPosition = -1;
	private static long lastSpeach = 0;
	private static int speechInterval = 20 * 1000;
	private static int runUpdates = 0;
	
	public static void Start(int targetMeters) {
		
		Log.d(TAG, "Start TIMESTAMP " + System.currentTimeMillis());
		distanceRan = 0;
		startTime = System.currentTimeMillis();
		
		distanceTarget = targetMeters;
		// Ghosts from an earlier run are discarded, so AddGhost must be called after Start; each
		// new list takes the startTime set above.
		ghosts = new HashMap<String, RunList>();
		
		DoSpeek("Starting run", true);
		lastSpeach = startTime;
		lastPosition = - 1;
		isRunning = true;
		runUpdates = 0;
	}
	
	/**
	 * The first call for a name creates its list, and every call appends its point.
	 */
	public static void AddGhost(String name, int time, float lat, float lon) {
		
		if (!ghosts.containsKey(name) ) {
			RunList list = new RunList();
			list.username = name;
			list.startTime = startTime;
			ghosts.put(name, list);
		}
		ghosts.get(name).Add(lat, lon, time);
	}

	/**
	 * Counts the ghosts whose distance at the given offset is strictly greater than distance,
	 * which is the zero-based place; a ghost level with the runner is not counted as ahead.
	 */
	public static int Position( double distance, int time ) {
		
		int iPosition = 0;
		for (Map.Entry<String, RunList> entry : ghosts.entrySet()) {
			RunList ghost = entry.getValue();
			
			double dPos = ghost.DistanceAtTime(time);
			if (dPos > distance)
				iPosition++;
		}
		
		return iPosition;
	}

	public static void Stop() {
		Log.d(TAG, "Stop");
		isRunning = false;
	}
	
	/**
	 * Turns a zero-based place into an ordinal; for example, 4 becomes "5th".
	 */
	public static String ToPlace(int pos) {
		if ( pos == 0 )
			return "1st";
		else if ( pos == 1)
			return "2nd";
		else if ( pos == 2)
			return "3rd";
		else
			return "" + (pos+1) + "th";
	}
	
	/**
	 * Positive when the ghost is ahead of the runner at that offset, negative when it is behind.
	 */
	private static double DistanceTo( RunList item, int time ) {
		return item.DistanceAtTime(time) - distanceRan;
	}
	
	public static void SetSpeechInterval( int time ) {
		speechInterval = time;
	}
	
	private static void PositionDistanceUpdate( int time ) {
		
		RunList best = null;
		for (Map.Entry<String, RunList> entry : ghosts.entrySet()) {
			RunList ghost = entry.getValue();
			
			// Keeps the ghost with the smallest absolute gap; on equal gaps, the one met first in
			// HashMap iteration order stays.
			if (best == null || Math.abs(DistanceTo(ghost,time)) < Math.abs(DistanceTo(best,time)) ) {
				best = ghost;
			}
		}
		
		if ( best != null ) {
			// The gap is truncated to whole metres, so a gap under one metre either way is not
			// announced.
			int distance = (int)Run.DistanceTo(best, time);
			Log.d(TAG, "PositionDistanceUpdate distance:" + distance );
			if ( distance != 0 ) {
				lastPosition  = Position(distanceRan, time);
				String text = "You are in " + Run.ToPlace(lastPosition) + " place, "
								+ best.username + " is " + Math.abs(distance) + " meters " 
								+ (distance < 0 ? "behind" : "ahead" );				
				DoSpeek( text, false );
			}
		}
	}
	
	private static void DoSpeek( String text, boolean force ) {

		// Forced messages always play; otherwise at least speechInterval ms must have passed since
		// the last one, and an interval of 0 turns unforced speech off.
		if ( force || System.currentTimeMillis() - lastSpeach >= speechInterval )
			if ( force || speechInterval != 0 ) {
				lastSpeach = System.currentTimeMillis();
				Speech.Speek(text);
			}
	}
	
	private static void RunCallback( float lat, float lon, float distanceRan, float timeRan ) {
		UnityPlayer.UnitySendMessage("LocationManager", "RunStatsCallback", 
				"{\"distanceRan\":" + distanceRan + ",\"lat\":" + lat + ",\"lon\":" + lon + ",\"offset\":" + timeRan + "}");
	}
	
	public static void AddLocationUpdate( double lat, double lon, double acc, long timeStamp ) {
		Log.d(TAG, "AddLocationUpdate acc:" + acc + " updates:" + updates + " isRunning:" + isRunning );

		// Sent for every fix, even inaccurate ones; before the first accepted fix it reports 1000
		// instead of the real accuracy.
		UnityPlayer.UnitySendMessage("LocationManager", "ServiceLocationCallback",
				"{\"acc\":" + (updates > 0 ? acc : 1000) + "}");

		// A fix with accuracy worse than 10 returns here, so it neither moves
		// currentLat/currentLong nor counts toward updates.
		if ( acc > 10)
			return;

		// Milliseconds since Start, used as the time offset when looking up ghost distances.
		int offset = (int)(timeStamp - startTime);
		
		double newDistance = distanceRan + LocationUtils.Distance(currentLat, currentLong, lat, lon);
		currentLat = lat;
		currentLong = lon;

		if ( isRunning ) {
			if ( updates > 0 ) {
				runUpdates++;
				
				// the first fix of a run only sets the starting point
				if ( runUpdates > 1 ) {
					// Each cue fires only on the fix that crosses its threshold; distanceTarget /
					// 2 is integer division, so a 5001 m target uses 2500.
					if ( newDistance > distanceTarget / 2 && distanceRan < distanceTarget / 2 ) {
						DoSpeek( "Half way to goal", true );
					}
					
					if ( newDistance > distanceTarget - 300 && distanceRan < distanceTarget - 300) {
						DoSpeek( "300 meters to go", true );
					}
					if ( newDistance > distanceTarget - 100 && distanceRan < distanceTarget - 100) {
						DoSpeek( "100 meters to go", true );
					}

					distanceRan = newDistance;
					
					PositionDistanceUpdate( offset );
				}
								
				// Sent for each run fix after the first accepted one, including the fix that only
				// sets the starting point, with elapsed time in seconds.
				RunCallback((float)lat, (float)lon, (float)distanceRan, (float)( (timeStamp - startTime) / 1000.0 ));
								
				// Reaching the target speaks once and stops the run; later fixes skip this block
				// because isRunning is then false.
				if ( distanceRan >= distanceTarget ) {
					DoSpeek( "Run complete", true );
					Stop();
				}
			}
		}		
		updates++;
	}
}
