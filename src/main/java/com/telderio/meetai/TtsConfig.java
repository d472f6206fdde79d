/*
 * Builds TTS settings from a JSON object, with missing fields defaulting to off or empty, and
 * picks the language and voice to speak for a translated segment. In one-way mode only the single
 * configured language is spoken. In two-way mode each language has its own enabled flag and voice
 * in a map keyed through TtsText.lower.
 */
package com.telderio.meetai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** TTS settings parsed from JSON, with the choice of which language and voice to read aloud. */
final class TtsConfig {
    /**
     * Returned for a null JSON object; because enabled is false, select on it returns null.
     */
    static final TtsConfig DISABLED = new TtsConfig(
            false, "one_way", "", "", "", "", new HashMap<>());

    final boolean enabled;
    final String mode;
    final String language;
    final String voice;
    final String languageA;
    final String languageB;
    final Map<String, LanguageSetting> languageSettings;

    TtsConfig(boolean enabled,
              String mode,
              String language,
              String voice,
              String languageA,
              String languageB,
              Map<String, LanguageSetting> languageSettings) {
        this.enabled = enabled;
        this.mode = mode;
        this.language = language;
        this.voice = voice;
        this.languageA = languageA;
        this.languageB = languageB;
        this.languageSettings = languageSettings;
    }

    static TtsConfig fromJson(JSONObject tts) {
        if (tts == null) return DISABLED;
        Map<String, LanguageSetting> settings = new HashMap<>();
        JSONObject rawSettings = tts.optJSONObject("languageSettings");
        if (rawSettings != null) {
            Iterator<String> keys = rawSettings.keys();
            while (keys.hasNext()) {
                String language = keys.next();
                JSONObject value = rawSettings.optJSONObject(language);
                if (value == null) continue;
                // A non-object value is skipped. If two keys normalize alike, the HashMap keeps
                // whichever one the iteration reaches last.
                settings.put(TtsText.lower(language), new LanguageSetting(
                        value.optBoolean("enabled", false),
                        value.optString("voice", "")));
            }
        }
        return new TtsConfig(
                tts.optBoolean("enabled", false),
                tts.optString("mode", "one_way"),
                nonNull(tts, "language"),
                nonNull(tts, "voice"),
                nonNull(tts, "languageA"),
                nonNull(tts, "languageB"),
                settings);
    }

    Selection select(String translationLanguage, String sourceLanguage) {
        if (!enabled) return null;
        // Any mode other than two_way is treated as one-way. It selects only when the normalized
        // translation language equals a non-empty configured language.
        if (!"two_way".equals(mode)) {
            String selected = TtsText.lower(language);
            if (!selected.isEmpty() && TtsText.lower(translationLanguage).equals(selected)) {
                return new Selection(selected, TtsText.trim(voice));
            }
            return null;
        }
        String source = TtsText.lower(sourceLanguage);
        String a = TtsText.lower(languageA);
        String b = TtsText.lower(languageB);
        String target = TtsText.lower(translationLanguage);
        // Without a translation language, read the other side of the language pair.
        if (target.isEmpty()) target = source.equals(a) ? b : source.equals(b) ? a : "";
        // Setting keys are stored through TtsText.lower, like the lookup key.
        LanguageSetting setting = languageSettings.get(target);
        // For example, with the pair en/fr, source en and no translation language, the target
        // becomes fr, and fr's setting decides the result. A missing or disabled setting gives
        // null.
        return setting == null || !setting.enabled ? null
                : new Selection(target, TtsText.trim(setting.voice));
    }

    private static String nonNull(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so either one
        // becomes an empty string rather than the text null.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    static final class LanguageSetting {
        final boolean enabled;
        final String voice;
        LanguageSetting(boolean enabled, String voice) { this.enabled = enabled; this.voice = voice; }
    }

    static final class Selection {
        final String language;
        final String voice;
        Selection(String language, String voice) { this.language = language; this.voice = voice; }
    }
}
