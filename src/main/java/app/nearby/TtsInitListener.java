package app.nearby;

import android.speech.tts.TextToSpeech;

/**
 * TextToSpeech ishga tayyor bo'lgach chaqiruvchi. Xato (status 0 emas)
 * bo'lsa gapirtirmaydi.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final JsBridge owner;
    public final String text;
    public final String lang;
    public TtsInitListener(JsBridge owner, String text, String lang) {
        this.owner = owner;
        this.text = text;
        this.lang = lang;
    }
    @Override
    public final void onInit(int status) {
        // On failure ready stays false, the pending text is never spoken and the page gets
        // ovoz = yoq.
        owner.ready = status == TextToSpeech.SUCCESS;
        // The listener is attached before speaking, so the first utterance's end is reported.
        if (owner.tts != null) {owner.tts.setOnUtteranceProgressListener(new SpeechProgressListener(owner));}
        if (owner.ready) {
            // Repeats the request with the same arguments; now ready is true, so it is spoken.
            owner.gapir(text, lang);
        } else {
            owner.activity.dispatchEvent("ovoz", "yoq");}}}
