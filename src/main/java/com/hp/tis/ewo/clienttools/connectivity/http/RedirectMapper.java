package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.siteminder.forms.ICookieManager;
import com.hp.tis.ewo.siteminder.forms.SimpleCookieManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * represents a singleton that manages URL redirection.
 */
public class RedirectMapper {

    /**
     * singleton instance of this class.
     */
    private static RedirectMapper instance;

    /**
     * map with URL redirections to be performed when a given old one is requested.
     */
    private final Map<String, String> urls = Collections.synchronizedMap(new HashMap<>());

    /**
     * map with session information redirections to be performed when a given old one is requested/is supposed to be
     * accessed.
     */
    private final Map<SessionInformation, SessionInformation> sessions = Collections.synchronizedMap(new HashMap<>());

    /**
     * map between session information and related cookie persistence implementations.
     */
    private Map<SessionInformation, ICookieManager> sessionCookies;

    /**
     * if set, each thread will get assigned its own instance of the RedirectMapper.
     */
    private static boolean onePerThreadMode = false;

    /**
     * local thread-optimized instance.
     */
    private static ThreadLocal<RedirectMapper> threadLocalInstance = null;

    /**
     * factored out default constructor.
     */
    private RedirectMapper() {
    }

    /**
     * call this one time during startup of this application so that for each thread, a separate redirect mapper is
     * returned.
     */
    public static void activateOnePerThreadMode() {
        // Must run before any getInstance call; otherwise the shared instance already handed out
        // stays in use by earlier callers.
        onePerThreadMode = true;
        threadLocalInstance = new ThreadLocal<>();
    }

    /**
     * accesses the singleton or thread-local instance of the system-wide redirect mapper.
     * 
     * @return single instance of the redirect mapper
     */
    public static RedirectMapper getInstance() {
        if (onePerThreadMode) {
            // In per-thread mode each thread has its own mappings, so a redirect learned on one
            // thread is unseen by others.
            RedirectMapper mapper = threadLocalInstance.get();
            if (mapper == null) {
                mapper = new RedirectMapper();
                threadLocalInstance.set(mapper);
            }
            return mapper;
        }
        // Unsynchronized fast path; the non-volatile field may be read as null by another thread,
        // which then falls into the synchronized getInstance2.
        if (instance != null) {
            // that's the case after the first invocation
            return instance;
        }
        return getInstance2();
    }

    /**
     * forces synchronization of the instantiation of a mapper without having to pay a price: synchronization is only
     * done as long as no instance exists.
     * 
     * @return thread-safe, single instantiation of the mapper
     */
    private static synchronized RedirectMapper getInstance2() {
        if (instance == null) {
            instance = new RedirectMapper();
        }
        return instance;
    }

    /**
     * register a URL to a given different one.
     * 
     * @param oldUrl
     *            the URL to relocate
     * @param newUrl
     *            the new URL to go to instead
     */
    public void addUrlMapping(final String oldUrl, final String newUrl) {
        // Locked explicitly because iterating a synchronizedMap's view is not thread-safe on its
        // own.
        synchronized (urls) {
            // ensure that all entries pointing to the old URL point to the new one
            // and that no entry with the new URL as key is kept.
            if (urls.containsKey(newUrl)) {
                // is obsolete by our current new mapping.
                urls.remove(newUrl);
            }
            // Redirects existing chains in one step: with A->B then B->C, A is changed to point to
            // C.
            if (urls.containsValue(oldUrl)) {
                // point the old key to a new location
                Iterator<String> i = urls.keySet().iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    if (urls.get(key).equals(oldUrl)) {
                        // Changing the value of an existing key is not a structural change, so the
                        // iterator stays valid.
                        urls.put(key, newUrl);
                    }
                }
            }
            urls.put(oldUrl, newUrl);
        }

        // Both URLs are parsed outside the lock; session mappings are only kept when both carry
        // session information.
        UrlGenerator newUg = UrlGenerator.parse(newUrl);
        UrlGenerator oldUg = UrlGenerator.parse(oldUrl);
        if (newUg.hasSessionInfo() && oldUg.hasSessionInfo()) {
            SessionInformation newSi = newUg.getSessionInfo();
            SessionInformation oldSi = oldUg.getSessionInfo();
            // Locked like the url map, as iterating a synchronizedMap's view is not thread-safe.
            synchronized (sessions) {
                // switch existing mappings
                if (sessions.containsKey(newSi)) {
                    sessions.remove(newSi);
                }
                if (sessions.containsValue(oldSi)) {
                    // re-align all pointers to the new target
                    Iterator<SessionInformation> i = sessions.keySet().iterator();
                    while (i.hasNext()) {
                        SessionInformation key = i.next();
                        if (sessions.get(key).equals(oldSi)) {
                            sessions.put(key, newSi);
                        }
                    }
                }

                // in order to carry over cookies given to an older session instance,
                // we translate the session in the cookie manager
                ICookieManager cookieManager = getSessionCookiesMap().get(oldSi);
                if (cookieManager != null) {
                    sessionCookies.remove(oldSi);
                    sessionCookies.put(newSi, cookieManager);
                }

                sessions.put(oldSi, newSi);
            }
        }
    }

    /**
     * reset all registered mappings for this mapper.
     */
    public void resetMappings() {
        urls.clear();
        sessions.clear();
        // The cookie map is rebuilt lazily on the next access.
        sessionCookies = null;
    }

    /**
     * check whether the said URL needs to be redirected and return either the said URL or the new URL in case of a
     * redirection.
     * 
     * @param in
     *            the temporary or "permanently" redirected URL
     * @return the initial URL if no redirection was required, otherwise the new URL to redirect to
     */
    public URL checkRedirect(final URL in) {
        boolean regenerateUrl = false;
        if (urls != null) {
            synchronized (urls) {
                Iterator i = urls.keySet().iterator();
                while (i.hasNext()) {
                    String oldUrl = (String) i.next();
                    // Prefix match, and the first matching key in hash order wins when several
                    // keys match.
                    if (in.toString().startsWith(oldUrl)) {
                        // replace the matching prefix by the new url
                        String newUrl = urls.get(oldUrl) + in.toString().substring(oldUrl.length());
                        try {
                            // A URL mapping returns here, so the smsdata removal and session
                            // remapping below are skipped for it.
                            return new URL(newUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        UrlGenerator ug = UrlGenerator.parse(in);
        Map urlParams = ug.getParameters();
        // smsdata and smscn are removed only when smsdata is present.
        if (urlParams != null && urlParams.get("smsdata") != null) {
            ug.removeParameter("smsdata");
            ug.removeParameter("smscn");
            // parameters were removed, so the URL has to be regenerated
            regenerateUrl = true;
        }

        if (ug.hasSessionInfo() && sessions != null) {
            SessionInformation oldSi = ug.getSessionInfo();
            SessionInformation newSi = sessions.get(oldSi);
            if (newSi != null) {
                // config this URL generator to use the new session information
                ug.applyNewSessionInformation(newSi);
                regenerateUrl = true;
            }
        }
        if (regenerateUrl) {
            try {
                return ug.generate();
            } catch (MalformedURLException e) {
                // not likely since we come from a previous URL and make the
                // same stuff with possibly modified (not illegal) content.
                e.printStackTrace();
                return in;
            }
        }
        return in;
    }

    /**
     * set a cookie on the specified URL.
     * 
     * @param url
     *            the url to set the cookie on
     * @param key
     *            the cookie key to identify it
     * @param value
     *            the cookie value
     */
    public void setCookieOnSession(final URL url, final String key, final String value) {
        UrlGenerator ug = UrlGenerator.parse(url);
        // A URL without a session id keeps its cookies under its license and token alone.
        SessionInformation si = ug.getSessionInfo();
        ICookieManager cookieManager = getCookieManager(si, true);
        cookieManager.setCookie(key, value);
    }

    /**
     * apply all necessary cookies to be put into the specified connection object.
     * 
     * @param conn
     *            the connection object to apply cookies onto
     */
    public void applyCookies(final HttpURLConnection conn) {
        // No map yet means no cookie was ever stored, so there is nothing to apply.
        if (sessionCookies == null) {
            return;
        }
        UrlGenerator ug = UrlGenerator.parse(conn.getURL());
        // A URL without a session id finds the cookies stored for its license and token.
        SessionInformation si = ug.getSessionInfo();
        ICookieManager cookieManager = sessionCookies.get(si);
        if (cookieManager != null) {
            cookieManager.prepareRequest(conn);
        }
    }

    /**
     * access the map of sessions to cookie managers.
     * 
     * @return the map
     */
    protected Map<SessionInformation, ICookieManager> getSessionCookiesMap() {
        if (sessionCookies == null) {
            initSessionCookieMap();
        }
        return sessionCookies;
    }

    /**
     * initialize the map of session to cookies. only when session cookies are used they are maintained.
     */
    protected synchronized void initSessionCookieMap() {
        // Checked again under the lock so that two threads never create two maps and lose entries.
        if (sessionCookies == null) {
            sessionCookies = Collections.synchronizedMap(new HashMap<>());
        }
    }

    /**
     * invoked from the low-level connection implementation: Retrieve and persist all cookies set on the specified
     * connection object.
     * 
     * @param conn
     *            the connection
     */
    public void fetchCookies(final HttpURLConnection conn) {
        if (!SimpleCookieManager.hasCookies(conn)) {
            return;
        }
        UrlGenerator ug = UrlGenerator.parse(conn.getURL());
        SessionInformation si = ug.getSessionInfo();
        if (si != null) {
            ICookieManager cookieManager = getSessionCookiesMap().get(si);
            if (cookieManager != null) {
                // Cookies for sessions without a manager are ignored; a manager is only created
                // through setCookieOnSession or getCookieManager with create set.
                cookieManager.fetchCookies(conn);
            }
        }
    }

    /**
     * access the cookie manager corresponding to a given session info.
     * 
     * @param si
     *            the session info
     * @param create
     *            if true, the cookie manager is created automatically if necessary.
     * @return the cookie manager or null if it does not exist and is not to be created.
     */
    public synchronized ICookieManager getCookieManager(final SessionInformation si, final boolean create) {
        ICookieManager cookieManager = getSessionCookiesMap().get(si);
        if (cookieManager == null && create) {
            // Synchronized, so two threads never both create a manager for the same session.
            cookieManager = new SimpleCookieManager();
            sessionCookies.put(si, cookieManager);
        }
        return cookieManager;
    }
}
