/*
 * Wraps the platform text-to-speech engine, which reports readiness through onInit some time after
 * construction. speak is dropped until then, while pause queues silence whenever the engine
 * exists. Each call queues behind earlier speech, and onDestroy shuts the engine down.
 */
package com.bralavia.clock.service;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener {

	private static final String LOGTAG = "Speaker";

	private TextToSpeech mTts;

	/**
	 * Set only by onInit; speech requested before a successful init is silently lost.
	 */
	private boolean ready = false;

	@Override
	public void onInit(int status) {
		if (TextToSpeech.SUCCESS == status) {
			mTts.setLanguage(Locale.CHINESE);
			ready = true;
			Log.e(LOGTAG, "onInit success");
		} else {
			Log.e(LOGTAG, "onInit failer");
			ready = false;
		}
	}

	public Speaker(Context context) {
		super();
		this.mTts = new TextToSpeech(context, this);
	}

	public void onDestroy() {
		if (mTts != null) {
			mTts.shutdown();
		}
	}

	public void speak(String text) {
		if (ready) {
			HashMap<String, String> hash = new HashMap<String, String>();
			// Routes speech to the notification audio stream rather than the default one.
			hash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
			mTts.speak(text, TextToSpeech.QUEUE_ADD, hash);
		}
	}

	/**
	 * 暂停durationMs毫秒
	 * 
	 * @param durationMs
	 */
	public void pause(int durationMs) {
		if (mTts != null) {
			mTts.playSilence(durationMs, TextToSpeech.QUEUE_ADD, null);
		}
	}
}
