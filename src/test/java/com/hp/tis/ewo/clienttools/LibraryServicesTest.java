/*
 * JUnit tests that reach the library's services other than requests, each through ServiceFactory,
 * against one shared ServerStandIn. That server is set up with a client log file and threshold, a
 * feedback location and a secured path. user.home points at DIR, so the library's home-folder
 * files land there. Results that arrive later are checked with waitFor, which polls a file in DIR.
 * Behaviour tied to a process's environment runs in a child JVM started by java(). Some tests
 * change system properties that stay set for the rest of the JVM.
 */
package com.hp.tis.ewo.clienttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.tis.ewo.clienttools.services.ConfigAnalyzer;
import com.hp.tis.ewo.clienttools.services.request.RequestServiceTest;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.global.runtime.SystemPropertiesFileWatcher;
import com.hp.tis.ewo.services.logging.client.LogService;
import com.hp.tis.ewo.standin.ExampleHandler.Echo;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library services other than the request service, reached from ServiceFactory the way an
 * application reaches them, against the server stand-in.
 */
public class LibraryServicesTest {
    static final File DIR = new File("target/services-test").getAbsoluteFile();
    static ServerStandIn server;
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        DIR.mkdirs();
        // Old files are removed so that waitFor cannot find text left by an earlier run.
        for (String f : new String[] {"server.log", "clientlog", "browser", "ewa_client.properties"}) {
            new File(DIR, f).delete();
        }
        System.setProperty("user.home", DIR.getPath());
        Properties p = new Properties();
        p.setProperty("log", DIR + "/server.log");
        p.setProperty("clientlog.file", DIR + "/clientlog");
        // The test below shows an error written with level 40000 and a debug line dropped under
        // this threshold.
        p.setProperty("clientlog.threshold", "30000");
        p.setProperty("clientlog.sleep", "100");
        p.setProperty("feedback.location", "http://127.0.0.1/form");
        p.setProperty("token./EWA-net/app/secure", "true");
        server = new ServerStandIn(p);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static String waitFor(String file, String text) throws Exception {
        File f = new File(DIR, file);
        // Polls up to 100 times at 100 ms. It returns the content even if the text never appears,
        // or "" if the file is missing, so the assertion shows what was there.
        for (int i = 0; i < 100 && !(f.exists() && Files.readString(f.toPath()).contains(text)); i++) {
            Thread.sleep(100);
        }
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    @Test
    public void serverObjectCallAndQuit() throws Exception {
        ServiceFactory f = new ServiceFactory();
        URL url = new URL(base + "/EWA-net/object?userid=u1");
        // The server's answer comes back as the returned object, and its exception reaches the
        // caller as thrown.
        assertTrue(((String) f.processServerRequest(url, new Echo("call"))).startsWith("CALL #"));
        try {
            f.processServerRequest(url, new Echo(""));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("empty text", e.getMessage());
        }
        f.terminateConnection(url);
        // The quit POST is checked through the log after waiting, since it may be logged after
        // terminateConnection returns.
        assertTrue(waitFor("server.log", "quit").contains("POST /EWA-net/object?userid=u1&quit=true\nquit"));
    }

    @Test
    public void feedbackFormWhenOn() throws Exception {
        URL gateway = new URL(base + "/ewa-net");
        // Feedback is off until the system property is set; the property then stays set for the
        // rest of the JVM.
        assertNull(new ServiceFactory().getFeedbackInstance(gateway).getFeedbackEntryMask());
        System.setProperty("feedback.enabled", "true");
        assertEquals(new URL("http://127.0.0.1/form"), new ServiceFactory().getFeedbackInstance(gateway).getFeedbackEntryMask());
    }

    @Test
    public void remoteLogSendsAtOrAboveTheServersThreshold() throws Exception {
        // getResponseCode makes this request complete before the log service is created.
        new ServiceFactory().getConnection(new URL(base + "/EWA-net/app/page?userid=u1")).getResponseCode();
        LogService log = new ServiceFactory().getClientLogService("demo",
                (HttpURLConnection) new URL(base + "/EWA-net/app/page").openConnection(), "u1");
        log.info("first");
        // Waiting for the first line shows the service is sending before the debug and error lines
        // are logged.
        waitFor("clientlog", "first");
        log.debug("below");
        log.error("above");
        String lines = waitFor("clientlog", "above");
        assertTrue(lines, lines.contains("client log 40000 demo u1 NULL: above"));
        assertFalse(lines, lines.contains("below"));
    }

    @Test
    public void tokenHandedOverByTcpIsAccepted() throws Exception {
        ClientTokenHandler handler = new ServiceFactory().getClientTokenHandler();
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/EWA-net/token").openConnection();
        handler.prepareTokenRequest(c);
        assertEquals(200, c.getResponseCode());
        URL secure = new URL(base + "/EWA-net/app/secure?userid=u1");
        c = (HttpURLConnection) secure.openConnection();
        handler.prepareTokenCheck(c);
        assertEquals(200, c.getResponseCode());
        c = (HttpURLConnection) secure.openConnection();
        c.setRequestProperty("Access-Token", "forged");
        // A made-up Access-Token gets 454, while the token handed over by prepareTokenRequest
        // passes prepareTokenCheck.
        assertEquals(454, c.getResponseCode());
    }

    /** Runs java with the test's class path and the native stand-in; its output goes to DIR/out. */
    static String java(String env, String value, String... args) throws Exception {
        // The child JVM uses this test's class path and loads native code from target/native. The
        // stubs folder goes first on PATH, so its programs win. env is set to value, and the call
        // waits for the child to exit. The out file is overwritten on each run.
        List<String> command = new ArrayList<String>(List.of("java", "-Djava.library.path=target/native", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
        pb.environment().put(env, value);
        pb.redirectErrorStream(true).redirectOutput(new File(DIR, "out")).start().waitFor();
        return Files.readString(new File(DIR, "out").toPath());
    }

    @Test
    public void externalBrowserHandsTheUrlOn() throws Exception {
        File browser = new File(DIR, "browser.sh");
        Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + DIR + "/browser\n");
        browser.setExecutable(true);
        // The script writes its first argument to DIR/browser. The URL, including its '&', must
        // arrive there as one unchanged argument.
        java("EWA_BROWSER", browser.getPath(), ExternalBrowser.class.getName(), "http://127.0.0.1/a?b=1&c=2");
        assertEquals("http://127.0.0.1/a?b=1&c=2\n", waitFor("browser", "\n"));
    }

    @Test
    public void compactTokenOnlyForACompactHardwareId() throws Exception {
        File program = new File(DIR, "Token.java");
        // A one-file source program that the java launcher compiles and runs, printing the token
        // or "null".
        Files.writeString(program.toPath(), "class Token { public static void main(String[] a) { System.out.println(\"token=\" + "
                + CompactTokenCreator.class.getName() + ".getInstance().createToken()); } }");
        // (?s) lets the pattern span the whole output: "token=" followed by at least 8 characters
        // other than newlines, then a newline. The hardware id with a letter gives a null token.
        assertTrue(java("HPWIN32_HARDWARE_ID", "1234-5678", program.getPath()).matches("(?s)token=[^\n]{8,}\n"));
        assertEquals("token=null\n", java("HPWIN32_HARDWARE_ID", "A234-5678", program.getPath()));
    }

    @Test
    public void levelFromEwaClientPropertiesTakesEffect() throws Exception {
        UniversalLogService logger = UniversalLoggerFactory.getLogger(LibraryServicesTest.class);
        assertTrue(logger.isInfoEnabled());
        Files.writeString(new File(DIR, "ewa_client.properties").toPath(), "ewa.client.logging.level=WARNING\n");
        // Polls up to 130 times at 100 ms for the watcher to apply WARNING.
        for (int i = 0; i < 130 && logger.isInfoEnabled(); i++) {
            Thread.sleep(100);
        }
        assertFalse(logger.isInfoEnabled());
    }

    @Test
    public void tokenRequestProbesTheHttpsDefaultPort() throws Exception {
        // A listener on port 443 of the loopback address, for the https URL without a port to
        // reach.
        try (ServerSocket https = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            ClientTokenHandlerClientTCPTransfer handler = (ClientTokenHandlerClientTCPTransfer) new ServiceFactory().getClientTokenHandler();
            URLConnection c = new URL("https://127.0.0.1/EWA-net/token").openConnection();
            handler.prepareTokenRequest(c);
            handler.cleanUp();
            assertEquals(handler.port, c.getRequestProperty(ClientTokenHandler.HTTP_HEADER_TOKEN_TRANSFER_PORT));
        }
    }

    @Test
    public void settingsInTheWorkingFolderKeepPriorityOverTheHomeFolder() throws Exception {
        File work = new File(DIR, "work"), home = new File(DIR, "home");
        work.mkdirs();
        home.mkdirs();
        Files.writeString(new File(work, "ewa_client.properties").toPath(), "watcher.test=work\n");
        Files.writeString(new File(home, "ewa_client.properties").toPath(), "watcher.test=home\n");
        // The home file is made 60 seconds older. The three polls check that the working folder's
        // value still wins on repeated reads, not only on the first.
        new File(home, "ewa_client.properties").setLastModified(System.currentTimeMillis() - 60000);
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", work.getPath());
        System.setProperty("user.home", home.getPath());
        try {
            Method poll = SystemPropertiesFileWatcher.class.getDeclaredMethod("readConfig");
            poll.setAccessible(true);
            for (int i = 0; i < 3; i++) {
                poll.invoke(SystemPropertiesFileWatcher.getInstance());
                assertEquals("work", System.getProperty("watcher.test"));
            }
        } finally {
            // user.home goes back to DIR, not to its earlier value, because the other tests expect
            // DIR.
            System.setProperty("user.dir", userDir);
            System.setProperty("user.home", DIR.getPath());
        }
    }

    @Test(timeout = 30000)
    public void serverObjectCallWithoutAnswerReturnsNull() throws Exception {
        Properties p = new Properties();
        // The server uses RequestServiceTest.NullHandler, and the call must then return null.
        p.setProperty("request.handler", RequestServiceTest.NullHandler.class.getName());
        ServerStandIn other = new ServerStandIn(p);
        other.start();
        try {
            assertNull(new ServiceFactory().processServerRequest(
                    new URL("http://127.0.0.1:" + other.getPort() + "/EWA-net/object?userid=u1"), new Echo("store")));
        } finally {
            other.stop();
        }
    }

    /** The client configuration's free disk space is what the user folder's file system has left (in MB). */
    @Test
    public void freeDiskSpaceIsWhatIsLeft() throws Exception {
        long usable = new File(System.getProperty("user.dir")).getUsableSpace() / 1024 / 1024;
        // A delta of 1024 MB allows the free space to change between the two readings.
        assertEquals(usable, new ConfigAnalyzer().getFreeDiskSpace(), 1024);
    }
}
