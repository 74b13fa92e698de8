/*
 * Forwards text-to-speech progress to the bridge's MainActivity. Completion and error both
 * dispatch the same "ovoz_tugadi" event with the utterance id, or with an empty string when the id
 * is null, and start reports nothing.
 */
package app.nearby;

import android.speech.tts.UtteranceProgressListener;

/**
 * TextToSpeech matn o'qishni tugatganda yoki xato bo'lganda bildiruvchi.
 */
public final class SpeechProgressListener extends UtteranceProgressListener {
    public final JsBridge owner;

        public SpeechProgressListener(JsBridge owner) {this.owner = owner;}@Override public final void onError(String utteranceId) { owner.activity.dispatchEvent("ovoz_tugadi", utteranceId == null ? "" : utteranceId); }@Override public final void onStart(String utteranceId) {}@Override public final void onDone(String utteranceId) { owner.activity.dispatchEvent("ovoz_tugadi", utteranceId == null ? "" : utteranceId); }}
