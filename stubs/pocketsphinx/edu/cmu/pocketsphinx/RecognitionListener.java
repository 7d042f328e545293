// Stand-in for the speech engine (pocketsphinx): what a SpeechRecognizer reports to.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

    /**
     * Final result when listening stops, on the main thread; null when none of the search's words
     * were heard.
     */
    void a(Hypothesis hypothesis);

    /**
     * Partial result while listening.
     */
    void b(Hypothesis hypothesis);

    /**
     * Speech began.
     */
    void i();

    /**
     * Speech ended.
     */
    void j();

    /**
     * Listening timed out.
     */
    void k();

    void onError(Exception e);
}
