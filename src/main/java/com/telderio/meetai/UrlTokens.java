package com.telderio.meetai;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Sets one query parameter of a ws://, wss:// or http(s):// URL, keeping the path and the rest. */
final class UrlTokens {
    private UrlTokens() {}

    static String withToken(String url, String token) {
        return withParam(url, "token", token);
    }

    /** An existing value of that name is replaced; the new value is URL-encoded. */
    static String withParam(String url, String name, String value) {
        String param = name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        int q = url.indexOf('?');
        if (q < 0) {
            return url + "?" + param;
        }
        StringBuilder out = new StringBuilder(url.substring(0, q + 1));
        boolean replaced = false;
        for (String part : url.substring(q + 1).split("&", -1)) {
            if (part.isEmpty()) {
                continue;
            }
            boolean same = part.equals(name) || part.startsWith(name + "=");
            if (same && replaced) {
                continue;
            }
            if (out.length() > q + 1) {
                out.append('&');
            }
            out.append(same ? param : part);
            replaced |= same;
        }
        if (!replaced) {
            out.append(out.length() > q + 1 ? "&" : "").append(param);
        }
        return out.toString();
    }
}
