package com.hp.tis.ewo.ewanapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.tis.ewo.standin.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
        Files.write(users.toPath(), "mechanic p@ss&w=1 ok\n".getBytes());
        Properties settings = new Properties();
        settings.setProperty("users", users.getPath());
        settings.setProperty("log", log.getPath());
        settings.setProperty("core_cfg.AccessGateway.SiteMinder.siteMinderEnabled", "true");
        settings.setProperty("core_cfg.AccessGateway.SiteMinder.authURLPattern", ".*/siteminder/login.*");
        settings.setProperty("core_cfg.AccessGateway.SiteMinder.form", "login");
        ServerStandIn server = new ServerStandIn(settings);
        server.start();
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath()); // for the JNLP file the check fetches
        try {
            Files.write(ini.toPath(), ("[General]\nWebStart=javaws\n[HTTP-Config]\nServer=localhost\nPort="
                    + server.getPort() + "\n").getBytes());
            BasicRuntimeConfiguration config = new BasicRuntimeConfiguration(ini.getPath());
            ExternalCallInterface calls = new ExternalCallInterface(false); // the check in this process
            assertTrue(calls.isStartable(ICallInterface.APP_ID_WIS_NET, config, new BasicAuthentication("mechanic", "p@ss&w=1")));
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains("POST /siteminder/login\nsigned in mechanic, Set-Cookie: SMSESSION="));
            assertEquals(1004, calls.startApplication(ICallInterface.APP_ID_WIS_NET, config,
                    new BasicAuthentication("mechanic", "wrong"), "-D 4711"));
        } finally {
            server.stop();
        }
    }
}
