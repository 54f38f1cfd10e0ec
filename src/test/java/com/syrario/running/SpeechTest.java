/*
 * Checks that Speech drops text until the engine's init listener reports success, then speaks in
 * UK English and replaces anything still queued.
 */
package com.syrario.running;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	@Test
	public void speaksInUkEnglishOnceTheEngineIsReady() {
		// isReady is static, so an engine made ready by an earlier test is reset here.
		ReflectionHelpers.setStaticField(Speech.class, "isReady", false);
		Speech.Init(Robolectric.buildActivity(Activity.class).setup().get());
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Before onInit, nothing reaches the engine.
		Speech.Speek("Too early");
		assertEquals(0, engine.getSpokenTextList().size());

		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Speech.Speek("Starting run");
		assertEquals(asList("Starting run"), engine.getSpokenTextList());
		assertEquals(Locale.UK, engine.getCurrentLanguage());
		// QUEUE_FLUSH means each new cue cuts off the one still being spoken.
		assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
	}
}
