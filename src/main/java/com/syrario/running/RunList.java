/*
 * Stores one ghost's recorded track as points in insertion order and works out how far along the
 * track the ghost had travelled at a given time offset. Points must be added in increasing offset
 * order for DistanceAtTime to interpolate correctly.
 */
package com.syrario.running;

import java.util.ArrayList;
import java.util.List;

public class RunList {

	private class RunItem {
		public int offset;
		public double lat, lon;
	}
	
	public String username;
	public long startTime;
	private List<RunItem> points = new ArrayList<RunItem>();
	
	public void Add( double lat, double lon, int offset ) {
		RunItem item = new RunItem();
		item.offset = offset;
		item.lat = lat;
		item.lon = lon;
		
		points.add(item);
		
	}
	
	public double DistanceAtTime( int offset ) {
		
		// An offset of zero or below gives 0, as does a track with fewer than two points; an
		// offset past the last point gives the full track length.
		if ( offset > 0 ) {
			double dResult = 0;
	
			for ( int iPoint = 1; iPoint < points.size(); iPoint++ ) {
				RunItem a = points.get(iPoint - 1);
				RunItem b = points.get(iPoint);
				
				double dp = DistanceBetween(a, b);
				// interpolate within the segment that contains the offset
				if ( b.offset > offset ) {
					// Fraction of the segment covered. For a.offset 1000, b.offset 3000 and offset
					// 2500, fraction = 0.75.
					double fraction = 1 - (double)(b.offset - offset) / 
									(b.offset - a.offset);
					dResult += dp * fraction;
					break;
				}
				
				dResult += dp;
			}		
			
			return dResult;
		}
		return 0;
	}
	
	private static float DistanceBetween(RunItem a, RunItem b) {
		
		return (float)LocationUtils.Distance(a.lat, a.lon, b.lat, b.lon);
	}
}
