// Stand-in for the speech engine (pocketsphinx): sets up a SpeechRecognizer. The stand-in decodes
// no sound, so the acoustic model, dictionary and threshold options are taken and not used.
package edu.cmu.pocketsphinx;

public class SpeechRecognizerSetup {

    private SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setString(String key, String value) {
        return this;
    }

    public SpeechRecognizerSetup setBoolean(String key, boolean value) {
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return this;
    }

    public SpeechRecognizer getRecognizer() {
        return new SpeechRecognizer();
    }
}
