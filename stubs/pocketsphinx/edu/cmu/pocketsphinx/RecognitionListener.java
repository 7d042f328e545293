// Stand-in for the speech engine (pocketsphinx): what a SpeechRecognizer reports to.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

    /**
     * Final result when listening stops, on the main thread; null when none of the search's words
     * were heard.
     */
    void onResult(Hypothesis hypothesis);

    /**
     * Partial result while listening.
     */
    void onPartialResult(Hypothesis hypothesis);

    /**
     * Speech began.
     */
    void onBeginningOfSpeech();

    /**
     * Speech ended.
     */
    void onEndOfSpeech();

    /**
     * Listening timed out.
     */
    void onTimeout();

    void onError(Exception e);
}
