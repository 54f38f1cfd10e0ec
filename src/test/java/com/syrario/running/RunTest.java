package com.syrario.running;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RunTest {

	@Before
	public void setUp() {
		Speech.Init(Robolectric.buildActivity(Activity.class).setup().get());
		// Robolectric never calls onInit itself; without SUCCESS, Speech would say nothing.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Run.SetSpeechInterval(20 * 1000);
		// a fix before the run, as the service gives them from its start
		fix(0, 5, 3);
		UnityPlayer.messages.clear();
	}

	/** What the service does with a GPS fix on the meridian, the given seconds after the last. */
	private static void fix(double lat, double acc, int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		// the clock that Run reads
		Run.AddLocationUpdate(lat, 0, acc, ShadowSystem.currentTimeMillis());
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** The values of one field in the messages that Unity got from the given callback. */
	private static List<Double> sent(String method, String field) throws JSONException {
		List<Double> values = new ArrayList<Double>();
		for (String message : UnityPlayer.messages)
			if (message.startsWith("LocationManager " + method + " "))
				values.add(new JSONObject(message.substring(message.indexOf('{'))).getDouble(field));
		return values;
	}

	@Test
	public void runReachesItsGoalWithEveryCue() throws JSONException {
		Run.Start(1200);
		// Each step is 0.001° of latitude, about 111.19 m; the 1200 m goal is passed at the 12th
		// fix (1223 m).
		for (int i = 0; i <= 12; i++)
			fix(i * 0.001, 5, 3);

		List<Double> distances = sent("RunStatsCallback", "distanceRan");
		// the last fix, after "Run complete", is no longer sent
		assertEquals(12, distances.size());
		for (int i = 0; i < distances.size(); i++)
			assertEquals(i * 111.19, distances.get(i), 0.5);
		// Seconds since Start: the 11th and 12th fixes come 11 × 3 and 12 × 3 s after it.
		assertEquals(asList(33.0, 36.0), sent("RunStatsCallback", "offset").subList(10, 12));
		assertEquals(asList("Starting run", "Half way to goal", "300 meters to go", "100 meters to go", "Run complete"),
				spoken());
	}

	@Test
	public void onlyAccurateFixesOfARunCount() throws JSONException {
		// Resets the fix count that setUp raised, so the next fix is the service's first.
		ReflectionHelpers.setStaticField(Run.class, "updates", 0);
		Run.Start(1000);
		// the service's very first fix: reported as 1000 and not counted for the run
		fix(0.005, 5, 3);
		// the first counted fix only sets the start point, however far it is from the last one
		fix(0, 5, 3);
		// too inaccurate: it does not move the point
		fix(0.003, 20, 3);
		fix(0.001, 5, 3);

		assertEquals(asList(1000.0, 5.0, 20.0, 5.0), sent("ServiceLocationCallback", "acc"));
		List<Double> distances = sent("RunStatsCallback", "distanceRan");
		assertEquals(2, distances.size());
		assertEquals(0, distances.get(0), 0.001);
		// Measured from 0 to 0.001, skipping the inaccurate fix at 0.003.
		assertEquals(111.19, distances.get(1), 0.5);
	}

	@Test
	public void nearestGhostIsSpokenWithPlaceAndGap() {
		Run.Start(1000);
		Run.AddGhost("Anna", 0, 0f, 0f);
		Run.AddGhost("Anna", 60000, 0.006f, 0f);
		Run.AddGhost("Bob", 0, 0f, 0f);
		Run.AddGhost("Bob", 60000, 0.003f, 0f);
		fix(0, 5, 3);
		// 24 s after the start Anna has run 267 m, Bob 133 m
		fix(0.002, 5, 21);
		// At 0.002° the runner has 222 m, between the two ghosts; 267 − 222 ≈ 44 m to Anna.
		assertEquals(asList("Starting run", "You are in 2nd place, Anna is 44 meters ahead"), spoken());
		assertEquals("4th", Run.ToPlace(3));
	}

	@Test
	public void ghostUpdatesKeepTheSpeechInterval() {
		Run.Start(1000);
		Run.AddGhost("Anna", 0, 0f, 0f);
		Run.AddGhost("Anna", 600000, 0.1f, 0f);
		fix(0, 5, 3);
		// At 24 s Anna is at 445 m and the runner at 111 m, a gap of 333 m.
		fix(0.001, 5, 21);
		// inside the 20 s interval: held back
		fix(0.002, 5, 3);
		// an interval of 0 silences updates but not the forced cues
		Run.SetSpeechInterval(0);
		fix(0.003, 5, 23);
		// 556 m passes half of 1000 m, a forced cue spoken despite the 0 interval.
		fix(0.005, 5, 3);
		assertEquals(asList("Starting run", "You are in 2nd place, Anna is 333 meters ahead", "Half way to goal"),
				spoken());

		// a gap under 1 m says nothing
		Run.SetSpeechInterval(20 * 1000);
		Run.Start(1000);
		Run.AddGhost("Bob", 0, 0f, 0f);
		Run.AddGhost("Bob", 24000, 0.001f, 0f);
		fix(0, 5, 3);
		// Bob reaches 0.001° at 24 s, level with the runner.
		fix(0.001, 5, 21);
		List<String> spoken = spoken();
		assertEquals("Starting run", spoken.get(spoken.size() - 1));
	}

	@Test
	public void ghostDistanceFollowsItsTrack() {
		RunList list = new RunList();
		list.Add(0, 0, 0);
		list.Add(0.001, 0, 1000);
		list.Add(0.003, 0, 3000);
		assertEquals(0, list.DistanceAtTime(0), 0);
		assertEquals(2 * 111.19, list.DistanceAtTime(2000), 0.5);
		// 2000 ms lies halfway between the 111 m and 333 m points; past the last point the
		// distance stays at 333 m.
		assertEquals(3 * 111.19, list.DistanceAtTime(5000), 0.5);
	}
}
