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
        JsBridge bridge = owner;
        String textObj = text;
        String lang = this.lang;
        // Status 0 is TextToSpeech.SUCCESS; on failure ready stays false, the pending text is
        // never spoken and the page gets ovoz = yoq.
        bridge.ready = status == 0;
        TextToSpeech speech = bridge.tts;
        // The listener is attached before speaking, so the first utterance's end is reported.
        if (speech != null) {speech.setOnUtteranceProgressListener(new SpeechProgressListener(bridge));}
        if (bridge.ready) {
            // Repeats the request with the same arguments; now ready is true, so it is spoken.
            bridge.gapir(textObj, lang);
        } else {
            bridge.activity.dispatchEvent("ovoz", "yoq");}}}
