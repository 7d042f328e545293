// Stand-in for the speech engine (pocketsphinx): the result of one listening, as text.
package edu.cmu.pocketsphinx;

/**
 * Only the text is kept here; the pocketsphinx Hypothesis also carries a score and a probability.
 */
public class Hypothesis {

    private final String hypstr;

    Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    /**
     * The words heard, in order, separated by single spaces.
     */
    public String getHypstr() {
        return hypstr;
    }
}
