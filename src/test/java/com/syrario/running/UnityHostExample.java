/*
 * A run is replayed from a text file against a real service and speech engine, printing each call,
 * each Unity message and each newly spoken cue. Speech must be initialised and its engine made
 * ready before the service starts, and every fix goes through the shared helper so the clock and
 * main looper move as in LocationTrackerServiceTest.
 */
package com.syrario.running;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: plays Unity's part, with Robolectric as Android, and replays the scenario file that
 * -Dscenario names, one call a line (start, interval, ghost, fix, stop). The plain test command
 * leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void replayScenario() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Speech.Init(activity);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The shared helper creates and starts the service, so fixes reach Run through it.
		ServiceController<LocationTrackerService> service = LocationTrackerServiceTest.start(activity);
		System.out.println("IsRunning: " + LocationTrackerService.IsRunning());

		// heard counts spoken lines already printed, so each cue is printed once.
		int heard = 0;
		// Without the property, the bundled run.txt is used.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("scenario", "src/test/resources/run.txt")))) {
			System.out.println("> " + line);
			// An empty line splits to a single empty word, which falls to the default case and
			// throws.
			String[] words = line.trim().split("\\s+");
			switch (words[0]) {
			case "start":
				Run.Start(Integer.parseInt(words[1]));
				break;
			case "interval":
				Run.SetSpeechInterval(Integer.parseInt(words[1]));
				break;
			case "ghost":
				// Arguments are name, time in milliseconds from the ghost's start, latitude and
				// longitude.
				Run.AddGhost(words[1], Integer.parseInt(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
				break;
			case "fix":
				// Arguments are latitude, longitude and accuracy in metres.
				LocationTrackerServiceTest.fix(activity, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
						Float.parseFloat(words[3]));
				break;
			case "stop":
				Run.Stop();
				break;
			default:
				throw new IllegalArgumentException("Unknown call: " + line);
			}
			List<String> spoken = engine.getSpokenTextList();
			for (; heard < spoken.size(); heard++)
				System.out.println("Spoken: " + spoken.get(heard));
		}

		// Stopping only records the request, so destroy is needed for IsRunning to turn false.
		LocationTrackerService.Stop(activity);
		service.destroy();
		System.out.println("IsRunning: " + LocationTrackerService.IsRunning());
	}
}
