/*
 * Tests the named-pipe CommChannel two ways: as separate JVMs running the TestServer and
 * TestClient echo programs, and inside this JVM with a server channel and client channels on
 * background threads. Every channel uses the one name for ID_WISNET, so each test closes or kills
 * its server in a finally block before the next test opens one. Timeouts on the in-JVM tests turn
 * a read that never returns into a failure.
 */
package com.hp.tis.ewo.common.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The channel echo programs, each in a process of its own, talking over the named-pipe channel.
 */
public class ChannelEchoTest {

    private static Process java(String... args) throws Exception {
        // Four leading entries: the java binary, the library path, "-cp" and the classpath.
        String[] command = new String[args.length + 4];
        // Same java, native library path and classpath as this JVM, so the child finds the echo
        // programs and the pipe library.
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error is merged into standard output, so lastLine sees both. The process is not
        // waited for here.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String lastLine(Process p) throws Exception {
        String line, last = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reads until the process closes its output, so the call waits for the process to finish
        // printing. It returns null if it printed nothing.
        while ((line = in.readLine()) != null) {
            last = line;
        }
        return last;
    }

    @Test
    public void listenerServerEchoesEachMessageAndStopsOnRequest() throws Exception {
        // Runs in listener and duplex mode, serving clients until it gets a stop message.
        Process server = java("TestServer", "-echo", "0", "-listener", "-duplex");
        try {
            for (String message : new String[] {"first", "second"}) {
                assertEquals("Test Client received: " + message,
                        lastLine(java("TestClient", "-echo", message, "-duplex")));
            }
            // The "[stop]" message ends the server, and the client itself exits with 0.
            assertEquals(0, java("TestClient", "-echo", "[stop]").waitFor());
            // waitFor returns false if the server is still running after 20 s.
            assertTrue("the server ends on [stop]", server.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // Kills the server even after a failed assertion, so it does not outlive the test.
            server.destroyForcibly();
        }
    }

    @Test(timeout = 20000)
    public void aServerReadsManyMessagesInARow() throws Exception {
        final String name = EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET);
        // Same arguments as channel(true, false): a server, not duplex.
        CommChannel server = new CommChannel(name, true, false, 60000, CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
        Thread client = new Thread(() -> {
            try {
                // Each of the 50 clients opens its own connection, writes one message and closes.
                // The server must read them in order, one whole message per readString.
                for (int i = 0; i < 50; i++) {
                    CommChannel channel = new CommChannel(name, false, false, 60000,
                            CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
                    channel.write("message " + i);
                    channel.close();
                }
            } catch (Exception e) {
                // A client failure is only printed; it shows up as a wrong message in the server's
                // reads or as the timeout.
                e.printStackTrace();
            }
        });
        client.setDaemon(true);
        client.start();
        try {
            for (int i = 0; i < 50; i++) {
                assertEquals("message " + i, server.readString());
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void aClientFindsNoServerOnceTheServerProcessIsKilled() throws Exception {
        // Request mode. One ping proves the server works; then the process is killed and reaped.
        Process server = java("TestServer", "-echo", "0", "-request");
        assertEquals(0, java("TestClient", "-echo", "ping").waitFor());
        server.destroyForcibly().waitFor();
        try {
            // With the server dead, opening a client must fail with CommChannelExistsException.
            new CommChannel(EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET), false, false, 1000,
                    CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
            fail("a channel to a dead server");
        } catch (CommChannelExistsException expected) {
        }
    }

    /** A server or client channel on channel 1, duplex or not. */
    private static CommChannel channel(boolean server, boolean duplex) throws Exception {
        String name = EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET);
        return new CommChannel(name, server, duplex, 60000, CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
    }

    /** A client channel of the given mode that writes the message; the output is ended by write. */
    private static CommChannel send(String message, boolean duplex) throws Exception {
        CommChannel client = channel(false, duplex);
        client.write(message);
        return client;
    }

    /** Runs the code in a daemon thread of its own. */
    private static Thread background(Callable<?> code) {
        // An exception is printed, not rethrown: the test sees a failure only through its own
        // assertions or its timeout.
        Thread thread = new Thread(() -> {
            try {
                code.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so a thread left blocked on a pipe does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test(timeout = 20000)
    public void aDuplexServerReadsTheMessageAndGetsTheAnswerOutOnFlush() throws Exception {
        final CommChannel server = channel(true, true);
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final CountDownLatch answered = new CountDownLatch(1);
        try {
            Thread serving = background(() -> {
                InputStream in = server.getInputStream();
                // read returns -1 only once the client closes its output, so message collects
                // everything written before the close.
                for (int c; (c = in.read()) != -1;) {
                    message.write(c);
                }
                server.getOutputStream().write("ok".getBytes());
                server.getOutputStream().flush();
                // Holds the server's output open until the client has read "ok", which proves the
                // answer got out by flush and not by close.
                answered.await();
                server.getOutputStream().close();
                return null;
            });
            CommChannel client = channel(false, true);
            OutputStream out = client.getOutputStream();
            out.write("ab".getBytes());
            // Two flushes in a row, then more bytes: "abcd" arriving as one message shows that
            // flushes do not end the message.
            out.flush();
            out.flush();
            out.write("cd".getBytes());
            out.close();
            InputStream answer = client.getInputStream();
            assertEquals('o', answer.read());
            assertEquals('k', answer.read());
            answered.countDown();
            // -1 only after the server closes its output once the latch is released.
            assertEquals(-1, answer.read());
            client.close();
            serving.join();
            assertEquals("abcd", message.toString("UTF-8"));
        } finally {
            server.close();
        }
    }

    @Test(timeout = 20000)
    public void readStringEndsWhenTheServerCloses() throws Exception {
        final CommChannel server = channel(true, false);
        final String[] got = {"none"};
        // got starts as "none", so null afterwards proves that readString returned and returned
        // null.
        Thread reader = background(() -> got[0] = server.readString());
        Thread.sleep(500);
        // Closing the server while readString waits makes it return null instead of throwing.
        server.close();
        reader.join();
        assertNull(got[0]);
    }

    @Test(timeout = 20000)
    public void readStringWaitsForTheWholeMessage() throws Exception {
        final CommChannel server = channel(true, false);
        char[] half = new char[600];
        Arrays.fill(half, '\u00e4');
        half[0] = 'x';
        final String part = new String(half);
        try {
            // a caller that is interrupted leaves the pipe reader running for the next call
            Thread interrupted = background(() -> server.readString());
            Thread.sleep(200);
            interrupted.interrupt();
            interrupted.join();
            background(() -> {
                CommChannel client = channel(false, false);
                OutputStream out = client.getOutputStream();
                out.write(part.getBytes("UTF-8"));
                // A one-second pause between the halves: readString must wait for the close and
                // not return the first half alone.
                Thread.sleep(1000);
                out.write(part.getBytes("UTF-8"));
                out.close();
                return null;
            });
            Thread.sleep(500);
            assertEquals(part + part, server.readString());
        } finally {
            server.close();
        }
    }

    @Test(timeout = 20000)
    public void aServerOutlivesAClientThatLeavesBeforeTheAnswer() throws Exception {
        CommChannel server = channel(true, true);
        final CountDownLatch left = new CountDownLatch(1);
        try {
            background(() -> {
                // A duplex client that asks and closes without waiting for the answer.
                send("question", true).close();
                left.countDown();
                return send("next", false);
            });
            assertEquals("question", server.readString());
            left.await();
            try {
                // The client has left, so this write may fail; the server must go on anyway.
                server.write("answer");
            } catch (IOException nobodyListens) {
            }
            // The next client, not duplex, is still served by the same server channel.
            assertEquals("next", server.readString());
            server.getOutputStream().write("late".getBytes());
        } finally {
            try {
                server.close();
            } catch (IOException nobodyListens) {
            }
        }
        try {
            // After close, the name is free and no server answers, so opening a client fails.
            new CommChannel(EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET), false, false, 1000,
                    CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
            fail("a channel to a closed server");
        } catch (CommChannelExistsException expected) {
        }
    }

    @Test(timeout = 30000)
    public void aListenerAddedAgainIsTheOnlyOneServed() throws Exception {
        CommChannel server = channel(true, false);
        try {
            final List<String> got = Collections.synchronizedList(new ArrayList<String>());
            // This listener is removed before any message is sent; its "first " prefix would show
            // if it were still served.
            CommChannelListener first = (message, channel) -> got.add("first " + message);
            server.addChannelListener(first);
            Thread.sleep(200);
            server.removeChannelListener(first);
            server.addChannelListener((message, channel) -> got.add(message));
            Thread.sleep(200); // the new listener thread is waiting, as the first one was
            for (String message : new String[] {"one", "two", "three"}) {
                send(message, false).close();
                // Waits up to 5 s per message, so messages go out one at a time and in order.
                for (int i = 0; i < 100 && !got.contains(message); i++) {
                    Thread.sleep(50);
                }
            }
            // Gives a duplicate delivery time to show up before the exact comparison.
            Thread.sleep(500);
            assertEquals(Arrays.asList("one", "two", "three"), got);
        } finally {
            server.close();
        }
    }

    @Test(timeout = 20000)
    public void readStringFailsWhenTheConnectionIsOver() throws Exception {
        final CommChannel server = channel(true, true);
        try {
            background(() -> {
                // Answers exactly one question, then the background task ends.
                server.write("answer to " + server.readString());
                return null;
            });
            CommChannel client = send("question", true);
            assertEquals("answer to question", client.readString());
            try {
                // Only one answer was written, so a second read on this connection must throw
                // IOException.
                client.readString();
                fail("a second answer on a connection that is over");
            } catch (IOException expected) {
            }
        } finally {
            server.close();
        }
    }
}
