/*
 * Tests that the location service passes GPS fixes to Unity only while it runs and may request
 * updates, checking the messages collected in UnityPlayer.messages. The start and fix helpers are
 * shared with UnityHostExample: start must come first, since a fix reaches Unity only through a
 * created and started service. Each fix moves Robolectric's clock, hands a location to the shadow
 * LocationManager, then drains the main looper so the message is in place before the caller
 * asserts.
 */
package com.syrario.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerServiceTest {

	/** Unity's call to Start, then Android creating and starting the service it asks for. */
	static ServiceController<LocationTrackerService> start(Activity activity) {
		LocationTrackerService.Start(activity);
		// Start only asks Android for the service, and Robolectric records that intent rather than
		// creating the service, so the intent is fetched here for buildService to run onCreate and
		// onStartCommand with flags 0 and startId 1.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		return Robolectric.buildService(LocationTrackerService.class, intent).create().startCommand(0, 1);
	}

	/** Moves the clock by the service's 3 s interval and hands the LocationManager a GPS fix. */
	static void fix(Context context, double lat, double lon, float accuracy) {
		// The clock moves before the location is built, so each fix carries a later
		// elapsed-realtime stamp than the one before.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling runs any callback queued on the main looper, so whatever the fix produced is
		// already recorded when this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fixesReachRunWhileTheServiceRuns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Run and the message list are static and outlive a test, so both are reset to keep
		// earlier output out of the counts below.
		Run.Stop();
		UnityPlayer.messages.clear();

		ServiceController<LocationTrackerService> service = start(activity);
		assertTrue(LocationTrackerService.IsRunning());
		fix(activity, 51.5, -0.1, 5);
		// One fix gives exactly one message, a ServiceLocationCallback whose JSON begins with the
		// accuracy field.
		assertEquals(1, UnityPlayer.messages.size());
		assertTrue(UnityPlayer.messages.get(0).startsWith("LocationManager ServiceLocationCallback {\"acc\":"));

		LocationTrackerService.Stop(activity);
		assertEquals(LocationTrackerService.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(LocationTrackerService.IsRunning());
		// After destroy, a new fix must not reach Unity, so the count stays at 1.
		fix(activity, 51.501, -0.1, 5);
		assertEquals(1, UnityPlayer.messages.size());
	}

	/** Android refuses location updates to an app that was never granted location permission. */
	@Implements(LocationManager.class)
	public static class NoPermissionLocationManager extends ShadowLocationManager {
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// Replacing the four-argument request makes the service meet the same exception a
			// device without permission would throw.
			throw new SecurityException("no location permission");
		}
	}

	@Test
	@Config(shadows = NoPermissionLocationManager.class)
	public void withoutPermissionNoFixArrives() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No permission is granted here, unlike the test above.
		UnityPlayer.messages.clear();

		ServiceController<LocationTrackerService> service = start(activity);
		// The service still reports itself running although its request for updates failed.
		assertTrue(LocationTrackerService.IsRunning());
		fix(activity, 51.5, -0.1, 5);
		service.destroy();
		// The refused request means the fix sent below never reaches Unity.
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
