/*
 * Stand-in for a browser with the Java plug-in: it does the host's part for one applet and no more.
 * Its AppletStub answers getParameter from the page's parameters (name=value arguments, names
 * without regard to case) and getCodeBase; then it runs init() and start() and ends.
 *
 * Usage: AppletHost <applet class> <code base URL> name=value ...
 */
package com.hp.tis.ewo.standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub {
    private final Map<String, String> params = new HashMap<String, String>();
    private final URL codeBase;

    public AppletHost(URL aCodeBase) {
        codeBase = aCodeBase;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public boolean isActive() {
        return true;
    }

    public AppletContext getAppletContext() {
        // Null in this stub, unlike a browser, which hands the applet its AppletContext.
        return null;
    }

    public void appletResize(int width, int height) {
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(new URL(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            host.params.put(pair[0].toLowerCase(), pair.length > 1 ? pair[1] : "");
        }
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(host);
        applet.init();
        applet.start();
        System.exit(0);
    }
}
