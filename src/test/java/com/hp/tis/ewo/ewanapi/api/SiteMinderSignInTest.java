/*
 * Checks signing in through the SiteMinder login form against a ServerStandIn configured to
 * require it, and checks the form handling on its own. The first test runs isStartable and
 * startApplication in this process, then reads server.log for the form post and the SMSESSION
 * cookie. The second parses a fixed form and checks the encoded fields and the action URL resolved
 * against the page URL. It then feeds a made-up header map to SimpleCookieManager.
 */
package com.hp.tis.ewo.ewanapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.tis.ewo.siteminder.forms.PageDownloader;
import com.hp.tis.ewo.siteminder.forms.PageForm;
import com.hp.tis.ewo.siteminder.forms.SimpleCookieManager;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The launcher's start check signs in through the SiteMinder login form (job 6); a wrong password
 * ends in 1004.
 */
public class SiteMinderSignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startCheckSignsInThroughTheLoginForm() throws Exception {
        File users = tmp.newFile(), ini = tmp.newFile(), log = new File(tmp.getRoot(), "server.log");
        // The password contains @, & and =. Form encoding must escape these, or & and = would
        // split the value into extra fields.
        Files.write(users.toPath(), "mechanic p@ss&w=1 ok\n".getBytes());
        Properties settings = new Properties();
        settings.setProperty("users", users.getPath());
        settings.setProperty("log", log.getPath());
        settings.setProperty("core_cfg.AccessGateway.SiteMinder.siteMinderEnabled", "true");
        // This pattern matches the /siteminder/login path that the log assertion below expects to
        // have been posted.
        settings.setProperty("core_cfg.AccessGateway.SiteMinder.authURLPattern", ".*/siteminder/login.*");
        settings.setProperty("core_cfg.AccessGateway.SiteMinder.form", "login");
        ServerStandIn server = new ServerStandIn(settings);
        server.start();
        // The JNLP file the check downloads lands in this test's folder.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath()); // for the JNLP file the check fetches
        try {
            Files.write(ini.toPath(), ("[General]\nWebStart=javaws\n[HTTP-Config]\nServer=localhost\nPort="
                    + server.getPort() + "\n").getBytes());
            BasicRuntimeConfiguration config = new BasicRuntimeConfiguration(ini.getPath());
            ExternalCallInterface calls = new ExternalCallInterface(false); // the check in this process
            assertTrue(calls.isStartable(ICallInterface.APP_ID_WIS_NET, config, new BasicAuthentication("mechanic", "p@ss&w=1")));
            String text = new String(Files.readAllBytes(log.toPath()));
            // The log must show the post to the login path, followed by a sign-in that set the
            // SMSESSION cookie.
            assertTrue(text, text.contains("POST /siteminder/login\nsigned in mechanic, Set-Cookie: SMSESSION="));
            assertEquals(1004, calls.startApplication(ICallInterface.APP_ID_WIS_NET, config,
                    new BasicAuthentication("mechanic", "wrong"), "-D 4711"));
        } finally {
            server.stop();
        }
    }

    /** A login form with a list, radio buttons and a check box, its action relative to a folder URL. */
    @Test
    public void loginFormSendsWhatABrowserSends() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<html><body><form method=\"post\" action=\"../login\"><select name=\"lang\"><option>de</option>"
                + "<option selected=\"selected\">en</option></select><input type=\"radio\" name=\"realm\" value=\"a\"/>"
                + "<input type=\"radio\" name=\"realm\" value=\"b\" checked=\"checked\"/>"
                + "<input type=\"checkbox\" name=\"keep\" checked=\"checked\"/></form></body></html>")));
        Properties settings = new Properties();
        settings.setProperty("log", new File(tmp.getRoot(), "server.log").getPath());
        ServerStandIn server = new ServerStandIn(settings);
        server.start();
        try {
            // The action ../login resolves against the folder URL /siteminder/x/ to
            // /siteminder/login, as the assertion after submit shows.
            PageForm form = PageForm.parseForm(new URL("http://127.0.0.1:" + server.getPort() + "/siteminder/x/"), doc, null);
            // Browser rules apply: the selected option is sent (en, not the first option), only
            // the checked radio is sent (b), and a checked box without a value sends on.
            assertEquals("lang=en&realm=b&keep=on", form.getFormData().toString());
            PageDownloader pd = new PageDownloader(new SimpleCookieManager());
            // The connection's URL after submit shows where the post actually went.
            form.submit(pd, false);
            assertEquals("/siteminder/login", pd.getConn().getURL().getPath());
        } finally {
            server.stop();
        }
        SimpleCookieManager cookies = new SimpleCookieManager();
        // An HttpURLConnection subclass that never connects supplies only the header map, so
        // fetchCookies runs without any network.
        cookies.fetchCookies(new HttpURLConnection(new URL("http://127.0.0.1/")) {
            public Map<String, List<String>> getHeaderFields() {
                // The first value has no name=value pair, and it must not stop SMSESSION=s1 from
                // being read from the second.
                return Map.of("Set-Cookie", List.of("SMONLINE; Path=/", "SMSESSION=s1; Path=/"));
            }
            public void connect() {}
            public void disconnect() {}
            public boolean usingProxy() { return false; }
        });
        assertEquals("s1", cookies.getCookies().get("SMSESSION"));
    }
}
