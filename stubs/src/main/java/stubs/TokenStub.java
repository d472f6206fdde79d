package stubs;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the token refresh endpoint (sign-in is not rebuilt): POST /refresh with the current
 * refresh token gets a new access and refresh token pair; anything else gets 401.
 */
final class TokenStub {
    private final Set<String> valid = ConcurrentHashMap.newKeySet();
    final String firstAccessToken = issue();
    final String firstRefreshToken = "rt-" + UUID.randomUUID();
    private String refreshToken = firstRefreshToken;

    private String issue() {
        String token = "at-" + UUID.randomUUID();
        valid.add(token);
        return token;
    }

    boolean isValid(String token) {
        return token != null && valid.contains(token);
    }

    /** The access tokens issued so far stop being valid. */
    void revoke() {
        valid.clear();
        System.out.println("token: access tokens revoked");
    }

    synchronized MockResponse refresh(RecordedRequest request) {
        String sent;
        try {
            sent = new JSONObject(request.getBody().readUtf8()).optString("refresh_token");
        } catch (JSONException e) {
            sent = "";
        }
        if (!sent.equals(refreshToken)) {
            System.out.println("token <- refresh with an unknown refresh token: 401");
            return new MockResponse().setResponseCode(401);
        }
        refreshToken = "rt-" + UUID.randomUUID();
        String access = issue();
        System.out.println("token <- refresh: new access token " + access);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject()
                .put("access_token", access).put("refresh_token", refreshToken).toString());
    }
}
