/*
 * JUnit tests that open connections through ServiceFactory against a local ServerStandIn and check
 * both the text read back and the GET lines that the server logs. The methods run in name order,
 * so a_firstConnectionRunsTriggers makes the JVM's first connection and leaves its dialog title in
 * the shared dialogs list. A dialog is answered by calling press before the blocking read that
 * opens it: a background thread waits for a dialog showing the named button, then clicks it.
 * ConnectivitySignInTest imports DIR, server, dialogs, start, press, read and requests statically,
 * so changing them affects both classes.
 */
package com.hp.tis.ewo.clienttools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;
import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging.ClientPerformanceLogger;
import com.hp.tis.ewo.clienttools.connectivity.http.AutoRetryResponseHandler;
import com.hp.tis.ewo.clienttools.connectivity.http.ResponseErrorHandler;
import com.hp.tis.ewo.clienttools.connectivity.http.RetryResponseHandler;
import com.hp.tis.ewo.clienttools.connectivity.http.UrlGenerator;
import com.hp.tis.ewo.clienttools.services.request.client.requester.CachingRequester;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Connections through ServiceFactory against the server stand-in, the way an application opens
 * them; dialogs are answered by pressing their buttons. The first test makes the JVM's first
 * connection, which runs the triggers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectivityTest {
    /**
     * Serves as the server's working folder and as user.home, so the library's cookie file and
     * settings are written here.
     */
    static final File DIR = new File("target/connectivity-test").getAbsoluteFile();
    static ServerStandIn server;
    /**
     * A Vector, because press threads append to it while the test thread reads it.
     */
    static final List<String> dialogs = new Vector<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        new File(DIR, "download/clientapps/ewanapi").mkdirs();
        // This is the ini file served from the download folder. The first test checks that the
        // cookie written from it holds the real host and port in place of the two placeholders.
        Files.writeString(new File(DIR, "download/clientapps/ewanapi/ewanapi.ini.automatic").toPath(),
                "[General]\nVersion=9.1.0.0\n[Installer]\nAutodeployment=CheckInstallAndUpdate\nLeaveCookie=true\n"
                        + "[HTTP-Config]\nServer=%EWA_HOST%\nPort=%EWA_PORT%\n");
        // Each key names a setting, many of them tied to one path, and each path is read by one of
        // the tests below.
        start(
                "download", DIR + "/download",
                "core_cfg.ClientSettings.Browser", "/usr/bin/firefox",
                "core_cfg.ClientSettings.RequestService.maxMemoryCacheSizeKB", "64",
                "core_cfg.ClientSettings.RequestService.maxDiskCacheSizeKB", "128",
                "redirect./EWA-net/app/old", "301 /EWA-net/app/page",
                "redirect./EWA-net/app/moved", "302 /EWA-net/app/page",
                "error./EWA-net/app/busy", "500 1",
                "error./EWA-net/app/denied", "405",
                "error./EWA-net/app/flaky1", "503 3",
                "error./EWA-net/app/flaky2", "503 3",
                "token./EWA-net/app/secure", "true",
                "token./EWA-net/app/notoken", "none",
                "message./EWA-net/app/news", "Notice|Maintenance tonight",
                "message./EWA-net/app/keys", "no.such.title|no.such.body|1|1",
                "performanceLogging", "X-CPL_IS_CLIENT_PERFOMANCE_LOGGING_ENABLED=true");
    }

    /** Starts the server stand-in with these settings (name, value, ..), user u1 (password pw) and a fresh log; home is DIR. */
    static void start(String... settings) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            // The arguments come as name, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException at settings[i + 1].
            p.setProperty(settings[i], settings[i + 1]);
        }
        DIR.mkdirs();
        // The log is deleted so that requests() counts only this class's traffic.
        new File(DIR, "server.log").delete();
        Files.writeString(new File(DIR, "users").toPath(), "u1 pw ok user.workshop=W1\n");
        // This is set before the server and the library start, so anything they write under the
        // home folder stays inside DIR.
        System.setProperty("user.home", DIR.getPath());
        p.setProperty("users", DIR + "/users");
        p.setProperty("log", DIR + "/server.log");
        server = new ServerStandIn(p);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A connection of the library to the page for user u1. */
    static HttpURLConnection open(String page) throws Exception {
        return new ServiceFactory().getConnection(
                new URL("http://127.0.0.1:" + server.getPort() + "/EWA-net/app/" + page + "?userid=u1"));
    }

    static String read(String page) throws Exception {
        HttpURLConnection c = open(page);
        c.connect();
        // The path comes from c.getURL() after reading, so it shows where redirects ended. For
        // example, read("old") yields "page /EWA-net/app/page for u1 @/EWA-net/app/page". trim
        // removes the server's trailing newline.
        return new String(c.getInputStream().readAllBytes()).trim() + " @" + c.getURL().getPath();
    }

    /**
     * Presses the button labelled text on the next dialog that shows one, after typing the given
     * texts into its text fields; the dialog's title is noted.
     */
    public static void press(String text, String... typed) {
        // The thread polls 600 times at 50 ms, about 30 seconds, and then ends without clicking
        // anything. It clicks only one dialog, the first that shows the button.
        new Thread(() -> {
            for (int i = 0; i < 600; i++) {
                for (Window w : Window.getWindows()) {
                    AbstractButton b = w instanceof Dialog && w.isShowing() ? button(w, text) : null;
                    if (b != null) {
                        synchronized (w.getTreeLock()) { // the click comes behind the shown event
                            dialogs.add(((Dialog) w).getTitle());
                        }
                        // The text fields are filled and the button clicked on the event thread.
                        // typed[t] goes into the t-th JTextField in tree order, so more texts than
                        // fields throws there.
                        SwingUtilities.invokeLater(() -> {
                            for (int t = 0; t < typed.length; t++) {
                                ((JTextField) fields(w).get(t)).setText(typed[t]);
                            }
                            b.doClick();
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    static AbstractButton button(Container c, String text) {
        // The search is depth first, and the first button whose text matches exactly wins.
        for (Component x : components(c, new ArrayList<Component>())) {
            if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
                return (AbstractButton) x;
            }
        }
        return null;
    }

    static List<Component> fields(Container c) {
        List<Component> all = components(c, new ArrayList<Component>());
        all.removeIf(x -> !(x instanceof JTextField));
        return all;
    }

    /**
     * A pre-order walk that descends into every Container; Swing components are Containers too, so
     * nested panels are reached.
     */
    static List<Component> components(Container c, List<Component> all) {
        for (Component x : c.getComponents()) {
            all.add(x);
            if (x instanceof Container) {
                components((Container) x, all);
            }
        }
        return all;
    }

    static int requests(String path) throws Exception {
        // Only lines starting with "GET <path>?" count, so POSTs are excluded. Every URL built by
        // open carries a query, so each of its GETs does count.
        return (int) Files.readAllLines(new File(DIR, "server.log").toPath()).stream().filter(l -> l.startsWith("GET " + path + "?")).count();
    }

    @Test(timeout = 60000)
    public void a_firstConnectionRunsTriggers() throws Exception {
        // Deleting the cookie makes this connection find none, which is checked below once it has
        // been written again.
        new File(DIR, ".ewanapi_cookie").delete();
        CachingRequester.getInstance("connectivity-test");
        // Answers the update dialog that this first connection shows.
        press("No");
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("page"));
        assertEquals("[EWANAPI update]", dialogs.toString());
        String cookie = Files.readString(new File(DIR, ".ewanapi_cookie").toPath());
        assertTrue(cookie, cookie.contains("Server=127.0.0.1\nPort=" + server.getPort() + "\n"));
        assertEquals("/usr/bin/firefox", ExternalBrowser.getInstance().getBrowser());
        // The KB settings come back in bytes: 64 becomes 65536 and 128 becomes 131072.
        assertArrayEquals(new int[] {64 * 1024, 128 * 1024}, CachingRequester.getInstance(null).getCacheSizes());
    }

    @Test(timeout = 60000)
    public void redirectsAreFollowedAndPermanentOnesRemembered() throws Exception {
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("old"));
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("old"));
        // The 301 is remembered, so the second read of old goes straight to page. The 302 is
        // requested again each time, giving a count of 2.
        assertEquals(1, requests("/EWA-net/app/old"));
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("moved"));
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("moved"));
        assertEquals(2, requests("/EWA-net/app/moved"));
    }

    @Test(timeout = 60000)
    public void errorsShowRetryAndDeadEndDialogs() throws Exception {
        // Cleared because the first test left its own title in the list.
        dialogs.clear();
        press("Retry");
        assertEquals("page /EWA-net/app/busy for u1 @/EWA-net/app/busy", read("busy"));
        // Two GETs: the failed one and the one sent after Retry.
        assertEquals(2, requests("/EWA-net/app/busy"));
        press("Close");
        try {
            read("denied");
            fail();
        } catch (DeadEndException e) {
            // The exception carries the server's code, 405, after Close is pressed.
            assertEquals(405, e.getCauseResponseCode());
        }
        assertEquals("[Internal server error, Method not allowed]", dialogs.toString());
    }

    @Test(timeout = 60000)
    public void tokenExchangeServerMessageAndPerformanceLogging() throws Exception {
        assertEquals("page /EWA-net/app/secure for u1 @/EWA-net/app/secure", read("secure"));
        // Two GETs reach the server for one read of secure.
        assertEquals(2, requests("/EWA-net/app/secure"));
        dialogs.clear();
        press("OK");
        assertEquals("page /EWA-net/app/news for u1 @/EWA-net/app/news", read("news"));
        assertEquals("[Notice]", dialogs.toString());
        assertTrue(new ClientPerformanceLogger().isClientPerformanceLoggingEnabled());
    }

    @Test(timeout = 60000)
    public void tokenPortClosedWithoutATokenOffersRetry() throws Exception {
        dialogs.clear();
        press("Cancel");
        try {
            read("notoken");
            fail();
        } catch (UserCanceledException e) {
            // Cancel on the token dialog ends with UserCanceledException, which carries 455.
            assertEquals(455, e.getCauseResponseCode());
        }
        assertEquals("[Token transfer failed]", dialogs.toString());
    }

    @Test(timeout = 60000)
    public void autoRetryCountsTheRetriesOfEachConnection() throws Exception {
        // The finally block puts back RetryResponseHandler, so the tests that run later still see
        // the retry dialog for 503.
        ResponseErrorHandler.getInstance().registerHandler(503, AutoRetryResponseHandler.class);
        try {
            assertEquals("page /EWA-net/app/flaky1 for u1 @/EWA-net/app/flaky1", read("flaky1"));
            // flaky2 is set up exactly like flaky1. It succeeds only if its retry count starts
            // from zero for the new connection.
            assertEquals("page /EWA-net/app/flaky2 for u1 @/EWA-net/app/flaky2", read("flaky2"));
        } finally {
            ResponseErrorHandler.getInstance().registerHandler(503, RetryResponseHandler.class);
        }
    }

    @Test(timeout = 60000)
    public void messageWithAnUnknownBundleKeyIsSkipped() throws Exception {
        // No press is queued, so the page is read with no dialog answered.
        assertEquals("page /EWA-net/app/keys for u1 @/EWA-net/app/keys", read("keys"));
    }

    @Test(timeout = 60000)
    public void closingTheResponseStreamClosesTheConnectionsStream() throws Exception {
        HttpURLConnection c = open("page");
        c.getInputStream().close();
        try {
            // Reading after close must fail with the message "stream is closed".
            c.getInputStream().read();
            fail();
        } catch (IOException e) {
            assertEquals("stream is closed", e.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void requestBodyWrittenAfterConnect() throws Exception {
        HttpURLConnection c = open("page");
        c.setDoOutput(true);
        c.connect();
        c.getOutputStream().write("form=1".getBytes());
        // The body is written after connect and the response is not trimmed, so it keeps its
        // newline.
        assertEquals("page /EWA-net/app/page for u1\n", new String(c.getInputStream().readAllBytes()));
    }

    @Test
    public void parameterAddedToAUrlWithoutQuery() throws Exception {
        UrlGenerator g = UrlGenerator.parse("http://127.0.0.1/EWA-net/app/page");
        g.addParameter("start", "true");
        // A URL with no query gets "?" before the first parameter.
        assertEquals(new URL("http://127.0.0.1/EWA-net/app/page?start=true"), g.generate());
    }
}
