package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.common.communication.CommChannel;
import com.hp.tis.ewo.common.communication.CommChannelExistsException;
import com.hp.tis.ewo.common.communication.EWAnetChannelConstants;
import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.Debug;
import com.hp.tis.ewo.launcher.IniFile;
import com.hp.tis.ewo.launcher.optdec.ASRAOptions;
import com.hp.tis.ewo.launcher.optdec.ASSYSTOptions;
import com.hp.tis.ewo.launcher.optdec.ClientTerminate;
import com.hp.tis.ewo.launcher.optdec.CommonOptions;
import com.hp.tis.ewo.launcher.optdec.DamageCodeOptions;
import com.hp.tis.ewo.launcher.optdec.EPCClearShoppingList;
import com.hp.tis.ewo.launcher.optdec.EPCNavigate;
import com.hp.tis.ewo.launcher.optdec.EPCSearchPart;
import com.hp.tis.ewo.launcher.optdec.MSSOptions;
import com.hp.tis.ewo.launcher.optdec.ShowDocDirectOptions;
import com.hp.tis.ewo.launcher.optdec.ShowDocumentOptions;
import com.hp.tis.ewo.launcher.optdec.StartOptions;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of ICallInterface.
 * @see com.hp.tis.ewo.ewanapi.api.ICallInterface
 */
public class ExternalCallInterface implements ICallInterface
{
    private static final UniversalLogService logger =
        UniversalLoggerFactory.getLogger(ExternalCallInterface.class);

    /**
     * Internal application ids returned by getEWAAppIdFromAppType; the online and standalone
     * variants of an application share one id.
     */
    private static final int EWA_APP_ID_WISNET = 50;
    private static final int EWA_APP_ID_EPCNET = 150;
    /**
     * Replaced by the non-default constructors after this() has run, so the last assignment in the
     * calling constructor wins.
     */
    private IAuthenticationChecker authenticationChecker = null;

    /**
     * Default constructor without any parameters. A WebStartAuthenticationChecker is used for the
     * authentication.
     */
    public ExternalCallInterface()
    {
        super();
        this.authenticationChecker = new WebStartAuthenticationChecker();

        // Initialize the option declarations up front.
        ClientTerminate.get();
        // Each get() call initializes one option declaration, so all of them exist before any
        // command line is parsed.
        CommonOptions.get();
        StartOptions.get();
        ASRAOptions.get();
        ASSYSTOptions.get();
        DamageCodeOptions.get();
        ShowDocDirectOptions.get();
        ShowDocumentOptions.get();
        EPCClearShoppingList.get();
        EPCNavigate.get();
        EPCSearchPart.get();
        MSSOptions.get();
    }

    public ExternalCallInterface(boolean needsWebStartAsProxy)
    {
        // Runs the default constructor first so the option declarations get initialized; the
        // checker it creates is then overwritten.
        this();
        if(needsWebStartAsProxy)
        {
            this.authenticationChecker = new WebStartAuthenticationChecker(true);
        }
        else
        {
            this.authenticationChecker = new AuthenticationChecker();
        }
    }

    /**
     * Constructor takes an additional AuthenticationChecker for this instance.
     * @param anAuthenticationChecker
     *            a checker that knows how to perform the authentication of entered credential data
     */
    public ExternalCallInterface(IAuthenticationChecker anAuthenticationChecker)
    {
        // The checker is stored without a null check; a null checker is only noticed once a start
        // or check hands it to ApplicationStarter.
        this();
        this.authenticationChecker = anAuthenticationChecker;
    }

    /**
     * Simple variant of starting the application without any command line.
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#startApplication(int, IRuntimeConfiguration, IAuthentication)
     */
    public int startApplication(int anApplicationType, IRuntimeConfiguration aConfig,
        IAuthentication aAuthentication)
    {
        // A null argument array means no command line; getFixedArgs turns null into an empty array
        // later on.
        return this.startApplication(anApplicationType, aConfig, aAuthentication, (String[]) null);
    }

    /**
     * Simple variant of starting the application, leaving the authentication dialog flow as is, but setting some 
     * parameters on the command line.
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#startApplication(int, IRuntimeConfiguration, IAuthentication, String)
     */
    public int startApplication(int anApplicationType, IRuntimeConfiguration aConfig,
        IAuthentication aAuthentication, String aCommandLine)
    {
        // line2args gives null for a null or empty line, so both cases behave like the variant
        // without a command line.
        return this.startApplication(anApplicationType, aConfig, aAuthentication, line2args(aCommandLine));
    }

    public int startApplication(int anApplicationType, IRuntimeConfiguration aConfig, IAuthentication aAuthentication, String aCommandLine, IListItem[] items)
    {
        return this.startApplication(anApplicationType, aConfig, aAuthentication, line2args(aCommandLine), items);
    }

    
    
    /**
     * Simple variant of starting the application, leaving the authentication dialog flow as is, but setting some 
     * parameters on the (already parsed) command line.
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#startApplication(int, IRuntimeConfiguration, IAuthentication, String[])
     */
    public int startApplication(int anApplicationType, IRuntimeConfiguration aConfig, IAuthentication aAuthentication, String[] args)
    {
        return this.startApplication(anApplicationType, aConfig, aAuthentication, args, null);
    }
    
    /**
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#startApplication(int, IRuntimeConfiguration, IAuthentication, String[], IListItem[])
     */
    public int startApplication(int anApplicationType, IRuntimeConfiguration aConfig,
        IAuthentication aAuthentication, String[] args, IListItem[] items)
    {
        // A new starter is built for every call, so no state is kept between two starts.
        ApplicationStarter starter = new ApplicationStarter(this, this.authenticationChecker);
        return starter.startApplication(anApplicationType, aConfig, aAuthentication, args, items);
    }

    /**
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#isConfigured()
     */
    public boolean isConfigured()
    {
        try
        {
            // Any failure while guessing the ini file name, including errors, is reported as not
            // configured instead of being thrown.
            IniFile iniFile = new IniFile(null);
            String result = iniFile.guessIniFileName();
            if (result != null)
            { return true;
            }
            else
            { return false;
            }
        }
        catch (Throwable e)
        { return false;
        }
    }

    /**
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#isStartable(int, com.hp.tis.ewo.ewanapi.api.IRuntimeConfiguration, com.hp.tis.ewo.ewanapi.api.IAuthentication)
     */
    public boolean isStartable(int anApplicationId, IRuntimeConfiguration aConfig, IAuthentication anAuthentication)
    {
        // Standalone applications are checked only by their executable path; there is no
        // authentication request for them.
        if (anApplicationId == ICallInterface.APP_ID_EPC_NET_SD)
        {
            String epcNetExe = aConfig.getStandalonePath(anApplicationId);
            if (epcNetExe == null || epcNetExe.length() == 0)
            { return false;
            }
            else
            {
                // A path that still holds the unresolved placeholder counts as not configured.
                if (epcNetExe.equalsIgnoreCase("%EPCNETEXE%"))
                { return false;
                }
                return true;
            }
        }
        else if (anApplicationId == ICallInterface.APP_ID_WIS_NET_SD)
        {
            String wisNetExe = aConfig.getStandalonePath(anApplicationId);
            if (wisNetExe == null || wisNetExe.length() == 0)
            { return false;
            }
            else
            {
                if (wisNetExe.equalsIgnoreCase("%WISNETEXE%"))
                { return false;
                }
                return true;
            }
        }

        /*
         * If the application is already running, it can be started. Otherwise the authentication is checked
         * against the server.
         */
        else if (isRunning(anApplicationId))
        {
            return true;
        }

        ApplicationStarter starter = new ApplicationStarter(this, this.authenticationChecker);
        int httpCode = starter.checkAuthentication(anApplicationId, aConfig, anAuthentication);

        // Only HTTP 200 counts as startable; redirects and every other code give false.
        return (httpCode == 200);
    }

    /**
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#isRunning(int)
     */
    public boolean isRunning(int anApplicationType)
    {
        // Unknown application types already throw IllegalArgumentException in getApplicationname,
        // before any channel is opened.
        String pipeName = getPipename(anApplicationType);
        boolean isRunning = false;
        logger.debug("Searching for running application: " + getApplicationname(anApplicationType));
        logger.debug("Trying to contact on channel name: " + pipeName);
        // Only a successful channel open counts as running; every exception means nothing is
        // listening.
        try
        {
            // Give it a try...
            CommChannel channel = new CommChannel(pipeName, false, false, 0, 1, true, null);
            logger.debug("Found running application on channel: " + channel.getSessionSafeName());
            isRunning = true;
            channel.close();
        }
        catch (Exception ex)
        {
        }
        return isRunning;
    }

    /**
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#stop(int, boolean)
     */
    public boolean stop(int anApplicationType, boolean forced)
    {
        String pipeName = getPipename(anApplicationType);
        boolean isStopped = false;
        logger.debug("Searching for running application: " + getApplicationname(anApplicationType));
        logger.debug("Trying to contact on channel name: " + pipeName);
        CommChannel channel = null;
        try
        {
            // Give it a try...
            channel = new CommChannel(pipeName, false, false, 0, 1 , true, null);
            logger.debug("Found running application on channel: " + channel.getSessionSafeName());
            logger.debug("Trying to stop it...");
            // The request type comes from getApplicationForRequest, so online and standalone
            // variants receive the same "WIS-net" or "EPC-net" value.
            StringBuffer b = new StringBuffer("<ewa-net-request>\n");
            b.append("\t<request_header>\n");
            b.append("\t\t<application_type>"+getApplicationForRequest(anApplicationType)+"</application_type>\n");
            b.append("\t</request_header>\n");
            b.append("\t<action>\n");
            b.append("\t\t<terminate forced=\""+forced+"\" />\n");
            b.append("\t</action>\n");
            b.append("</ewa-net-request>\n");
            logger.debug(b.toString());            
            channel.write(b.toString());
            // True means the request was written, not that the application has really exited.
            isStopped = true;
            channel.close();
        }
        catch(IOException ex)
        {            
            // the write failed: the channel is closed all the same
            try { if (channel != null) channel.close(); } catch (IOException e) { }
        }
        catch (CommChannelExistsException ex)
        {
            // Maybe nobody was listening
            isStopped = true;
        }
        return isStopped;
    }

    /**
     * @see com.hp.tis.ewo.ewanapi.api.ICallInterface#bringToFront(int)
     */
    public void bringToFront(int anApplicationType)
    {
        String pipeName = getPipename(anApplicationType);
        logger.debug("Searching for running application: " + getApplicationname(anApplicationType));
        logger.debug("Trying to contact on channel name: " + pipeName);
        CommChannel channel = null;
        try
        {
            // Give it a try...
            channel = new CommChannel(pipeName, false, false, 0, 1, true, null);
            logger.debug("Found running application on channel: " + channel.getSessionSafeName());
            logger.debug("Trying to bring it to front...");
            StringBuffer b = new StringBuffer("<ewa-net-request>\n");
            b.append("\t<request_header>\n");
            b.append("\t\t<application_type>"+getApplicationForRequest(anApplicationType)+"</application_type>\n");
            b.append("\t</request_header>\n");
            b.append("\t<action>\n");
            b.append("\t\t<bring_to_front />\n");
            b.append("\t</action>\n");
            b.append("</ewa-net-request>\n");
            logger.debug(b.toString());            
            channel.write(b.toString());
            channel.close();
        }
        catch(Throwable ex)
        {
            // Nobody was listening, or the write failed: the channel is closed all the same.
            // No Bring to Front command needed.            
            try { if (channel != null) channel.close(); } catch (IOException e) { }
        }
    }

    /**
     * The expansion tokens come first, e.g. argv {"-x"} with "-application WIS-net" gives
     * {"-application", "WIS-net", "-x"}. argv must not be null when expandStr is not empty.
     */
    static String[] expandArgs(String[] argv, String expandStr)
    {
        // Prepend the arguments parsed from expandStr, if any.
        if (expandStr != null && expandStr.length() > 0)
        {
            String[] expansionArgs = SubOptionDeclaration.line2Args(expandStr);
            if (expansionArgs != null)
            {
                String[] newArgs = new String[argv.length + expansionArgs.length];
                System.arraycopy(expansionArgs, 0, newArgs, 0, expansionArgs.length);
                System.arraycopy(argv, 0, newArgs, expansionArgs.length, argv.length);
                argv = newArgs;
            }
        }
        return argv;
    }
    
    /**
     * Returns the EWA-internal App-Id based on the application type which is defined in the API.
     * @param anApplicationType
     *            the application type, one of the APP_ID constants of ICallInterface
     * @return the EWA application id
     * @throws IllegalArgumentException
     *             is thrown if you give a wrong app_id that is not defined.
     */
    public static int getEWAAppIdFromAppType(int anApplicationType)
    {
        // Both variants map to one internal id, e.g. APP_ID_WIS_NET_SD (2) and APP_ID_WIS_NET (1)
        // both give 50.
        switch (anApplicationType)
        {
            case (APP_ID_WIS_NET_SD):
            case (APP_ID_WIS_NET):
                return EWA_APP_ID_WISNET;
            case (APP_ID_EPC_NET_SD):
            case (APP_ID_EPC_NET):
                return EWA_APP_ID_EPCNET;
            default:
                throw new IllegalArgumentException("Cannot handle unknown application type: "
                    + anApplicationType);
        }
    }
    /**
     * Returns the name of the communication channel depending on the application type.
     * @param anApplicationType
     *            the application type which is a constant int value defined in ICallInterface.
     * @return the pipe name to communicate with the right application
     */
    static String getPipename(int anApplicationType)
    {
        return EWAnetChannelConstants.getChannelName(anApplicationType);
    }

    /**
     * Display name used only in log output; unknown types throw.
     */
    static String getApplicationname(int anApplicationType)
    {
        String appName = "";
        switch (anApplicationType)
        {
            case (APP_ID_WIS_NET):
                appName = "WIS net";
                break;
            case (APP_ID_WIS_NET_SD):
                appName = "WIS net Standalone";
                break;
            case (APP_ID_EPC_NET):
                appName = "EPC net";
                break;
            case (APP_ID_EPC_NET_SD):
                appName = "EPC net Standalone";
                break;
            default:
                throw new IllegalArgumentException("Cannot handle unknown application type: "
                    + anApplicationType);
        }
        return appName;
    }

    /**
     * Value of the application_type element in channel requests.
     */
    static String getApplicationForRequest(int anApplicationType)
    {
        String appName = "";
        switch (anApplicationType)
        {
            case (APP_ID_WIS_NET):
            case (APP_ID_WIS_NET_SD):
                appName = "WIS-net";
                break;
            case (APP_ID_EPC_NET):
            case (APP_ID_EPC_NET_SD):
                appName = "EPC-net";
                break;
            default:
                throw new IllegalArgumentException("Cannot handle unknown application type: "
                    + anApplicationType);
        }
        return appName;
    }

    /**
     * Returns whether the application referenced by anApplicationType is an online application. Online means
     * no standalone application. Unknown application types are not online.
     * @param anApplicationType
     *            the application type which is a constant int value defined in ICallInterface.
     * @return whether the application is online
     */
    static boolean isOnline(int anApplicationType)
    {
        switch (anApplicationType)
        {
            case (APP_ID_WIS_NET):
            case (APP_ID_EPC_NET):
                return true;
            default:
                return false;
        }
    }    
    
    /**
     * Returns quietly for the four known ids and throws for any other id.
     */
    static void assertApplicationType(int anApplicationType)
    {
        switch (anApplicationType)
        {
            case (APP_ID_WIS_NET):
            case (APP_ID_WIS_NET_SD):
            case (APP_ID_EPC_NET):
            case (APP_ID_EPC_NET_SD):
                return;
            default:
                throw new IllegalArgumentException("Cannot handle unknown application type: "
                    + anApplicationType);
        }
    }    
    /**
     * Converts a given command line to a String array that can be used to start an application.
     * @param aCommandline
     *            the command line passed from the calling application.
     * @return the String[] array of command line arguments, or null for a null or empty command line
     */
    static String[] line2args(String aCommandline)
    {
        /*
         * Split the command line into tokens separated by one or more spaces. Text surrounded by ' or "
         * characters is taken as is, even if these two quote characters are mixed.
         */
        List<String> newArgs = new ArrayList<String>();
        // Returns null, not an empty array, for a null or empty line.
        if (aCommandline == null || aCommandline.length() == 0)
        { return null;
        }
        else
        {
            StringBuffer token = new StringBuffer();
            aCommandline = aCommandline.trim();
            for (int i = 0; i < aCommandline.length(); i++)
            {
                // An unclosed quote takes the rest of the line. The quote characters are dropped
                // and quoted text joins the current token, so a'b c' gives "ab c".
                if (aCommandline.charAt(i) == '\'')
                {
                    i++;
                    while (i < aCommandline.length() && aCommandline.charAt(i) != '\'')
                    {
                        token.append(aCommandline.charAt(i));
                        i++;
                    }
                }
                else if (aCommandline.charAt(i) == '"')
                {
                    i++;
                    while (i < aCommandline.length() && aCommandline.charAt(i) != '"')
                    {
                        token.append(aCommandline.charAt(i));
                        i++;
                    }
                }
                else if (aCommandline.charAt(i) == ' ')
                {
                    // Forward to first non-space character
                    while (i < aCommandline.length() && aCommandline.charAt(i) == ' ')
                    {
                        i++;
                    }
                    // Step back one so the loop's i++ lands on the first non-space character.
                    i--;
                    // We found a new token
                    newArgs.add(token.toString());
                    token = new StringBuffer();
                    continue;
                }
                else
                {
                    token.append(aCommandline.charAt(i));
                }
            }
            // Write out the last token if needed.
            if (token.length() != 0)
            {
                newArgs.add(token.toString());
            }
            String[] args = new String[newArgs.size()];
            newArgs.toArray(args);
            return args;
        }
    }

    void setDebug(boolean debug)
    {
        // Sets a static flag, so it affects every instance.
        Debug.debug = debug;
    }

    /**
     * Checks the command line (String array) and if needed adds the Application parameter. It is ensured, that
     * the method returns a correct String array being suitable for the application to start. Even if no and
     * null parameters are given the method returns an equivalent String array.
     * @param args
     *            the command line parameters transferred into a String array or null.
     * @param anApplicationType
     *            the application type that has been given in the startApplication call
     * @return args the fixed parameters that are suitable to start the given application
     */
    static String[] getFixedArgs(String[] args, int anApplicationType)
    {
        // The loop below calls startsWith on each element, so a null element throws
        // NullPointerException.
        if (args == null) args = new String[0];
        boolean hasApplication = false;
        for (int i = 0; i < args.length; i++)
        {
            // Any argument starting with "-application", including a longer option such as
            // "-applicationX", suppresses the prepend.
            if (args[i].startsWith("-application"))
            {
                hasApplication = true;
            }
        }
        if (!hasApplication)
        { // Prepend the application option matching the application type.
            // For an unknown type this stays "-application " with no value after it; the tokenizer
            // then yields just "-application".
            String app = "-application ";
            switch (anApplicationType)
            {
                case (APP_ID_WIS_NET):
                case (APP_ID_WIS_NET_SD):
                    app += "WIS-net";
                    break;
                case (APP_ID_EPC_NET):
                case (APP_ID_EPC_NET_SD):
                    app += "EPC-net";
                    break;
            }
            args = ExternalCallInterface.expandArgs(args, app);
        }
        return args;
    }
    
    public String getVersion() {
    	return EnvironmentInfo.getVersion();
    }

    public static void main(String[] args)
    {
        Debug.debug = true;
        IRuntimeConfiguration conf = new BasicRuntimeConfiguration();
        IAuthentication auth = new BasicAuthentication("domain\\testuser", "<password>");
        ICallInterface eci = new ExternalCallInterface();
        // The parsed result is discarded; this call only exercises the tokenizer.
        line2args("-debug -D C:\\jobborder.txt  -err \"C:\\error file.txt\" -ASRA -Background -T 210017 -L 1a -P 123456 -A 421050  -P 102921 -L 1a");
        logger.info("Is Running 'EPC net': " + eci.isRunning(APP_ID_EPC_NET));
        logger.info("Is Running 'EPC net SD': " + eci.isRunning(APP_ID_EPC_NET_SD));
        logger.info("Is Running 'WIS net': " + eci.isRunning(APP_ID_WIS_NET));
        logger.info("Is Running 'WIS net SD': " + eci.isRunning(APP_ID_WIS_NET_SD));
        logger.info("Stopping 'EPC net': " + eci.stop(APP_ID_EPC_NET, true));
        logger.info("Stopping 'EPC net SD': " + eci.stop(APP_ID_EPC_NET_SD, true));
        logger.info("Stopping 'WIS net': " + eci.stop(APP_ID_WIS_NET, true));
        logger.info("Stopping 'WIS net SD': " + eci.stop(APP_ID_WIS_NET_SD, true));
        logger.info("Is Running 'EPC net': " + eci.isRunning(APP_ID_EPC_NET));
        logger.info("Is Running 'EPC net SD': " + eci.isRunning(APP_ID_EPC_NET_SD));
        logger.info("Is Running 'WIS net': " + eci.isRunning(APP_ID_WIS_NET));
        logger.info("Is Running 'WIS net SD': " + eci.isRunning(APP_ID_WIS_NET_SD));
        eci.startApplication(APP_ID_WIS_NET, conf, auth);
    }
}
