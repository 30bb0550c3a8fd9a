/*
 * Keeps a name-to-value cookie jar for HttpURLConnection exchanges. fetchCookies reads the
 * Set-Cookie response headers found by the static getCookieHeader and stores each pair through
 * setCookie; prepareRequest later writes the stored pairs back as one Cookie request header. An
 * empty value acts as a deletion, so setCookie never stores one. prepareRequest has to run before
 * the connection is opened, because request properties can only be set until then.
 */
package com.hp.tis.ewo.siteminder.forms;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleCookieManager implements ICookieManager {

    /**
     * The map is shared with callers through getCookies, so outside changes show up in the next
     * request.
     */
    private Map<String, String> cookies = new HashMap<String, String>();

    public void clear() {
        cookies.clear();
    }

    public void prepareRequest(HttpURLConnection conn) {
        // With an empty jar, no Cookie header is set at all.
        if (cookies.size() > 0) {
            StringBuffer cookieString = new StringBuffer();

            Iterator<String> iterator = cookies.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = cookies.get(key);
                // Empty values can still arrive through the live map returned by getCookies, and
                // they are left out of the header.
                if (value == null || value.length() == 0)
                    continue;
                if (cookieString.length() > 0)
                    cookieString.append("; ");

                // For example, {a=1, b=2} gives "a=1; b=2", although HashMap iteration order is
                // not fixed.
                cookieString.append(key + "=" + cookies.get(key));
            }
            conn.setRequestProperty("Cookie", cookieString.toString());
        }
    }

    public void fetchCookies(HttpURLConnection conn) {

        List<String> values = getCookieHeader(conn);
        if (values != null) {
            int count = values.size();
            for (int i = 0; i < count; i++) {
                String item = values.get(i);
                // only the leading name=value pair is kept; attributes are ignored
                String assignment = item.split(";")[0];
                // The limit of 2 keeps any further '=' in the value: "a=b=c; Path=/" gives key "a"
                // and value "b=c". Neither part is trimmed.
                String[] parts = assignment.split("=", 2);
                if (parts.length < 2)
                    continue; // no name=value pair: the header is ignored
                String key = parts[0];
                String value = parts[1];
                // "a=; Expires=..." gives an empty value, so the cookie is removed.
                setCookie(key, value);

            }
        }
    }

    public void setCookie(String key, String value) {
        if (value == null || value.length() == 0)
            cookies.remove(key);
        else
            cookies.put(key, value);
    }

    public int copyCookiesTo(ICookieManager destinationCookieJar) {
        // The keys are copied to an array first, so destinationCookieJar can be this same jar
        // without breaking the iteration.
        String[] cookieKeys = cookies.keySet().toArray(new String[0]);
        for (int i = 0; i < cookieKeys.length; i++)
            destinationCookieJar.setCookie(cookieKeys[i], cookies.get(cookieKeys[i]));
        return (cookieKeys.length);
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public static boolean hasCookies(HttpURLConnection conn) {
        List<String> values = getCookieHeader(conn);
        return (values == null || values.isEmpty()) == false;
    }

    public static List<String> getCookieHeader(HttpURLConnection conn) {
        List<String> values = null;

        Map<String, List<String>> headers = conn.getHeaderFields();
        Set<String> keySet = headers.keySet();
        Iterator<String> ki = keySet.iterator();
        while (ki.hasNext()) {
            String headerKey = ki.next();

            // HttpURLConnection stores the status line under a null key. The name match ignores
            // case, and only the first matching key is used.
            if (headerKey != null && headerKey.toLowerCase().equals("set-cookie")) {
                values = headers.get(headerKey);
                break;
            }
        }
        return (values);
    }
}
