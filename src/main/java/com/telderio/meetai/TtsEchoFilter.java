/*
 * Detects text that is likely an echo of recently spoken text by comparing sets of character pairs
 * from normalized text. remember stores each spoken text's pairs with a timestamp and prunes
 * entries older than the window. isLikelyEcho flags text when at least 80% of its own pairs appear
 * in any entry within the window. isRecentlyActive reports playback, or speech remembered within
 * the same window.
 */
package com.telderio.meetai;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class TtsEchoFilter {
    static final long WINDOW_MS = 15000L;
    static final int MIN_CHARS = 6;
    static final double MATCH_RATIO = 0.8d;

    private final List<Entry> recent = new ArrayList<Entry>();
    private long lastSpokenAt;

    synchronized void remember(String text, long now) {
        // lastSpokenAt is set even when the text yields no pairs, so isRecentlyActive still counts
        // it.
        lastSpokenAt = now;
        Set<String> grams = bigrams(text);
        if (grams.isEmpty()) return;
        recent.add(new Entry(grams, now));
        while (!recent.isEmpty() && now - recent.get(0).at > WINDOW_MS) recent.remove(0);
    }

    synchronized boolean isLikelyEcho(String text, long now) {
        String compact = compact(text);
        // Text with fewer than 6 compacted characters is never treated as an echo.
        if (compact.length() < MIN_CHARS) return false;
        Set<String> grams = bigrams(text);
        if (grams.isEmpty()) return false;
        for (Entry entry : recent) {
            // Entries are pruned only in remember, so stale ones are skipped here.
            if (now - entry.at > WINDOW_MS) continue;
            int hits = 0;
            for (String gram : grams) if (entry.grams.contains(gram)) hits++;
            // The ratio is taken over the incoming text's pairs. For example, 8 of 10 found gives
            // 0.8, which counts as an echo.
            if ((double) hits / grams.size() >= MATCH_RATIO) return true;
        }
        return false;
    }

    synchronized boolean isRecentlyActive(boolean playing, long now) {
        return playing || (lastSpokenAt > 0L && now - lastSpokenAt <= WINDOW_MS);
    }

    private static String compact(String text) {
        String normalized = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // With NFKC folding, lowercasing and the removal of whitespace, punctuation, symbols and
        // BOM, "Hello, World!" and "hello world" compact to the same string.
        return normalized.replaceAll("[\\s\\p{Z}\\p{P}\\p{S}\\uFEFF]+", "");
    }

    private static Set<String> bigrams(String text) {
        String compact = compact(text);
        Set<String> grams = new HashSet<String>();
        // Only distinct pairs are kept, and a one-character string yields none.
        for (int index = 0; index < compact.length() - 1; index++) grams.add(compact.substring(index, index + 2));
        return grams;
    }

    private static final class Entry {
        final Set<String> grams;
        final long at;

        Entry(Set<String> grams, long at) {
            this.grams = grams;
            this.at = at;
        }
    }
}
