package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.common.communication.CommChannel;
import com.hp.tis.ewo.common.communication.CommChannelException;
import com.hp.tis.ewo.common.communication.CommChannelExistsException;
import com.hp.tis.ewo.common.communication.CommChannelListener;
import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.emulation.Autoline8_2;
import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.ObjectSerializationHelper;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.Debug;
import com.hp.tis.ewo.launcher.NoSuchParameterException;
import com.hp.tis.ewo.launcher.optdec.ASRAOptions;
import com.hp.tis.ewo.launcher.optdec.CommonOptions;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Class to start web start apps.<br><br>
 * Handles also all communication needed to start an EWAN application.
 */
public class ApplicationStarter
{
    /**
     * Step in milliseconds for both polling loops. The configured timeout is in seconds and is
     * counted down by this step, so a 30 s timeout allows at most 29 one-second waits.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(ApplicationStarter.class);
    private static final int CONNECT_RETRY_TIMEOUT = 1000;

    // These are private HTTP codes needed to know, which exit code to return
    public static final int HTTP_APPLICATION_LICENSE_IN_USE = 456;
    /**
     * startWebStart checks these codes before the checker's isAuthenticationError, so they map to
     * their own ICallInterface errors even if the checker also counts them as authentication
     * errors.
     */
    public static final int HTTP_ACCOUNT_LOCKED = 459;
    public static final int HTTP_ACCOUNT_DISABLED = 460;
    public static final int HTTP_PASSWORD_CHANGE_DUE = 461;

    /**
     * Consulted after every successful post; while active, a fake window is kept open for the
     * target pipe.
     */
    protected Autoline8_2 autolineEmulation = new Autoline8_2();    

    /**
     * Prefix for the per-check channel names; currentTimeMillis is appended, giving names like
     * "EWANAPI" followed by the millisecond count.
     */
    protected final static String EWANAPI_PIPENAME = "EWANAPI";

    /**
     * -1 means no answer yet. The channel listener sets it while checkAuthentication polls, and
     * the check resets it to -1 before each run.
     */
    protected int interProcessResult = -1; // The authentication check result from the inner process ChannelListener
    /**
     * Rebuilt by every authentication check. startWebStart reads it right after the check, and the
     * listener serializes it for the authenticator.
     */
    private AuthenticationCheckData data = null;
    /**
     * Filled by the authentication check and launched by startWebStart. Cleared only after a
     * successful launch and post.
     */
    private String startJNLP = null;
    /**
     * Temporary file written by startWebStartAuthenticator. It is deleted only after a successful
     * launch and post; otherwise the file and this path remain.
     */
    private String authenticatorJNLP = null;
    /**
     * The localename option overwrites this field, so the override stays in effect for later calls
     * on the same instance.
     */
    private String localeString = Locale.getDefault().toString();
    private IAuthenticationChecker authenticationChecker = null;

    public ApplicationStarter(ICallInterface aCallInterface, IAuthenticationChecker anAuthenticationChecker)
    {
            authenticationChecker = anAuthenticationChecker;
    }


    /**
     * Synchronized because every call shares the instance state (data, startJNLP,
     * authenticatorJNLP, interProcessResult). Unless "start" is given, it first hands the request
     * to an instance already listening on the pipe. Otherwise it launches one and then posts the
     * XML. Returns 0, an ICallInterface error, or an unrecognized HTTP code passed through from
     * the authentication check.
     */
    public synchronized int startApplication(int anApplicationType, IRuntimeConfiguration aConfig, IAuthentication aAuthentication,
                                                String[] args, IListItem[] items)
    {
        // defaults first
        boolean isBackgroundCall = false;
        boolean standalone = !ExternalCallInterface.isOnline(anApplicationType);
        String pipeName = ExternalCallInterface.getPipename(anApplicationType);
        int returnCode = 0;
        String xml = null;
        
        // Arguments are adjusted for the application type before they are parsed.
        args = ExternalCallInterface.getFixedArgs(args, anApplicationType);

        ExternalCallInterface.assertApplicationType(anApplicationType);

        // command line options:
        List<OptionDeclaration> optDecs = OptionDeclaration.getDeclarations();
        OptionSet optSet = new OptionSet(args, optDecs);

        isBackgroundCall = (optSet.getOption(ASRAOptions.background) != null);

        if (optSet.getOption(CommonOptions.localename) != null)
            this.localeString = optSet.getOption(CommonOptions.localename).getValueString();
        
        // Only the presence of the option counts; any value is ignored.
        boolean startOnly = optSet.getOption("start") != null;
        
        // The pipename is supposed to get unique only for background calls. Otherwise we
        // would not be able to put the commands to the same channel!
        if (isBackgroundCall && !standalone)
            pipeName = pipeName + System.currentTimeMillis();

        // This is the XML string we will be posting to a different call instance, we got
        xml = optSet.toXML(items);
        // A null XML is an exception rather than an error code. An empty string is accepted and
        // simply means nothing is posted after start-up.
        if (xml == null)
            throw new IllegalArgumentException("Command line is incorrectly specified.");

        logger.debug(xml);
                   
        // Do not start an application, rather send the commands to an already running one
        if (startOnly == false)
        {            
            logger.debug("Searching for application: " + ExternalCallInterface.getApplicationname(anApplicationType));
            logger.debug("Trying to contact on channel name: " + pipeName);
            // we have to send the established connection some data
            CommChannel channel;
            try
            {
                // This succeeds only if a running instance already owns pipeName. For background
                // calls the name was just made unique, so this normally fails and start-up
                // proceeds.
                channel = new CommChannel(pipeName, false, false, 0, 1, true, null);
                // this is our channel!
                logger.debug("Found running application on channel: " + channel.getSessionSafeName());
                
                channel.write(xml);
                logger.debug("Wrote XML request to the file. Done.");
                channel.close();
                // The request was delivered to the running instance, so nothing is launched and no
                // temporary files are touched.
                return 0; // done
            }
            catch (CommChannelExistsException e)
            {
                // No running application found, continue with the normal start up
            }
            catch (IOException ex)
            {
                logger.debug(ex);
                // A write failure to a found instance is final; no new instance is started.
                return ICallInterface.ERR_COMMUNICATION;
            }
        }

        // Normal start up processing
        try
        {
            // Standalone start skips authentication and WebStart, but the XML is still posted to
            // the pipe afterwards.
            if (standalone)
                returnCode = startStandalone(aConfig, anApplicationType);
            else if (aConfig.getStartApplication(anApplicationType) != null)
            {
                logger.debug("A special launcher program has been configured. Using this instead of WebStart.");
                returnCode = startStarterApplication(aConfig, aAuthentication, pipeName, anApplicationType, isBackgroundCall);
            }
            else
            {
                logger.debug("No special launcher program has been configured. So using the standard way of EWANAPI.");
                returnCode = startWebStart(aConfig, aAuthentication, pipeName, anApplicationType, isBackgroundCall);
            }

            // Only post to the channel when there is a request to send
            if (returnCode == 0 && xml.length() > 0)
            {
                // Posting waits up to the configured timeout for the new instance to open its
                // pipe. The temporary JNLP files are deleted only after that, whatever the post
                // returned.
                returnCode = postMessageToChannel(aConfig, xml, pipeName);
                if (startJNLP != null)
                {
                    try
                    {
                        // Now that we have posted the message to the channel, the temporary
                        // JNLP file is not needed anymore
                        if( new File(startJNLP).delete())
                            logger.debug("Successfully removed temporary JNLP file: " + startJNLP );
                        // Cleared even when delete returned false. Only an exception leaves the
                        // path set.
                        startJNLP = null;
                    } 
                    catch (Exception ex)
                    {
                        logger.debug("Cannot remove temporary JNLP file: " + startJNLP );
                        logger.debug(ex);
                    }
                }
                if (authenticatorJNLP != null)
                {
                    try
                    {
                        // Now that we have posted the message to the channel, the temporary
                        // JNLP file is not needed anymore
                        if( new File(authenticatorJNLP).delete())
                            logger.debug("Successfully removed temporary JNLP file: " + authenticatorJNLP );
                        authenticatorJNLP = null;
                    }
                    catch (Exception ex)
                    {
                        logger.debug("Cannot remove temporary JNLP file: " + authenticatorJNLP );
                        logger.debug(ex);
                    }
                }  
            }
        }
        catch (NoSuchParameterException npex)
        {
            // Weird! Every configuration should have these parameters!!
            returnCode = ICallInterface.ERR_CONFIG_ILLEGAL_VALUE;
        }
        return returnCode;
    }

    /**
        Start a standalone process.

        @return Error code or 0 if none.
     */

    protected int startStandalone(IRuntimeConfiguration aConfig, int appType)
            throws NoSuchParameterException
    {
            // Without a configuration there is no executable to look up.
            if(aConfig == null)
                    return ICallInterface.ERR_APPLICATION_START;
            String wisExe =
                    aConfig.getStandalonePath(appType);
            if(wisExe == null || wisExe.length() == 0)
            {
                    logger.debug("Could not get application from config. Possible cause: Standalone executable not configured. ERR: 1005");
                    return ICallInterface.ERR_APPLICATION_START;
            }

            // Get absolute path than.
            File wisExePath = new File(wisExe).getParentFile();
            // getParentFile is null for a bare name such as "app.exe", so the path must include a
            // directory. For "C:\x\app.exe" the process runs in "C:\x".
            if (wisExePath == null || wisExePath.getAbsolutePath().length() == 0) {
                logger.debug("Could not get abolute path to application. Possible cause: Standalone executable not configured with absolute path information. ERR: 1005");
                return ICallInterface.ERR_APPLICATION_START;
            }

            logger.debug("Starting up '" + wisExe + "' in '" + wisExePath.getAbsolutePath() + "'");

            try {
                    // Returns as soon as the process is spawned; it does not wait for the process.
                    Runtime.getRuntime().exec(wisExe, null, wisExePath);
                    return 0; // success
            }
            catch(IOException ex) {
                    logger.debug("Could not start application. Possible cause: Standalone executable could not be found. ERR: 1005");
                    return ICallInterface.ERR_APPLICATION_START;
            }
    }

    /**
     * No authentication check is made on this path; the configured command is run as is.
     */
    protected int startStarterApplication(IRuntimeConfiguration config, IAuthentication auth,
                                            String pipeName, int appType, boolean isBackgroundCall)
                                            throws NoSuchParameterException
    {
        // No support for background calls with starter applications
        if (isBackgroundCall == true)
        {
            logger.debug("ERR: Background Calls are not supported with special starter applications !");
            // Rejected before anything is run.
            return ICallInterface.ERR_APPLICATION_START;
        }

        String command = config.getStartApplication(appType);
        // Environment variables in the configured command are expanded before it is run.
        command = Environment.replaceEnvironmentVariables(command);

        logger.debug("Trying to start an EWA net client via starter application: " + command);
        try
        {
            Runtime.getRuntime().exec(command);
            return 0;
        } catch (IOException ex)
        {
            logger.debug("Could not start application starter. Command line invalid: " + command + ". ERR: 1005");
            // A failed start here is reported as ERR_COMMUNICATION, not ERR_APPLICATION_START.
            return ICallInterface.ERR_COMMUNICATION;
        }
    }

    /**
        Start the default web start app.

        @return Error code or 0 if none (success).
     */

    protected int startWebStart(IRuntimeConfiguration config, IAuthentication auth, String pipeName,
                                        int appType, boolean isBackgroundCall)
            throws NoSuchParameterException
    {
            // An explicit WebStart path in the configuration wins; the registry is only consulted
            // when none is set.
            String webStartExe = config.getWebStartPath();
            if(webStartExe == null)
            {
                    logger.debug("Info: Missing explicit WebStart location entry. Trying to dynamically find it via the Windows registry...");
                    webStartExe = EnvironmentInfo.getWebStartPathFromRegistry();

                    if(webStartExe == null)
                    {
                            logger.debug("Error: Could not find any appropriate Java WebStart via the registry. Exiting.");
                            return ICallInterface.ERR_CONFIG_ILLEGAL_VALUE;
                    }

                    logger.debug("Info: Found Java WebStart via the registry at location " + webStartExe);
            }
            // Must run before the launch, because it sets both data and startJNLP, which are used
            // below.
            int httpCode = checkAuthenticationWithFallback(config, auth, pipeName, appType, isBackgroundCall);
            String debugUrl = data.getApplicationStartDebugUrl();

            // Only 200 proceeds. The known private codes are checked first, then the checker's
            // authentication errors. Anything else, for example 503 or an ICallInterface error
            // from launching the authenticator, is returned unchanged.
            if ( httpCode != 200)
            {
                if ( httpCode == HTTP_APPLICATION_LICENSE_IN_USE)
                {
                    logger.debug("License already in use for " + debugUrl + ". ERR: " + httpCode);
                    logger.debug("Returning ERR: 1006");
                    return ICallInterface.ERR_APPLICATION_LICENSE_IN_USE;
                }

                if ( httpCode == HTTP_ACCOUNT_LOCKED)
                {
                    logger.debug("Account (temporarily) locked for " + debugUrl + ". ERR: " + httpCode);
                    logger.debug("Returning ERR: 1007");
                    return ICallInterface.ERR_ACCOUNT_LOCKED;
                }

                if ( httpCode == HTTP_ACCOUNT_DISABLED)
                {
                    logger.debug("Account disabled for " + debugUrl + ". ERR: " + httpCode);
                    logger.debug("Returning ERR: 1009");
                    return ICallInterface.ERR_ACCOUNT_DISABLED; 
                }

                if ( httpCode == HTTP_PASSWORD_CHANGE_DUE)
                {
                    logger.debug("Account's password must be changed first for " + debugUrl + ". ERR: " + httpCode);
                    logger.debug("Returning ERR: 1008");
                    return ICallInterface.ERR_PASSWORD_CHANGE_DUE;
                }
                    
                if ( authenticationChecker.isAuthenticationError(httpCode))
                {
                    logger.debug("Authentication failed for " + debugUrl + ". ERR: " + httpCode);
                    logger.debug("Returning ERR: 1004");
                    return ICallInterface.ERR_AUTHENTICATION;
                }

                logger.debug("Authentication check failed with unknown HTTP code at " + debugUrl + ". ERR: " + httpCode);
                logger.debug("Returning ERR: "+ httpCode);
                return httpCode; // return the HTTP code we have got
            }

            logger.debug("Trying to start application from: " + startJNLP);

            try
            {
                Runtime.getRuntime().exec(webStartExe + " \"" + startJNLP + "\"");
                return 0;

            } catch (IOException ex)
            {
                logger.debug("Could not start application. Possible cause: WebStart (javaws.exe) not found at: " + webStartExe + ". ERR: 1005");
                return ICallInterface.ERR_COMMUNICATION;
            }
    }

    /**
     * Always uses the type's plain pipe name and a foreground call. Like the full start, it
     * replaces data and startJNLP.
     */
    public int checkAuthentication(int anApplicationType, IRuntimeConfiguration config, IAuthentication auth)
    {
        String pipeName = ExternalCallInterface.getPipename(anApplicationType);
        return checkAuthenticationWithFallback(config, auth, pipeName, anApplicationType, false);
    }

    protected int checkAuthenticationWithFallback(IRuntimeConfiguration config, IAuthentication auth, 
                                                    String pipeName, int appType, boolean isBackgroundCall)
    {
        logger.debug("Trying to contact the standard server");
        // Try calculating everything with the standard configuration
        int code = checkAuthentication(config, auth, pipeName, appType, isBackgroundCall, false);
        // Fallback is tried at most once, and only when a fallback server name is configured and
        // the first code is listed in getFallbackErrorCodes. For example, with codes {503, 504} a
        // first result of 503 triggers the retry, while 401 is returned directly. The retry's
        // result is returned whatever it is.
        if (code == 200)
            return code;
        
        // So let's try the fallback configuration whether it uses another servername, that is
        if (config.getFallbackServername() == null || config.getFallbackServername().length() == 0)
            return code;

        logger.debug("We did not succeed. Let's check whether the given code allows us to contact a fallback server. Code: " + code);

        //Now Check to try alternative configuration
        int errorCodes[] = config.getFallbackErrorCodes();
        for (int i=0; i<errorCodes.length; i++)
        {
            if (code == errorCodes[i])
            {
                logger.debug("Okay, let's try the fallback server now at: " + config.getFallbackServername());
                // Okay, we will try the fallback system now
                code = checkAuthentication(config, auth, pipeName, appType, isBackgroundCall, true);
                return code;                
            }
        }
        // if we get here, the response code did not match our fallback criteria
        return code;
    }

    /**
     * Returns 200 when the checker reports 0, otherwise the checker's code or an ICallInterface
     * error. When the checker requires WebStart, the check runs in a separate authenticator
     * process reached over a channel; otherwise it runs in this process.
     */
    protected int checkAuthentication(IRuntimeConfiguration config, IAuthentication auth, 
                                        String pipeName, int appType, boolean isBackgroundCall, boolean useFallback)
    {
        // for the authenticator JAR, we also need an open channel:
        int result = 0;
        // The configuration gives seconds; 30 becomes 30000 ms.
        int timeout = config.getTimeout() * 1000;
        // The reset keeps a result left over from an earlier check from ending this wait at once.
        interProcessResult = -1;
        // A fresh name per check keeps consecutive checks from sharing a channel.
        String innerProcessPipeName = EWANAPI_PIPENAME + System.currentTimeMillis();

        // useFallback is passed through so calculateURLs computes the URLs for the fallback server
        // instead of the standard one.
        data = new AuthenticationCheckData(config, auth, useFallback, isBackgroundCall, appType, pipeName, localeString); 
        
        String debugUrl = data.getApplicationStartDebugUrl();
        logger.debug("Checking authentication for application start from URL: " + debugUrl);
        logger.debug("Checking whether we have to launch WebStart for proxy connectivity...");
        if (authenticationChecker.requiresWebStart())
        {
            logger.debug("YES: we have to launch WebStart for proxy connectivity...");
            CommChannel serverChannel = null;
            try
            {
                // Create a channel with an available pipe name 
                serverChannel = new CommChannel(innerProcessPipeName, true, true, timeout, 1, true, null);

                // Implements the inner process ChannelListener:
                serverChannel.addChannelListener(
                    new CommChannelListener()
                    {
                        // Protocol: the authenticator first sends REQUEST_INFO and receives the
                        // serialized data. It then sends a serialized AuthenticationCheckResponse.
                        // Any message other than REQUEST_INFO, including null, is treated as that
                        // response.
                        public void messageSent(String aMessage, CommChannel aCallerChannel) throws IOException, CommChannelException
                        {
                            if (aMessage == null || aMessage.equals(IAuthenticationChecker.REQUEST_INFO) == false)
                            {
                                logger.debug("Received authentication result: " + aMessage);
                                AuthenticationCheckResponse authResponse = (AuthenticationCheckResponse)ObjectSerializationHelper.deserializeObject(aMessage);
                                // Setting this ends the polling loop below.
                                interProcessResult = authResponse.getResult();
                                startJNLP = authResponse.getJnlpFileName();
                                // the authenticator reads no answer and may have hung up already
                                aCallerChannel.write("OK");
                            }
                            else
                            {
                                logger.debug("Start URL authenticator step.");
                                aCallerChannel.write(ObjectSerializationHelper.serializeObject(data));
                            }
                        }
                    }
                );
            }
            catch ( Exception ex )
            {
                // Only logged. The authenticator is still launched, but without a listener no
                // result arrives and the wait ends with ERR_COMMUNICATION.
                logger.debug(ex);
            }

            // Launch the Authenticator Java Web Start App
            result = startWebStartAuthenticator(config, new String[]{innerProcessPipeName, "" + timeout, "" + Debug.debug } );
            // Launch errors are ICallInterface codes and are returned instead of an HTTP code.
            if ( result != 0 )
                return result;

            // We use timeout value as longest time to wait for an answer.
            while (interProcessResult == -1)
            {
                // The countdown happens before sleeping, so a timeout below 1000 ms fails without
                // waiting at all.
                timeout -= CONNECT_RETRY_TIMEOUT;
                if ( timeout <= 0 )
                {
                    logger.debug("Authenticator does not answer. ERR: 1003");
                    return ICallInterface.ERR_COMMUNICATION; // authenticator does not answer
                }
                try
                {
                    Thread.sleep(CONNECT_RETRY_TIMEOUT);
                }
                catch (InterruptedException iex)
                {
                    // An interrupt makes the next pass give up if no result has arrived yet.
                    timeout = -1;
                }
            }
            // Errors on close are ignored; the result has already been received.
            try {if (serverChannel != null) serverChannel.close();} catch (Exception ex) {}

            // if we get here, interProcessResult will have something useful
            if (interProcessResult == 0)
                return 200;
            // A nonzero authenticator result is returned as the HTTP-style code.
            return interProcessResult;
        }

        logger.debug("NO: we use in process calls for proxy connectivity...");
        // for in process calls, we will directly receive a result
        interProcessResult = authenticationChecker.check(data);
        
        startJNLP = authenticationChecker.getStartJNLPFileName();

        if (interProcessResult == 0)
            return 200;
        return interProcessResult;
    }

       /**
        * Writes a temporary JNLP for the authenticator and launches it with WebStart. Returns 0
        * once the process is spawned, without waiting for the check itself.
        */
       protected int startWebStartAuthenticator(IRuntimeConfiguration config, String[] args)
       {
           String webStartExe = EnvironmentInfo.getWebStartExe(config);
           boolean isLocalMode = true;
           String codebase = null;      // given, if the config had content. Otherwise use a local install
           if ( webStartExe == null )
           {
               return ICallInterface.ERR_APPLICATION_START;
           }

           // Now, the codebase for the source has to be explicitly given by the configuration!
           logger.debug("Checking for codebase to load EWANAPI files from...");
           codebase = config.getCodebase();
           // A configured codebase switches to download mode, where the JARs, including the native
           // JAR, come from that location.
           if (codebase != null && codebase.length() > 0)
           {
               isLocalMode = false;
               logger.debug("...found a given EWANAPI codebase to download the JARs from at: " + codebase); 
           }                

           if (isLocalMode) // nothing given, we use our local installation directory instead
           {
               // if there was no configured codebase for the JAR files, we use the local installation directory
               String installDir = EnvironmentInfo.getInstallDir();
               logger.debug("...found local EWANAPI installation directory at: " + installDir);
               if (installDir == null)
               {
                   return ICallInterface.ERR_APPLICATION_START;
               }
               // In local mode the installation directory must contain ewanapi.jar; otherwise the
               // launch is refused before any file is written.
               if (new File(installDir + File.separator + EnvironmentInfo.EWANAPI_JAR_NAME).exists() == false)
               {
                   logger.debug("Cannot find ewanapi.jar at: '" + installDir + "'.");
                   return ICallInterface.ERR_APPLICATION_START;
               }

               // this is the codebase, that we will use for downloading the JAR in the JNLP file
               try
               {
                   // Turns the directory into a file: URL. If "C:\EWANAPI" is an existing
                   // directory, this gives "file:/C:/EWANAPI/", and the JAR hrefs below resolve
                   // against it.
                   installDir = new File(installDir).toURI().toString();
                   codebase = installDir;
               }
               catch (Exception ex)
               {
                   logger.debug("Cannot create URL for EWANAPI.jar at: '" + installDir + "'.");
                   logger.debug(ex);
                   return ICallInterface.ERR_APPLICATION_START;
               }
           }

           StringBuffer jnlpContent = new StringBuffer();
           jnlpContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
           jnlpContent.append("<jnlp spec=\"1.0+\"\n");
           jnlpContent.append("  codebase=\"" + codebase + "\">\n");
           jnlpContent.append("<information>\n");
           jnlpContent.append("  <title>EWANAPI Authenticator</title>\n");
           jnlpContent.append("  <vendor>Sample Vendor Inc</vendor>\n");
           jnlpContent.append("</information>\n");
           jnlpContent.append("<security>\n");
           jnlpContent.append("   <all-permissions/>\n");
           jnlpContent.append("</security>\n");
           jnlpContent.append("<resources>\n");
           jnlpContent.append("  <j2se version=\"1.5+\" />\n");
           // download="eager" gets all needed files downloaded immediately
           jnlpContent.append("  <jar href=\"ewanapi.jar\" download=\"eager\" />\n");
           if (!isLocalMode) // if not using local installation a native JAR is needed
           {
               // download="eager" gets all needed files downloaded immediately
               jnlpContent.append("  <nativelib href=\"ewanapi_native.jar\" download=\"eager\" />\n");
           }
           jnlpContent.append("</resources>\n");
           // The main class is whatever runtime class the checker has, so that class must provide
           // main(String[]).
           jnlpContent.append("<application-desc main-class=\"" + authenticationChecker.getClass().getName() + "\">\n");
           // Arguments are written in the order given: channel name, timeout in milliseconds,
           // debug flag.
           for (int i=0; i<args.length; i++)
           {
               jnlpContent.append("  <argument>");
               jnlpContent.append(args[i]);
               jnlpContent.append("</argument>\n");
           }
           jnlpContent.append("</application-desc>\n");
           jnlpContent.append("</jnlp>\n");

           authenticatorJNLP = EnvironmentInfo.getTempJNLPFile();

           try
           {              
               File jnlpFile = new File(authenticatorJNLP);
               jnlpFile.delete();
               FileWriter os = new FileWriter(jnlpFile);
               os.write(jnlpContent.toString());
               os.flush();
               // The file is closed before WebStart is launched, so its content is complete when
               // WebStart reads it.
               os.close();

               try
               {
                   // The JNLP path is quoted; the executable path is not.
                   Runtime.getRuntime().exec(webStartExe + " \"" + authenticatorJNLP + "\"");
                   return 0; // success
               }
               catch(IOException ex)
               {
                   logger.debug("Could not start application. Possible cause: WebStart (javaws.exe) not found at: " + webStartExe + ". ERR: 1005");
                   return ICallInterface.ERR_COMMUNICATION;
               }
           }
           catch ( Exception ex )
           {
                logger.debug("Cannot write temporary file to: " + authenticatorJNLP);
                logger.debug(ex);
                return ICallInterface.ERR_APPLICATION_START;
           }
       }

       /**
        * Posts the auto line call to the pending application instance.
        * @param config The server and various parameters.
        * @param xml The XML string to post
        * @param pipeName The pipe to post it to
        * @return An exit code
        */
       protected int postMessageToChannel(IRuntimeConfiguration config, String xml, String pipeName)
       {
           // sanity checks:
           if ( config == null || xml == null || pipeName == null)
           throw new IllegalArgumentException ("Uncomplete argument list.");
           
           // Seconds from the configuration become milliseconds and are counted down by each
           // retry, so 30 s allows at most 29 retries.
           int timeout = config.getTimeout() * 1000;
           try
           {
               // The remaining timeout is found in variable timeout
               while (true)
               {
                   // the channel is only open, when there is an application listening
                   // so at this point we ask whether there is another instance running
                   try
                   {
                       // The exists-exception means the new instance is not listening yet. The
                       // remaining timeout is passed on each try.
                       CommChannel channel = new CommChannel(pipeName, false, false, timeout, 1, true, null);
                       // give the running application some time to fully initialize and
                       // start listening to the communication channel!
                       try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
                       // Handing over call to already instantiated EWANAPI client
                       channel.write(xml);
                       if (autolineEmulation != null && autolineEmulation.isActive())
                       {
                           logger.debug("Simulating Classic Window for Autoline Emulation on channel: " + pipeName);
                           // Give the fake window at least 5 seconds live
                           autolineEmulation.simulateFakeWindow(pipeName, 5000);
                           logger.debug("Closed Classic Window for Autoline Emulation on channel: " + pipeName);
                       }   
                       channel.close();
                       // Success means the XML was written; no reply is read from the instance.
                       return 0;
                   }
                   catch (CommChannelExistsException e)
                   {
                       // Not existing channel yet, wait and retry
                       timeout -= CONNECT_RETRY_TIMEOUT;
                       // For example, 3000 ms gives retries after 2000 and 1000 ms, then stops at
                       // 0 with ERR_COMMUNICATION.
                       if ( timeout <= 0 )
                       {
                           // Unable to call existing correctly started instance
                           logger.debug("Cannot talk to application. ERR: 1003");
                           return ICallInterface.ERR_COMMUNICATION;
                       }
                       
                       try
                       {
                           Thread.sleep(CONNECT_RETRY_TIMEOUT);
                       }
                       catch (InterruptedException iex)
                       {
                           // An interrupt ends the retries at the next failed attempt.
                           timeout = -1;
                       }
                   }
               }
           }
           catch (IOException ex)
           {
               logger.debug(ex);
               // I/O errors while connecting or writing are not retried.
               return ICallInterface.ERR_COMMUNICATION;
           }
       }

    public static void main(String[] args)
    {
    }
}
