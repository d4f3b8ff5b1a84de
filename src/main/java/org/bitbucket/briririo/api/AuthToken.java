/*
 * Keeps a signed-in session's cookies in the order they were added, and a repeated name replaces
 * its value in place. toString lists only the cookie names, never their values, e.g.
 * AuthToken[sessionid, oss].
 */
package org.bitbucket.briririo.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SourceJuicer authentication token: the cookies of a signed-in session
 */
public class AuthToken {
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    public void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    @Override
    public String toString() {
        return "AuthToken" + cookies.keySet();
    }
}
