// Stand-in for the speech engine (pocketsphinx). It captures and decodes no sound: the words heard
// between start and stop are the text of the file that system property pocketsphinx.heard names
// (no property or no file: nothing heard).
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpeechRecognizer {

    private final Map<String, Set<String>> searches = new HashMap<>();
    private RecognitionListener listener;
    private String activeSearch;
    private boolean listening;

    SpeechRecognizer() {
    }

    /**
     * Adds a JSGF grammar file as the search with this name; its words are what the search can
     * hear.
     */
    public void addGrammarSearch(String searchName, File grammar) throws IOException {
        String text = new String(Files.readAllBytes(grammar.toPath()), StandardCharsets.UTF_8);
        // Comments, the header lines, rule names, tags, weights and operators go; the words stay.
        text = text.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", " ")
                .replaceAll("(?m)^\\s*(#JSGF|grammar|import)[^;]*;", " ")
                .replaceAll("<[^>]*>|\\{[^}]*\\}|/[^/]*/|\\bpublic\\b|[|()\\[\\]*+=;]", " ");
        searches.put(searchName, new HashSet<>(Arrays.asList(words(text))));
    }

    /**
     * Only the last listener added is kept here, whereas pocketsphinx keeps a set of listeners and
     * reports to each of them.
     */
    public void addListener(RecognitionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening with the named search.
     */
    public void startListening(String searchName) {
        // This stub captures no audio and sends no partial results, speech start or end, or
        // timeout events, whereas pocketsphinx starts a recording thread that reports these while
        // listening.
        activeSearch = searchName;
        listening = true;
    }

    /**
     * Stops listening. The heard words that are in the active search's grammar reach the listener
     * on the main thread, or a null hypothesis when there were none.
     */
    public void stop() {
        final RecognitionListener target = listener;
        if (!listening || target == null) {
            return;
        }
        listening = false;
        Set<String> grammar = searches.getOrDefault(activeSearch, Collections.<String>emptySet());
        Handler main = new Handler(Looper.getMainLooper());
        StringBuilder heard = new StringBuilder();
        try {
            for (String word : heardWords()) {
                if (grammar.contains(word)) {
                    heard.append(heard.length() > 0 ? " " : "").append(word);
                }
            }
        } catch (final IOException e) {
            main.post(() -> target.onError(e));
            return;
        }
        final Hypothesis hypothesis = heard.length() > 0 ? new Hypothesis(heard.toString()) : null;
        main.post(() -> target.onResult(hypothesis));
    }

    private static String[] heardWords() throws IOException {
        String name = System.getProperty("pocketsphinx.heard");
        Path file = name == null ? null : Paths.get(name);
        if (file == null || !Files.exists(file)) {
            return new String[0];
        }
        return words(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static String[] words(String text) {
        text = text.trim();
        return text.isEmpty() ? new String[0] : text.split("\\s+");
    }
}
