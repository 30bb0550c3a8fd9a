/*
 * Starts ServerStandIn servers, each with a users file of "name password status" lines, and drives
 * the launcher's start path against them. The tests cover a full launch through the stubs/javaws
 * script in a separate JVM, in-process start checks whose refusals become exit codes, and the
 * choice between the primary and the fallback server. They also cover the JNLP that
 * AuthenticationChecker saves and the start URL built for internal authentication. install and
 * settings write the jar and EWANAPI.ini that a launch reads, and the instance helper collects its
 * servers so stopServers can stop them after each test.
 */
package com.hp.tis.ewo.ewanapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.tis.ewo.clienttools.ewanapi.InternalAuthentication;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher starts an online application: the server's check, Web Start, refusals and the
 * fallback server (job 4).
 */
public class LauncherStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * servers, which stopServers stops afterwards.
     */
    private final List<ServerStandIn> servers = new ArrayList<ServerStandIn>();

    /** A server stand-in in this JVM with the given users file, its JNLPs naming the given codebase. */
    private int server(String users, File codebase) throws Exception {
        // The server is added before its port is returned, so stopServers reaches it even if the
        // test fails later.
        ServerStandIn server = server(tmp.getRoot(), users, codebase);
        servers.add(server);
        return server.getPort();
    }

    /** A started server stand-in with the given users, logging to server.log in the folder. */
    static ServerStandIn server(File folder, String users, File codebase) throws Exception {
        // Each call writes its own users file, so servers started in one folder never share users,
        // although they do share server.log.
        File file = File.createTempFile("users", ".txt", folder);
        Files.write(file.toPath(), users.getBytes());
        Properties settings = new Properties();
        settings.setProperty("users", file.getPath());
        settings.setProperty("log", new File(folder, "server.log").getPath());
        // startCheckSavesTheServersJnlpAsSent looks for exactly this URI string in the JNLP the
        // check saves.
        settings.setProperty("codebase", codebase.toURI().toString());
        ServerStandIn server = new ServerStandIn(settings);
        server.start();
        return server;
    }

    @After
    public void stopServers() {
        for (ServerStandIn server : servers) {
            server.stop();
        }
    }

    /** The folder with an ewanapi.jar that names this build's classes, as the JNLPs' codebase. */
    static File install(File folder) throws Exception {
        Manifest manifest = new Manifest();
        StringBuilder classPath = new StringBuilder();
        // The jar holds no classes. Its manifest Class-Path lists every entry of this JVM's class
        // path as a file URI, separated by spaces as the manifest format requires, so code loaded
        // from the jar sees this build's classes.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(new File(entry).toURI()).append(' ');
        }
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        // Closing the stream at once leaves a jar that holds only the manifest.
        new JarOutputStream(new FileOutputStream(new File(folder, "ewanapi.jar")), manifest).close();
        return folder;
    }

    /** EWANAPI.ini in the home folder: the server stand-in at the port, Web Start the stand-in. */
    static void settings(File home, int port) throws Exception {
        // The WebStart path points at the stubs/javaws script. A launch therefore runs that
        // script, whose output goes to the javaws.log named by the JAVAWS_LOG variable that
        // LauncherTest.java sets.
        Files.write(new File(home, "EWANAPI.ini").toPath(), ("[HTTP-Config]\nServer=localhost\nPort=" + port
                + "\n[General]\nWebStart=" + new File("stubs/javaws").getAbsolutePath() + "\nTimeout=30\n").getBytes());
    }

    @Test
    public void launcherStartsTheApplicationThroughWebStart() throws Exception {
        File install = tmp.newFolder("install"), home = tmp.newFolder("home");
        // The users line lets mechanic sign in with password secret and status ok, and the port
        // that server returns is the one written into EWANAPI.ini.
        settings(home, server("mechanic secret ok\n", install(install)));
        String command = "-application WIS-net -userid mechanic -userpwd secret -D 4711";
        // The property is passed as a JVM option of the launcher process and names ewanapi.exe in
        // the folder that also holds the generated jar.
        assertEquals(0, LauncherTest.launch(home, command, "-Dborland.executable.path=" + new File(install, "ewanapi.exe")));
        File log = new File(home, "javaws.log");
        // javaws.log must come to hold the same request XML that requestXml builds for this
        // command, which shows the full command went through Web Start.
        LauncherTest.await(log, LauncherRequestXmlTest.requestXml(ICallInterface.APP_ID_WIS_NET, command));
        // stop is called from this JVM, and the later "terminating" line in javaws.log shows the
        // started process received it.
        assertTrue(new ExternalCallInterface().stop(ICallInterface.APP_ID_WIS_NET, false));
        LauncherTest.await(log, "terminating");
    }

    private BasicRuntimeConfiguration config(String settings) throws Exception {
        File ini = tmp.newFile();
        // Every start in the tests using this config is refused or only checked, so the bare
        // WebStart value is never run.
        Files.write(ini.toPath(), ("[General]\nWebStart=javaws\n[HTTP-Config]\nServer=localhost\n" + settings).getBytes());
        return new BasicRuntimeConfiguration(ini.getPath());
    }

    @Test
    public void refusedChecksGiveTheirExitCodes() throws Exception {
        // Each users line gives a name, the password secret and the status the server answers
        // with. The temp root serves as codebase because nothing is loaded from it.
        BasicRuntimeConfiguration config = config("Port=" + server("ok secret ok\nlocked secret locked\n"
                + "disabled secret disabled\ndue secret pwchange\ninuse secret inuse\n", tmp.getRoot()) + "\n");
        ExternalCallInterface calls = new ExternalCallInterface(false); // checks in this process
        // Each row holds a user, a password and the expected exit code. A wrong password and an
        // unknown user both expect 1004.
        String[][] cases = { { "ok", "wrong", "1004" }, { "nobody", "secret", "1004" }, { "locked", "secret", "1007" },
                { "disabled", "secret", "1009" }, { "due", "secret", "1008" }, { "inuse", "secret", "1006" } };
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), calls.startApplication(ICallInterface.APP_ID_WIS_NET,
                    config, new BasicAuthentication(c[0], c[1]), "-D 4711"));
        }
    }

    @Test
    public void fallbackServerIsAskedOnListedCodesOnly() throws Exception {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // The property is JVM-wide, so it is swapped for this test and restored in finally.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath()); // for the JNLP files the checks fetch
        int down;
        // Binding to port 0 takes a free port. Closing the socket leaves nothing listening there,
        // which gives a primary address that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            down = socket.getLocalPort();
        }
        // first knows mechanic only with password old, so the same credentials fail there and pass
        // at fallback.
        int first = server("mechanic old ok\n", tmp.getRoot()), fallback = server("mechanic secret ok\n", tmp.getRoot());
        ExternalCallInterface calls = new ExternalCallInterface(false);
        IAuthentication auth = new BasicAuthentication("mechanic", "secret");
        String toFallback = "FallbackServer=localhost\nFallbackPort=" + fallback + "\n";
        try {
            // With the primary server unreachable, the check goes on to the fallback server and
            // succeeds.
            assertTrue(calls.isStartable(ICallInterface.APP_ID_WIS_NET, config("Port=" + down + "\n" + toFallback), auth));
            // With the primary server reachable but refusing, and no FallbackErrorCodes, the
            // refusal stands.
            assertFalse(calls.isStartable(ICallInterface.APP_ID_WIS_NET, config("Port=" + first + "\n" + toFallback), auth));
            // Listing codes in FallbackErrorCodes lets a refusal from the primary server send the
            // check on to the fallback, which accepts.
            assertTrue(calls.isStartable(ICallInterface.APP_ID_WIS_NET,
                    config("Port=" + first + "\n" + toFallback + "FallbackErrorCodes=500,403\n"), auth));
            // With the primary server down and no fallback configured, the application is not
            // startable.
            assertFalse(calls.isStartable(ICallInterface.APP_ID_WIS_NET, config("Port=" + down + "\n"), auth));
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
        }
    }

    @Test
    public void startCheckSavesTheServersJnlpAsSent() throws Exception {
        File codebase = tmp.newFolder("Werkst\u00e4tte"); // the JNLP names it, in UTF-8
        String url = "http://localhost:" + server("mechanic secret ok\n", codebase)
                + "/EWA-net/Login/batchLogon.do?appid=50&userid=mechanic&password=secret";
        AuthenticationChecker checker = new AuthenticationChecker();
        // A 200 answer means the check passed, and the checker then holds the name of the JNLP
        // file it wrote.
        assertEquals(200, checker.check(new AuthenticationCheckData(url, null, url, "en")));
        File jnlp = new File(checker.getStartJNLPFileName());
        String text = new String(Files.readAllBytes(jnlp.toPath()), "UTF-8");
        jnlp.delete();
        // Reading the file as UTF-8 and finding the non-ASCII folder name intact shows that the
        // file keeps the server's bytes unchanged.
        assertTrue(text, text.contains(codebase.toURI().toString()));
    }

    @Test
    public void internalAuthenticationKeepsTheBackgroundStartUrl() throws Exception {
        AuthenticationCheckData data = new AuthenticationCheckData(config("Port=9000\n"), new InternalAuthentication(
                new URL("http://localhost:9000/EWA-net/batchLogon.do?license=start")), false, true, ICallInterface.APP_ID_WIS_NET, "WIS-Net1", "en");
        // The start URL must carry start=true on the JNLP path, following the background start URL
        // given to InternalAuthentication.
        assertTrue(data.getApplicationStartUrl(), data.getApplicationStartUrl().contains("/ewa-net.jnlp?start=true&"));
    }
}
