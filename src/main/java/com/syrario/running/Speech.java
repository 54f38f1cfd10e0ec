/*
 * Wraps one shared TextToSpeech engine behind static methods. Init creates the engine with this
 * class as its init listener, and Speek speaks only after onInit has reported success, flushing
 * any utterance still playing.
 */
package com.syrario.running;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class Speech implements TextToSpeech.OnInitListener {

	public static final String TAG = "Speech";
	
	private static Speech instance;
	private static TextToSpeech engine;
	private static boolean isReady = false;
	
	public static void Init( Activity root ) {
		Log.i(TAG, "Init");
		// A repeat call shuts down the earlier engine before creating a new one.
		if ( engine != null ) {
			engine.shutdown();
		}
		instance = new Speech();
		engine = new TextToSpeech(root, instance);
	}

	@Override
	public void onInit(int status) {
		Log.i(TAG, "onInit status:" + status);
		
		if ( status == TextToSpeech.SUCCESS ) {
			isReady = true;
			// The UK English locale is set only after a successful init.
			engine.setLanguage(Locale.UK);
		}
	}
	
	public static void Speek(String text) {
		
		if ( isReady ) {
			int result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			Log.i(TAG, "Speek( " + text + " ) result:" + result );
		}
		else {
			Log.i(TAG, "Speek not ready");
		}
	}
}
