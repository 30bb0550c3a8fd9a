/*
 * Launches a URL, or a directory and file path, in an external program by building a Windows
 * command line and running it with Runtime.exec. One shared instance holds the browser choice and
 * an optional launch URL with a user id. Both are set through setBrowser and setLaunchURL and are
 * read on each open call, so they must be set before the open call they should affect. When a
 * launch URL is set, open(String) sends the target through it as an encoded parameter. main passes
 * its arguments to one of the two open methods.
 */
package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class enables the user to execute the specified URL's in an external
 * browser.
 * Usage:
 * 
 * <pre>
 * ExternalBrowser browser = ExternalBrowser.getInstance();
 * browser.open(&quot;http://www.google.com&quot;);
 * </pre>
 * 
 */
public class ExternalBrowser
{
    private static final UniversalLogService logger =
        UniversalLoggerFactory.getLogger(ExternalBrowser.class);

    /**
     * Started through "cmd /c start" rather than as a quoted executable path.
     */
    private static final String DEFAULT_BROWSER = "iexplore.exe";
    /**
     * A marker value, not a program: selecting it hands the target to the Windows shell through
     * rundll32 url.dll,FileProtocolHandler.
     */
    public static final String SYSTEM_BROWSER = "SystemDefaultBrowser";


    /**
     * Created on the first getInstance call; that method is synchronized so concurrent first calls
     * share one instance.
     */
    private static ExternalBrowser instance = null;

    /**
     * Any value other than the two constants is run as a quoted executable path.
     */
    private String browser = DEFAULT_BROWSER;
    /**
     * While null, open(String) uses the given URL unchanged and userId is not used.
     */
    private String launchURL = null;
    private String userId = null;


    public synchronized static ExternalBrowser getInstance()
    {
        if (instance == null)
        {
            instance = new ExternalBrowser();
        }
        return instance;
    }


    private ExternalBrowser()
    {
        //private for singleton
    }


    /**
     * @param aURL
     * @throws IOException
     */
    public void open(String aURL) throws IOException
    {
        // A null URL returns without running any command.
        if (aURL == null)
            return;
        String goURL = null;
        if (launchURL != null)
        {
            goURL = makeLaunchURL(aURL);
        }
        else
        {
            goURL = aURL;
        }
        String cmd = null;
        if ((new ClientDetector().isStarDiagnosis()))
        {
            // start takes its first quoted argument as the window title, so the target is given
            // twice: once as title, once as what to open.
            cmd = "cmd /c start \"" + goURL + "\" \"" + goURL + "\"";
        }
        else
        {
            String browserStartCmd = null;
            if (getBrowser().equals(DEFAULT_BROWSER))
            {
                browserStartCmd = "cmd /c start " + getBrowser() + " ";
            }
            else if (getBrowser().equals(SYSTEM_BROWSER))
            {
                browserStartCmd = "rundll32 url.dll,FileProtocolHandler ";
            }
            else
            {
                browserStartCmd = "\"" + getBrowser() + "\" ";
            }
            cmd = browserStartCmd + "\"" + goURL + "\"";
        }

        logger.debug("Calling external browser with command: '"+cmd +"'");
        // The process is started and not waited on; its exit code and output are not read.
        Runtime.getRuntime().exec(cmd);
    }


    public void open(String aDirectory, String aFile) throws IOException
    {
        if (aDirectory == null || aFile == null)
            return;

        if (launchURL != null && aDirectory.startsWith("http"))
        {
            open(aDirectory + "/" + aFile);
        }
        else
        {
            String separator = "/";
            // Any backslash in the directory switches the separator: "C:\docs" and "a.htm" give
            // "C:\docs\a.htm".
            if (aDirectory.indexOf('\\') >= 0)
                separator = "\\";

            String cmd = null;
            if ((new ClientDetector().isStarDiagnosis()))
            {
                cmd =
                    "cmd /c start \"" + aDirectory + separator + aFile +
                        "\" \"" + aDirectory + separator + aFile + "\"";
            }
            else
            {
                String browserStartCmd = null;
                if (getBrowser().equals(DEFAULT_BROWSER))
                {
                    browserStartCmd = "cmd /c start " + getBrowser() + " ";
                }
                else if (getBrowser().equals(SYSTEM_BROWSER))
                {
                    browserStartCmd = "rundll32 url.dll,FileProtocolHandler ";
                }
                else
                {
                    browserStartCmd = "\"" + getBrowser() + "\" ";
                }
                cmd =
                    browserStartCmd + "\"" + aDirectory + separator + aFile +
                        "\"";

            }

            logger.debug("Calling external browser with command: '"+cmd +"'");
            java.lang.Runtime.getRuntime().exec(cmd);
        }
    }


    public static void main(String[] args)
    {
        ExternalBrowser b = ExternalBrowser.getInstance();
        try
        {
            // One argument is opened as a URL; otherwise the first two are taken as directory and
            // file; exceptions are logged, not rethrown.
            if (args.length == 1)
                b.open(args[0]);
            else
                b.open(args[0], args[1]);
        }
        catch (Exception ex)
        {
            logger.error(ex, ex);
        }
    }


    String getBrowser()
    {
        return browser;
    }


    /**
     * @param browser
     */
    public void setBrowser(String browser)
    {
        // Compared with equals against the two constants on every open call.
        this.browser = browser;
    }


    /**
     * @param launchURL
     * @param userId
     */
    public void setLaunchURL(String launchURL, String userId)
    {
        // A non-null launchURL turns on wrapping in open(String).
        this.launchURL = launchURL;
        this.userId = userId;
    }


    private String makeLaunchURL(String aURL)
    {
        StringBuffer fullLaunchURL = new StringBuffer(launchURL);
        try
        {
            fullLaunchURL.append("?").append("target").append("=").append(URLEncoder.encode(aURL, "UTF-8"));
            fullLaunchURL.append("&").append("userid").append("=").append(URLEncoder.encode(userId, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 must be supported by every Java platform, so this branch is empty.
            ; //can not happen
        }
        return fullLaunchURL.toString();
    }
}
