/*
 * Returns only the new part of each update to a keyed text, so a text that keeps growing is
 * reported as just its fresh words. For each key the last full text is kept. The least recently
 * updated keys are dropped once the capacity is passed. Both methods synchronize on the instance.
 */
package com.telderio.meetai;

import java.util.LinkedHashMap;
import java.util.Map;

final class TtsDeltaTracker {
    private final Map<String, String> visibleTextByKey = new LinkedHashMap<String, String>();
    private final int maxEntries;

    TtsDeltaTracker(int maxEntries) {
        // A capacity of zero or less becomes one, so the latest key is always kept.
        this.maxEntries = Math.max(1, maxEntries);
    }

    synchronized String push(String rawKey, String rawText) {
        String key = TtsText.trim(rawKey);
        String text = TtsText.trim(rawText);
        if (key.isEmpty() || text.isEmpty()) return "";
        String previous = visibleTextByKey.containsKey(key) ? visibleTextByKey.get(key) : "";
        if (previous.equals(text)) return "";

        // The length of the common prefix is counted. For example, "hello wor" followed by "hello
        // world" gives a prefix of 9.
        int prefix = 0;
        int max = Math.min(previous.length(), text.length());
        while (prefix < max && previous.charAt(prefix) == text.charAt(prefix)) prefix++;

        // If the change starts inside a word, back up to the start of that word.
        int delta = prefix;
        // In that example, 'r' and 'l' on each side of index 9 are both letters, so delta backs up
        // to 6 and "world" is returned instead of "ld".
        if (delta > 0 && delta < text.length() && TtsText.isLetterOrNumber(text.charAt(delta - 1)) && TtsText.isLetterOrNumber(text.charAt(delta))) {
            while (delta > 0 && TtsText.isLetterOrNumber(text.charAt(delta - 1))) delta--;
        }

        // Removing before putting moves the key to the end of the LinkedHashMap insertion order. A
        // plain put would keep its old position, and the eviction loop would drop it too early.
        visibleTextByKey.remove(key);
        visibleTextByKey.put(key, text);
        while (visibleTextByKey.size() > maxEntries) {
            String first = visibleTextByKey.keySet().iterator().next();
            visibleTextByKey.remove(first);
        }
        String out = TtsText.trim(text.substring(delta));
        // A tail made only of spaces or punctuation returns "".
        return TtsText.containsLetterOrNumber(out) ? out : "";
    }

    synchronized void clear() {
        visibleTextByKey.clear();
    }
}
