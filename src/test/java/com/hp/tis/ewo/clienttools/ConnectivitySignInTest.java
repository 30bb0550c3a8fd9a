package com.hp.tis.ewo.clienttools;

import static com.hp.tis.ewo.clienttools.ConnectivityTest.*;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A connection to a page behind the SiteMinder sign-in (in a JVM of its own, as the sign-in
 * settings are read once per JVM): the login dialog signs in, the session cookie is kept.
 */
public class ConnectivitySignInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Only these sign-in settings are given; the class runs in a JVM of its own because they
        // are read once.
        start(
                "download", DIR + "/none",
                "core_cfg.AccessGateway.SiteMinder.siteMinderEnabled", "true",
                "core_cfg.AccessGateway.SiteMinder.authURLPattern", ".*/siteminder/login.*",
                "core_cfg.AccessGateway.SiteMinder.formUser", "USER",
                "core_cfg.AccessGateway.SiteMinder.formPassword", "PASSWORD");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test(timeout = 60000)
    public void loginDialogSignsInAndTheCookieIsKept() throws Exception {
        // press must come before read, since the sign-in dialog blocks the read; its thread then
        // waits for the dialog.
        press("Login", "u1", "pw");
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("page"));
        assertEquals("page /EWA-net/app/page for u1 @/EWA-net/app/page", read("page"));
        assertEquals("[Sign-in]", dialogs.toString());
        // There are three page requests but only one sign-in request, because the second read
        // reuses the kept session cookie.
        assertEquals(3, requests("/EWA-net/app/page"));
        assertEquals(1, requests("/siteminder/login"));
    }
}
