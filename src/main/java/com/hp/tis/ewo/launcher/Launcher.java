package com.hp.tis.ewo.launcher;

import com.hp.tis.ewo.ewanapi.api.BasicAuthentication;
import com.hp.tis.ewo.ewanapi.api.BasicRuntimeConfiguration;
import com.hp.tis.ewo.ewanapi.api.EnvironmentInfo;
import com.hp.tis.ewo.ewanapi.api.ExternalCallInterface;
import com.hp.tis.ewo.ewanapi.api.IAuthentication;
import com.hp.tis.ewo.ewanapi.api.ICallInterface;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.optdec.CommonOptions;
import com.hp.tis.ewo.launcher.optdec.ErrFileOption;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;
import com.hp.tis.ewo.services.usermanagement.UserManagementUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class Launcher
{
    private String[] args;
    private String versionString = null;
    private final static UniversalLogService logger = UniversalLoggerFactory
            .getLogger(Launcher.class);
    // -----------------------------------
    // constants for program error handling
    // - parse error = -2 (command line args could not be processed)
    // -----------------------------------
    private final static int EXIT_PARSE_ERROR = -2;

    protected Launcher(String[] args)
    {
        this.args = args;
        UniversalLoggerFactory.setAppName("EWANAPI");
        UniversalLoggerFactory.setLogLevel(Level.OFF);
    }

    protected void run()
    {
        ActualOption errOpt = null;
        ICallInterface callInterface = new ExternalCallInterface();
        BasicRuntimeConfiguration config = null;
        int appType = 0;
        int result = 0;
        // Strips "-debug" before the configuration is read, so logging is already on while the
        // configuration loads.
        args = debugMode(args);

        try {
            config = new BasicRuntimeConfiguration(null);
            versionString = callInterface.getVersion();
        }
        catch (FileNotFoundException ex) {
            logger.debug("Configuration file could not be found. ERR: 1000");
            System.exit(ICallInterface.ERR_CONFIG_FILE_NOT_FOUND);
            return;
        }
        catch (StreamCorruptedException ex) {
            logger.debug("Configuration file corrupt. ERR: 1001");
            System.exit(ICallInterface.ERR_CONFIG_ILLEGAL_VALUE);
            return;
        }
        catch (IOException ex) {
            logger.debug("IOException while reading the configuration file. ERR: 1000");
            System.exit(ICallInterface.ERR_CONFIG_FILE_NOT_FOUND);
            return;
        }

        // Extra parameters from the configuration go in front of the command line, so options
        // given on the command line come after them.
        String expansionStr = config.getAdditionalParameters();
        if (expansionStr != null) {
            args = expandArgs(args, expansionStr);
        }
        // Runs a second time because the expanded arguments from the configuration may carry their
        // own "-debug"; each pass removes only the first occurrence.
        args = debugMode(args);
        logger.debug("Running EWANAPI version: " + versionString);
        List<OptionDeclaration> optDecs =
                OptionDeclaration.getDeclarations();
        OptionSet optSet = new OptionSet(args, optDecs);
        // Read before anything can fail with a parse error, so exitOnError can write the error
        // file for every later failure.
        errOpt = optSet.getOption(ErrFileOption.errFile);
        IAuthentication authentication = getAuthentication(optSet);

        String siteminderCookieName =
                optSet.getValueOrDefaultString(
                        "smcookiename", null);
        // if a sitemindercookiename was specified in the command line, it overrides any default
        // cookie name
        if (siteminderCookieName != null && siteminderCookieName.length() > 0) {
            logger.debug("Overriding the Siteminder Cookie to the name: "
                    + siteminderCookieName);
            config.setSiteminderCookieName(siteminderCookieName);
        }

        // The version request is checked after authentication and cookie handling, yet it returns
        // before the application type is checked, so an unknown application does not stop version
        // output.
        if (null != optSet.getOption(CommonOptions.version)) { // version
            printVersionInfo();
            return;
        }
        // An absent or empty application name defaults to WIS-net.
        String application = optSet.getValueString("application");
        if (application == null || application.length() == 0) {
            application = "WIS-net";
        }
        // -----------------------------------------------------------------------------------
        // Map the application string and the online flag to the application type:
        // WIS-net and online -> 1
        // WIS-net and NOT online -> 2
        // EPC-net and online -> 3
        // EPC-net and NOT online -> 4
        // - if we do not recognize the application we exit with a parse error
        // -----------------------------------------------------------------------------------
        if (application.equalsIgnoreCase("WIS-net") && config.isOnline()) {
            appType = ICallInterface.APP_ID_WIS_NET;
        }
        else if (application.equalsIgnoreCase("WIS-net") && !config.isOnline()) {
            appType = ICallInterface.APP_ID_WIS_NET_SD;
        }
        else if (application.equalsIgnoreCase("EPC-net") && config.isOnline()) {
            appType = ICallInterface.APP_ID_EPC_NET;
        }
        else if (application.equalsIgnoreCase("EPC-net") && !config.isOnline()) {
            appType = ICallInterface.APP_ID_EPC_NET_SD;
        }
        else {
            // exitOnError never returns, so appType stays 0 only on paths that have already
            // exited. As for other parse errors, the usage is re-presented.
            if (errOpt == null) {
                printUsage(optDecs);
            }
            exitOnError(errOpt, "Illegal command line argument: "
                    + "wrong application type specified.\n"
                    + "Only 'WIS-net' and 'EPC-net' are supported.",
                    EXIT_PARSE_ERROR);
        }
        try {
            result =
                    callInterface.startApplication(appType, config,
                            authentication, args);
        }
        catch (IllegalArgumentException ex) { // error during option
                                              // set construction
                                              // -> re-present usage
            if (errOpt == null) {
                // Usage is printed only when no error file is requested, so runs that use an error
                // file get no console output.
                printUsage(optDecs);
            }
            exitOnError(errOpt, ex.getMessage(), EXIT_PARSE_ERROR);
        }
        // Every normal run also ends through exitOnError, so the application's result becomes the
        // process exit code and is written to the error file when one is given.
        exitOnError(errOpt, "" + result, result);
    }

    /**
     * Launcher as command line process
     *
     * @param args
     *            arguments - see {@link #run()}
     */
    public static void main(String[] args)
    {
        Launcher launcher = new Launcher(args);
        launcher.run();
    }

    /**
     * prints the version
     */
    private void printVersionInfo()
    {
        System.out.println("");
        System.out.println("--- EWANAPI.exe Version: " + versionString + " ---");

        String path = EnvironmentInfo.getInstallDir();
        // delete ending slash
        while (path.lastIndexOf("\\") == path.length() - 1) {
            path = path.substring(0, path.lastIndexOf("\\"));
        }
        System.out.println("--- EWANAPI.exe Location: " + path + " ---");

    }

    /**
     * prints the usage for this application
     *
     * @param optDecs
     *            the option declarations whose usage is printed
     */
    protected void printUsage(List optDecs)
    {
        Iterator it = optDecs.iterator();
        System.out.println("usage: \n" + "EWANAPI.exe | WISAPI.exe" + " (Version: " + versionString + ")\n");
        while (it.hasNext()) {
            OptionDeclaration optDecl =
                    (OptionDeclaration) it.next();
            System.out.println("\t" + optDecl.usage() + "\n");
        }
    }

    /**
     * Expands the command line arguments using the expansion string
     *
     * @param argv
     *            the command line arguments
     * @param expandStr
     *            the command string to be prepended on the argv
     * @return String[] the program arguments with the expansion string prepended
     */
    protected String[] expandArgs(String[] argv, String expandStr)
    {
        String[] expansionArgs;
        if (expandStr != null && expandStr.length() > 0) {
            // If line2Args returns null, the original arguments are kept unchanged.
            expansionArgs = SubOptionDeclaration.line2Args(expandStr);
            if (expansionArgs != null) {
                String[] newArgs =
                        new String[argv.length + expansionArgs.length];
                System.arraycopy(expansionArgs, 0, newArgs, 0,
                        expansionArgs.length);
                System.arraycopy(argv, 0, newArgs, expansionArgs.length,
                        argv.length);
                return newArgs;
            }
        }
        return argv;
    }

    /**
     * if <code>error</code> and <code>errOpt</code> are not <code>null</code>, the exit code is
     * written to the error file given by <code>errOpt</code>; the application is then exited with
     * exit code <code>exitCode</code>.
     *
     * @param errOpt
     *            the error file option, may be <code>null</code>
     * @param error
     *            the error message
     * @param exitCode
     *            the exit code
     */
    protected void exitOnError(ActualOption errOpt, String error, int exitCode)
    {
        String errorFilename = null;

        logger.debug("Error: " + error);
        logger.debug("Exit code: " + exitCode);
        if (error != null && errOpt != null) {
            errorFilename =
                    errOpt.getValueString();

            // The default file name is the install directory joined directly with "error.txt", so
            // the directory string must end in a separator.
            if (errorFilename == null || errorFilename.length() == 0) {
                errorFilename = EnvironmentInfo.getInstallDir() + "error.txt";
            }
            try {
                PrintWriter out =
                        new PrintWriter(new FileOutputStream(errorFilename));
                // Only the exit code is written, as "ERROR:<code>", never the message. A
                // successful run with result 0 writes "ERROR:0".
                out.write("ERROR:" + exitCode);
                out.close();
            }
            catch (Exception ex) {
                logger.error("Cannot write to error file: \"" + errorFilename
                        + "\"", ex);
            }
        }
        // Always terminates the JVM, so callers never continue after this call.
        System.exit(exitCode);
    }

    /**
     * Sets the generic debug modeon the Universal Logger (if present)
     *
     * @param argv
     *            the command line arguments
     * @return the command line arguments without the "-debug" sequence
     */
    protected String[] debugMode(String[] argv)
    {
        int l = argv.length;
        String debugFilename = null;
        int stepAhead = 0;

        for (int i = 0; i < l; i++) {
            if ("-debug".equals(argv[i])) {
                stepAhead = 1; // remove at least "-debug"
                UniversalLoggerFactory.setLogLevel(Level.ALL);

                // if there is an additional argument, take it as the logfile name
                if (i + 1 < l && !argv[i + 1].startsWith("-")) {
                    debugFilename = argv[i + 1];
                    UniversalLoggerFactory
                            .setLogfileName(debugFilename);
                    stepAhead = 2; // remove additionally the logfile name
                }

                // make room for the new args
                String newArgv[] = new String[l - stepAhead];
                int k = 0;
                for (int j = 0; j < l; j++) {
                    if (j < i || j >= i + stepAhead) {
                        // copy without "-debug <name>"
                        newArgv[k++] = argv[j];
                    }
                }
                // Returns after the first "-debug"; any later occurrence stays in the arguments.
                return newArgv;
            }
        }
        // no debug in arg list
        return argv;

    }

    /**
     * constructs {@link IAuthentication} out of the parameters provided on the command line
     *
     * @return the authentication built from the command line options
     */
    protected IAuthentication getAuthentication(OptionSet optSet)
    {
        IAuthentication auth = null;
        // The login is normalized before a missing value is replaced, so that method receives null
        // when -userid is absent.
        String userid = UserManagementUtils.normalizeLogin(optSet.getValueString("userid"));
        String userdomain =
                optSet.getValueString("userdomain");
        String userpwd = optSet.getValueString("userpwd");
        boolean useNews = optSet.getOption("news") != null;
        String siteminderCookieValue = optSet.getValueOrDefaultString("smcookievalue", null);

        // a missing userid is replaced by an empty one
        if (userid == null) {
            userid = "";
        }
        if (userpwd == null) {
            userpwd = ""; // a missing password is replaced by an empty one
        }

        if (userdomain != null && userdomain.length() > 0) {
            // replace with <userdomain>\<userid>
            userid = userdomain + "\\" + userid;
        }
        // Get Authentication object: type 2 for news, type 1 otherwise
        if (useNews) {
            // Authentication type 2 is chosen only when the "news" option is present; otherwise it
            // is type 1.
            auth =
                    new BasicAuthentication(IAuthentication.MODE_ACCESS_TOKEN, userid,
                            userpwd, siteminderCookieValue);
        }
        else {
            auth =
                    new BasicAuthentication(IAuthentication.MODE_SIMPLE, userid,
                            userpwd, siteminderCookieValue);
        }
        return auth;
    }
}
