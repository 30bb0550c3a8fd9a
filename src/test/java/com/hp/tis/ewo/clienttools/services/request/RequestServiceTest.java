/*
 * Exercises the request service as an application uses it, over HTTP and in-process. One
 * ServerStandIn, started once for the class with a log file and small cache limits, serves the
 * HTTP tests. Each test checks its effects by counting exact lines in that shared log. Tests run
 * in name order, so c2_ comes first, then the c_ tests, then d_terminateSendsQuit, which ends the
 * service, and e_ last, which sends nothing. Batch answers arrive through callbacks: noting
 * collects each answer or exception class into a synchronized Vector, and awaited polls until
 * enough have come in.
 */
package com.hp.tis.ewo.clienttools.services.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.tis.ewo.clienttools.ConnectivityTest;
import com.hp.tis.ewo.clienttools.ServiceFactory;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Cache;
import com.hp.tis.ewo.clienttools.services.request.client.comm.CommunicationLayer;
import com.hp.tis.ewo.clienttools.services.request.client.requester.ResponseHandler;
import com.hp.tis.ewo.clienttools.services.request.debugger.HelpDeskDialog;
import com.hp.tis.ewo.services.request.ApplicationSpecificServerStandalone;
import com.hp.tis.ewo.services.request.ExtendedRequestEnvelope;
import com.hp.tis.ewo.services.request.RequestEnvelope;
import com.hp.tis.ewo.services.request.ResponseEnvelope;
import com.hp.tis.ewo.standin.ExampleHandler;
import com.hp.tis.ewo.standin.ExampleHandler.Echo;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The request service the way an application uses it: its own requests (Echo) answered by its own
 * handler (ExampleHandler), through the server stand-in and in-process; terminate comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RequestServiceTest {
    /**
     * Shared working directory: the server log is written here, and user.home points here for the
     * rest of the run.
     */
    static final File DIR = new File("target/request-test").getAbsoluteFile();
    static ServerStandIn server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        DIR.mkdirs();
        // Removing the previous run's log keeps the counts in logged to this run; otherwise the
        // exact assertEquals(1, ...) checks would see earlier lines too.
        new File(DIR, "server.log").delete();
        // Set before the server and any service are created, so everything in this JVM that reads
        // user.home afterwards sees this directory.
        System.setProperty("user.home", DIR.getPath());
        Properties p = new Properties();
        p.setProperty("log", DIR + "/server.log");
        // c2_storingAgainReplacesTheEntry depends on this 64 KB memory limit: its 100
        // 000-character entry is larger than 65 536, so the entry goes to disk.
        p.setProperty("core_cfg.ClientSettings.RequestService.maxMemoryCacheSizeKB", "64");
        p.setProperty("core_cfg.ClientSettings.RequestService.maxDiskCacheSizeKB", "128");
        server = new ServerStandIn(p);
        server.start();
        // The port is known only after start, so the URL is built here and shared by every HTTP
        // test.
        url = "http://127.0.0.1:" + server.getPort() + "/EWA-net/request?userid=u1";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Reads the whole log afresh on each call and counts lines equal to the argument, with no
     * substring match, so 0 means the server never logged that exact line.
     */
    static long logged(String line) throws Exception {
        return Files.readAllLines(new File(DIR, "server.log").toPath()).stream().filter(line::equals).count();
    }

    /**
     * The log line the server writes for one served Echo: "request " followed by the Echo's string
     * form.
     */
    static String served(String text) {
        return "request " + new Echo(text);
    }

    /** Cached within the TTL, uncacheable ones each time, and a handler's exception, never cached. */
    static void checkRules(RequestService rs, String p) throws Exception {
        // A cacheable request with a 60000 ms lifetime, which is the TTL the javadoc above refers
        // to; p keeps the HTTP ("h") and in-process ("i") runs apart.
        RequestEnvelope<Echo> cacheable = new RequestEnvelope<Echo>(new Echo(p + "c"), false, true, p, 60000);
        // Equal answers: the second call is served from the cache, which a_overHttp confirms by
        // finding "hc" logged once.
        assertEquals(rs.request(cacheable), rs.request(cacheable));
        // Plain Echo requests are not cached, so both calls reach the handler and the two answers
        // differ.
        assertNotEquals(rs.request(new Echo(p + "u")), rs.request(new Echo(p + "u")));
        // Runs twice: if the first IllegalArgumentException had been cached, the second call would
        // not reach the handler, and a_overHttp would count one "" line instead of two.
        for (int i = 0; i < 2; i++) {
            try {
                rs.request(new RequestEnvelope<Echo>(new Echo(""), false, true, p, 60000));
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("empty text", e.getMessage());
            }
        }
    }

    @Test
    public void a_overHttp() throws Exception {
        RequestService rs = new ServiceFactory().getRequestService("request-test", url);
        checkRules(rs, "h");
        // Expected counts: the cacheable request once, the uncacheable one twice, the failing one
        // twice.
        assertEquals(1, logged(served("hc")));
        assertEquals(2, logged(served("hu")));
        assertEquals(2, logged(served("")));

        // a batch, answered in order; a large request goes compressed, the answer comes in blocks
        System.setProperty("request.compress", "true");
        List<RequestEnvelope<?>> batch = new ArrayList<RequestEnvelope<?>>();
        // The 5000-character text is the large request; the server logs one "compressed requests"
        // line for the batch.
        for (String text : new String[] {"x".repeat(5000), "a", "b"}) {
            batch.add(new RequestEnvelope<Echo>(new Echo(text)));
        }
        // Vector because the callbacks of noting may run on a thread other than this one.
        List<String> answers = new Vector<String>();
        // true asks for answers in batch order, so the expected list matches the order of the
        // texts.
        rs.request(batch, noting(answers), true);
        awaited(answers, 3);
        System.clearProperty("request.compress");
        assertEquals(List.of("XX", "A ", "B "), answers);
        assertEquals(1, logged("compressed requests"));
    }

    @Test
    public void b_inProcess() throws Exception {
        // The "class:" URL runs ExampleHandler in this JVM with no server, and the same cache and
        // exception rules must hold.
        checkRules(new ServiceFactory().getRequestService("request-test", "class:" + ExampleHandler.class.getName()), "i");
    }

    @Test
    public void c_debuggerCountsHits() throws Exception {
        RequestService rs = new ServiceFactory().getRequestService("request-test", url);
        // Opens HelpDeskDialog, whose "Hits:" label the method hits() reads.
        rs.showDebugger(true);
        RequestEnvelope<Echo> cacheable = new RequestEnvelope<Echo>(new Echo("d"), false, true, "d", 60000);
        rs.request(cacheable);
        // The count is read after the first request and compared after the second, so hits from
        // earlier tests do not matter.
        int hits = Integer.parseInt(hits());
        rs.request(cacheable);
        // The second request of the same cacheable envelope is a cache hit, raising the count by
        // exactly one.
        assertEquals(String.valueOf(hits + 1), hits());
        // Closed again so later tests do not run with the dialog open.
        rs.showDebugger(false);
    }

    /** The debugger's hit count, read on the event dispatch thread that updates it. */
    static String hits() throws Exception {
        // One-element array: the lambda can fill it although a captured local must be effectively
        // final.
        String[] text = new String[1];
        // invokeAndWait blocks until the event dispatch thread has run the read, so the value is
        // visible when text[0] is returned.
        SwingUtilities.invokeAndWait(() -> text[0] = valueOf(HelpDeskDialog.getInstance(), "Hits:"));
        return text[0];
    }

    /** The text of the label after the one that reads name. */
    static String valueOf(Container c, String name) {
        // Depth-first search through nested containers; returns null if no label reads name
        // anywhere below c.
        Component[] all = c.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof JLabel && name.equals(((JLabel) all[i]).getText())) {
                // Requires the value label to follow the name label directly in the same
                // container; anything else there throws ClassCastException.
                return ((JLabel) all[i + 1]).getText();
            }
            String found = all[i] instanceof Container ? valueOf((Container) all[i], name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void d_terminateSendsQuit() throws Exception {
        RequestService rs = new ServiceFactory().getRequestService("request-test", url);
        // Sends "quit" to the server once; after that, this service refuses requests with an
        // IllegalStateException whose message starts with "Quit".
        rs.terminate();
        assertEquals(1, logged("quit"));
        try {
            rs.request(new Echo("late"));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Quit"));
        }
    }

    /** An ordered batch whose middle request fails: its exception, then the answer after it. */
    @Test
    public void c_orderedBatchGoesOnAfterAFailure() throws Exception {
        RequestService rs = new ServiceFactory().getRequestService("request-test", url);
        List<String> answers = new Vector<String>();
        // Ordered batch: the empty middle Echo makes the handler throw, and that exception takes
        // the second place without stopping the third request.
        rs.request(List.of(new RequestEnvelope<Echo>(new Echo("o1")), new RequestEnvelope<Echo>(new Echo("")),
                new RequestEnvelope<Echo>(new Echo("o2"))), noting(answers), true);
        assertEquals(List.of("O1", "IllegalArgumentException", "O2"), awaited(answers, 3));
    }

    /** A handler of the server stand-in that answers every request with null. */
    public static class NullHandler implements ApplicationSpecificServerStandalone {
        public ResponseEnvelope request(Serializable request) {
            // The answer holds null as its content.
            return new ResponseEnvelope(null);
        }
    }

    /** A null answer is an answer: the request is sent once. */
    @Test
    public void c_nullAnswerSentOnce() throws Exception {
        // A second server on its own port writing into the same log, so logged also counts its
        // lines.
        Properties p = new Properties();
        p.setProperty("log", DIR + "/server.log");
        // Chooses the handler class that this server uses for requests.
        p.setProperty("request.handler", NullHandler.class.getName());
        ServerStandIn nulls = new ServerStandIn(p);
        nulls.start();
        RequestService rs = new ServiceFactory().getRequestService("request-test",
                "http://127.0.0.1:" + nulls.getPort() + "/EWA-net/request?userid=u1");
        // The caller receives null as the answer itself.
        assertEquals(null, rs.request(new Echo("n")));
        // Gives any repeated send time to reach the log before the server stops; a count of 1
        // shows the null answer was not sent again.
        Thread.sleep(500);
        nulls.stop();
        assertEquals(1, logged(served("n")));
    }

    /**
     * A server error (dead end, closed) and the user's choice: after Retry the answer is what the
     * caller gets; after Cancel every request of the batch is answered.
     */
    @Test(timeout = 60000)
    public void c_retryOrCancelAfterServerError() throws Exception {
        // Held in an array so the handler lambda can increment it.
        int[] calls = {0};
        server.context("/EWA-net/flaky", exchange -> {
            // The body is read fully before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // The body is a Java-serialized string, which the client deserializes as the answer.
            try (ObjectOutputStream out = new ObjectOutputStream(answer)) {
                out.writeObject("answer");
            }
            // Calls alternate: even-numbered calls (0, 2, 4) get 405 and odd ones get 200. So each
            // request here fails once, and the Retry that follows reaches call 1 or 3 and gets
            // "answer".
            ServerStandIn.send(exchange, calls[0]++ % 2 == 0 ? 405 : 200, "application/octet-stream", answer.toByteArray());
        });
        String flaky = "http://127.0.0.1:" + server.getPort() + "/EWA-net/flaky";
        RequestService rs = new ServiceFactory().getRequestService("request-test", flaky);
        // The presses are set up before the request that raises the error dialogs: Close first,
        // then Retry.
        ConnectivityTest.press("Close");
        ConnectivityTest.press("Retry");
        // The communication layer for this URL, used directly, shows the same Retry behaviour as
        // the service does.
        assertEquals("answer", CommunicationLayer.getInstance(flaky).request(new Echo("r")));
        ConnectivityTest.press("Close");
        ConnectivityTest.press("Retry");
        assertEquals("answer", rs.request(new Echo("r")));
        // Call 4 gets 405 again, and this time Cancel is pressed.
        ConnectivityTest.press("Close");
        ConnectivityTest.press("Cancel");
        List<String> answers = new Vector<String>();
        rs.request(List.of(new RequestEnvelope<Echo>(new Echo("k1")), new RequestEnvelope<Echo>(new Echo("k2"))),
                noting(answers), false);
        assertEquals(List.of("DeadEndException", "UserCanceledException"), awaited(answers, 2));
    }

    /** A batch for a handler class that is missing: every request gets the exception. */
    @Test
    public void c_batchToAMissingHandlerAnswersAll() throws Exception {
        // The handler class cannot be loaded, so each request of the batch gets
        // IllegalArgumentException instead of only the first.
        RequestService rs = new ServiceFactory().getRequestService("request-test", "class:com.example.Missing");
        List<String> answers = new Vector<String>();
        rs.request(List.of(new RequestEnvelope<Echo>(new Echo("m1")), new RequestEnvelope<Echo>(new Echo("m2"))),
                noting(answers), false);
        assertEquals(List.of("IllegalArgumentException", "IllegalArgumentException"), awaited(answers, 2));
    }

    /** A handler that notes the first two letters of each answer and the class of each exception. */
    static ResponseHandler<String> noting(List<String> answers) {
        // The response must have at least two characters, or substring throws.
        return new ResponseHandler<String>() {
            public void onResponse(Serializable request, String response) {
                answers.add(response.substring(0, 2));
            }

            public void onException(Serializable request, Exception exception) {
                answers.add(exception.getClass().getSimpleName());
            }
        };
    }

    /** The answers, once there are n of them or after 5 s. */
    static List<String> awaited(List<String> answers, int n) throws InterruptedException {
        // At most 100 waits of 50 ms, that is 5 s. The list is returned even if short, so the
        // assertion shows what did arrive instead of hanging.
        for (int i = 0; i < 100 && answers.size() < n; i++) {
            Thread.sleep(50);
        }
        return answers;
    }

    @Test
    public void e_wrappersOfOneEnvelopeAreEqual() {
        RequestEnvelope<Echo> envelope = new RequestEnvelope<Echo>(new Echo("w"));
        // The wrapper equals itself and another wrapper of the same envelope, but not one around a
        // fresh envelope with an equal Echo. So equality follows the wrapped envelope, not its
        // content.
        ExtendedRequestEnvelope wrapper = new ExtendedRequestEnvelope("request-test", url, envelope);
        assertEquals(wrapper, wrapper);
        assertEquals(wrapper, new ExtendedRequestEnvelope("request-test", url, envelope));
        assertNotEquals(wrapper, new ExtendedRequestEnvelope("request-test", url, new RequestEnvelope<Echo>(new Echo("w"))));
    }

    /** A response stored again for a cached request replaces the old one, on disk too (here 100 KB: over the 64 KB of memory). */
    @Test
    public void c2_storingAgainReplacesTheEntry() throws Exception {
        Cache cache = new ServiceFactory().getRequestService("request-test", url).getCache();
        // The disk cache files for this application are expected under java.io.tmpdir, in a
        // directory named after it.
        File dir = new File(System.getProperty("java.io.tmpdir"), "request-test");
        cache.store("r", 60000, "x".repeat(100000));
        cache.store("r", 60000, "y".repeat(100000));
        // Exactly one .ewa file after two stores under key "r": the second store replaced the
        // first on disk instead of adding a file.
        assertEquals(1, dir.list((d, name) -> name.endsWith(".ewa")).length);
        assertEquals("y".repeat(100000), cache.get("r"));
    }
}
