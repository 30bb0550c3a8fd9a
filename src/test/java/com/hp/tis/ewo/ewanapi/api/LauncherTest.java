/*
 * Runs the launcher and ClientApplicationStandIn as separate JVMs of this build, then reads their
 * log files. The checks are that a command reaches a running application, that
 * ExternalCallInterface finds, raises and stops it, and that an empty word makes the launcher
 * print its usage and fail. java builds the child's command line and sets JAVAWS_LOG, launch runs
 * Launcher with user.home pointing at a folder that holds EWANAPI.ini, and await polls a file for
 * expected text. LauncherStartTest reuses all three helpers.
 */
package com.hp.tis.ewo.ewanapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.tis.ewo.launcher.Launcher;
import com.hp.tis.ewo.standin.ClientApplicationStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher hands a command to a running application (job 3), and the call interface finds,
 * raises and stops it (job 7).
 */
public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs a program of this build in a JVM of its own, its output going to the given file, and the
     * output of what it starts through stubs/javaws to javaws.log beside it.
     */
    static Process java(File out, String... args) throws Exception {
        // The child gets the same java binary, library path and class path as this JVM, so it
        // loads this build's classes and native libraries.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // Output and errors go into the one file that await later reads.
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
        // The child's environment passes JAVAWS_LOG to whatever it starts, and this places
        // javaws.log beside the output file.
        builder.environment().put("JAVAWS_LOG", new File(out.getParentFile(), "javaws.log").getPath());
        return builder.start();
    }

    /** The launcher's exit code for a command line, with the settings file in the given home folder. */
    static int launch(File home, String commandLine, String... jvmOptions) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(jvmOptions));
        // JVM options must come before the main class and the program arguments after it. The
        // user.home setting makes the launcher use the EWANAPI.ini in home.
        args.addAll(Arrays.asList("-Duser.home=" + home, Launcher.class.getName()));
        args.addAll(Arrays.asList(ExternalCallInterface.line2args(commandLine)));
        Process launcher = java(new File(home, "launcher.log"), args.toArray(new String[0]));
        // A launcher still running after 60 seconds fails the test here, before exitValue could
        // throw IllegalThreadStateException.
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        return launcher.exitValue();
    }

    /** Waits until the file holds the text and returns the file's content. */
    static String await(File file, String text) throws Exception {
        String content = "";
        // Up to 300 polls 100 ms apart, about 30 seconds in all, before the test fails showing the
        // content last read.
        for (int i = 0; i < 300; i++) {
            // A file that does not exist yet counts as empty.
            content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
            if (content.contains(text)) {
                return content;
            }
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in " + file + ":\n" + content);
        // This line is never reached because fail throws, but the method still needs a return.
        return null;
    }

    @Test
    public void launcherPostsTheRequestToTheRunningApplication() throws Exception {
        File home = tmp.newFolder(), out = new File(home, "app.log"), err = new File(home, "err.txt");
        Files.write(new File(home, "EWANAPI.ini").toPath(), "[HTTP-Config]\nServer=localhost\n".getBytes());
        Process app = java(out, ClientApplicationStandIn.class.getName(), "1");
        try {
            // The request is only sent once the application reports it is listening.
            await(out, "listening");
            // relative: a word that starts with '/' is an option to the launcher
            String command = "-application WIS-net -D 4711 -err " + new File("").getAbsoluteFile().toPath().relativize(err.toPath());
            assertEquals(0, launch(home, command));
            // The -err file receives the result text the launcher reports, which is ERROR:0 on
            // success.
            assertEquals("ERROR:0", new String(Files.readAllBytes(err.toPath())));
            await(out, LauncherRequestXmlTest.requestXml(ICallInterface.APP_ID_WIS_NET, command));
            // -terminate must make the application exit within 20 seconds.
            assertEquals(0, launch(home, "-terminate"));
            assertTrue(app.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // destroy in finally kills the child when an assertion failed before it exited.
            app.destroy();
        }
    }

    @Test
    public void callInterfaceAnswersWithAndWithoutTheApplication() throws Exception {
        String userHome = System.getProperty("user.home");
        File home = tmp.newFolder(), out = new File(home, "app.log");
        ExternalCallInterface calls = new ExternalCallInterface();
        try {
            // isConfigured looks for EWANAPI.ini under user.home, so the property is changed for
            // just these two checks and restored in finally.
            System.setProperty("user.home", home.getPath());
            assertFalse(calls.isConfigured());
            // A file holding only a section header already counts as configured.
            Files.write(new File(home, "EWANAPI.ini").toPath(), "[General]\n".getBytes());
            assertTrue(calls.isConfigured());
        } finally {
            System.setProperty("user.home", userHome);
        }
        int epc = ICallInterface.APP_ID_EPC_NET;
        // With no application running, isRunning is false, stop returns true, and bringToFront
        // must return without throwing.
        assertFalse(calls.isRunning(epc));
        assertTrue(calls.stop(epc, false)); // nobody listening counts as stopped
        calls.bringToFront(epc);
        Process app = java(out, ClientApplicationStandIn.class.getName(), "" + epc);
        try {
            await(out, "listening");
            assertTrue(calls.isRunning(epc));
            calls.bringToFront(epc);
            await(out, "bringing the application to the front");
            // Passing true asks for a forced stop, which appears in the terminate element as
            // forced="true".
            assertTrue(calls.stop(epc, true));
            assertTrue(app.waitFor(20, TimeUnit.SECONDS));
            assertTrue(await(out, "terminating").contains("<terminate forced=\"true\" />"));
        } finally {
            app.destroy();
        }
    }

    @Test
    public void emptyWordIsACommandLineNotUnderstood() throws Exception {
        File home = tmp.newFolder();
        Files.write(new File(home, "EWANAPI.ini").toPath(), "[HTTP-Config]\nServer=localhost\n".getBytes());
        assertEquals(254, launch(home, "-application WIS-net \"\" -D 4711")); // -2, after the usage
        assertTrue(new String(Files.readAllBytes(new File(home, "launcher.log").toPath())).contains("usage:"));
    }
}
