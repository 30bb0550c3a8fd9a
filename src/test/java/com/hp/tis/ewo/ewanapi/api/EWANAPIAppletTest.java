/*
 * Runs EWANAPIApplet in a separate JVM through AppletHost, against a ServerStandIn and install
 * built by the LauncherStartTest helpers. The main test runs in sequence: a full logon with valid
 * XML unpacks the native library and starts the WISNET application with its command line. Then a
 * missing Username is reported as no_userid, and malformed XML as xml_invalid, each through
 * ReturnCodeURL. Two more tests check the XML parser and the applet class loader without a server.
 */
package com.hp.tis.ewo.ewanapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.tis.ewo.ewanapi.applet.AppletURLClassLoader;
import com.hp.tis.ewo.ewanapi.applet.EWANAPIApplet;
import com.hp.tis.ewo.ewanapi.applet.EWAXMLParser;
import com.hp.tis.ewo.standin.AppletHost;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet in a page (job 8): with the native library from its archive_native jar it starts the
 * application through the in-process check, or reports the refused parameters to ReturnCodeURL.
 */
public class EWANAPIAppletTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appletStartsTheApplicationOrReportsTheError() throws Exception {
        File home = tmp.newFolder("home"), log = new File(home, "server.log");
        ServerStandIn server = LauncherStartTest.server(home, "mechanic secret ok\n",
                LauncherStartTest.install(tmp.newFolder("install")));
        try {
            LauncherStartTest.settings(home, server.getPort());
            String xml = "<ewanapi><applicationID>WISNET</applicationID><commandLine>-D 4711</commandLine></ewanapi>";
            // The server gets {0} replaced by the error code, as the later awaits for
            // "/rc?code=..." show.
            String rc = "ReturnCodeURL=http://127.0.0.1:" + server.getPort() + "/rc?code={0}";
            applet(home, "Username=Mechanic", "Password=secret", "Xml=" + URLEncoder.encode(xml, "UTF-8"), rc);
            // The native library lands in home, because both user.home and java.io.tmpdir point
            // there in the applet's JVM.
            assertTrue(new File(home, "hpwin32_" + EnvironmentInfo.getVersion() + ".dll").exists());
            File app = new File(home, "javaws.log");
            // Waits until the application's log shows the request XML for WISNET with the command
            // line "-D 4711".
            LauncherTest.await(app, LauncherRequestXmlTest.requestXml(ICallInterface.APP_ID_WIS_NET, "-D 4711"));
            // The application is stopped, and the test waits for "terminating" before the next
            // applet run.
            assertTrue(new ExternalCallInterface().stop(ICallInterface.APP_ID_WIS_NET, false));
            LauncherTest.await(app, "terminating");
            // No Username parameter: the applet reports no_userid instead of starting anything.
            applet(home, "Password=secret", "Xml=" + URLEncoder.encode(xml, "UTF-8"), rc);
            LauncherTest.await(log, "GET /rc?code=ewanapi.applet.error.no_userid");
            applet(home, "Username=mechanic", "Password=secret", "Xml=%3Cewanapi%3E", rc);
            String requests = LauncherTest.await(log, "GET /rc?code=ewanapi.applet.error.xml_invalid");
            // split yields one more piece than there are "batchLogon" occurrences, so 2 pieces
            // means one logon in the whole log: only the first run logged on. The log text is the
            // failure message.
            assertEquals(requests, 1, requests.split("batchLogon").length - 1);
        } finally {
            server.stop();
        }
    }

    /** Runs the applet in the browser stand-in with the page's parameters, the code base target/. */
    private static void applet(File home, String... params) throws Exception {
        String[] args = new String[7 + params.length];
        // Seven fixed arguments: two JVM options, the host class, the applet class, the code base,
        // and two applet parameters; the page's params follow them.
        String[] fixed = { "-Duser.home=" + home, "-Djava.io.tmpdir=" + home, AppletHost.class.getName(),
                EWANAPIApplet.class.getName(), new File("target").toURI().toString(),
                "archive_native=" + EnvironmentInfo.EWANAPI_NATIVE_JAR_NAME, "IsInteractive=false" };
        System.arraycopy(fixed, 0, args, 0, fixed.length);
        System.arraycopy(params, 0, args, fixed.length, params.length);
        Process applet = LauncherTest.java(new File(home, "applet.log"), args);
        // false if the applet's JVM is still running after 60 s.
        assertTrue(applet.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    public void xmlKeepsTheWholeCommandLine() throws Exception {
        String xml = "<ewanapi><applicationID>WISNET</applicationID><commandLine> -D 4711 &amp; -V x </commandLine></ewanapi>";
        // The &amp; entity is decoded and the surrounding spaces trimmed, while the inner spacing
        // is kept.
        assertEquals("-D 4711 & -V x", EWAXMLParser.parseToData(xml).getCommandLine());
    }

    @Test
    public void appletLoaderGrantsRemoteCodeNotAllPermissions() throws Exception {
        // Port 1 is never contacted: only the permissions for this code source are asked for.
        URL jar = new URL("http://127.0.0.1:1/ewanapi.jar");
        // The anonymous subclass exposes the protected getPermissions for the check.
        var loader = new AppletURLClassLoader(new URL[] { jar }) {
            PermissionCollection of(CodeSource source) { return getPermissions(source); }
        };
        // A code source from a remote URL with no certificates must not be granted AllPermission.
        assertFalse(loader.of(new CodeSource(jar, (Certificate[]) null)).implies(new AllPermission()));
    }
}
