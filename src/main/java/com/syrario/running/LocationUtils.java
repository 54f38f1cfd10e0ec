/*
 * Computes the great-circle distance in metres between two latitude/longitude points with the
 * spherical law of cosines.
 */
package com.syrario.running;

public class LocationUtils { 
	
	public static double Distance( double lat1, double lon1, double lat2, double lon2)
	{
		double theta = lon1 - lon2;
		double dist = Math.sin(Deg2rad(lat1)) * Math.sin(Deg2rad(lat2)) + Math.cos(Deg2rad(lat1)) * Math.cos(Deg2rad(lat2)) * Math.cos(Deg2rad(theta));
		// rounding can push the cosine slightly outside [-1, 1]
		dist = Math.acos(Math.min(1.0, Math.max(-1.0, dist)));
		dist = Rad2deg(dist);
		// Degrees of arc times 60 give nautical miles, and times 1.1515 give statute miles;
		// 1.609344 km per mile times 1000 then gives metres.
		dist = dist * 60 * 1.1515;
	
		dist = dist * 1.609344 * 1000;
		
		return dist;
	}
	
	private static double Deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
	
	private static double Rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
}
