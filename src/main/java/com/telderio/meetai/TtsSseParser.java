/*
 * Parses server-sent event lines given one at a time. "event:" sets the name, "data:" lines
 * accumulate, and a blank line emits an Event whose joined data is parsed as a JSON object. finish
 * flushes a last event that had no closing blank line. After each event the name resets to
 * "message".
 */
package com.telderio.meetai;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class TtsSseParser {
    static final class Event {
        final String name;
        final JSONObject data;

        Event(String name, JSONObject data) {
            this.name = name;
            this.data = data;
        }
    }

    private String event = "message";
    private final List<String> data = new ArrayList<String>();

    Event acceptLine(String line) throws JSONException {
        // A blank line with no data only resets the name and returns null.
        if (line.isEmpty()) return take();
        if (line.startsWith("event:")) {
            // Other fields and comment lines are ignored.
            event = line.substring(6).trim();
        } else if (line.startsWith("data:")) {
            // All leading whitespace is stripped, not just one space.
            data.add(stripLeadingWhitespace(line.substring(5)));
        }
        return null;
    }

    Event finish() throws JSONException {
        return take();
    }

    private Event take() throws JSONException {
        if (data.isEmpty()) {
            event = "message";
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (String part : data) {
            // Data lines are joined with newlines. For example, "data: {\"a\":" followed by "data:
            // 1}" parse as one object.
            if (joined.length() > 0) joined.append('\n');
            joined.append(part);
        }
        Event out = new Event(event, new JSONObject(joined.toString()));
        event = "message";
        data.clear();
        return out;
    }

    private static String stripLeadingWhitespace(String value) {
        int index = 0;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) index++;
        return value.substring(index);
    }
}
