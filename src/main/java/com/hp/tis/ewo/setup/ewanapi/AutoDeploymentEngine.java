package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.clienttools.ClientDetector;
import com.hp.tis.ewo.common.win32.TerminalServer;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.ContextController;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * evaluate the autodeployement parameters.
 */

public class AutoDeploymentEngine {

private final String url;
private String loginName = null;
private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(AutoDeploymentEngine.class);
private boolean enforcedUpdate = false;


	   /**
	    * Stores the target user and server URL; every ContextController created later by this
	    * engine is built from these two values.
	    */
	   public AutoDeploymentEngine(String userId, String serverUrl) {
	        url = serverUrl;
	        loginName = userId;
	    }
	   
	private static final  String DEPLOYMENT_CHECK_UPDATE = "CheckUpdate";
	private static final  String DEPLOYMENT_CHECK_UPDATE_INSTALL = "CheckInstallAndUpdate";
	private static final  String DEPLOYMENT_FORCE_UPDATE = "ForceUpdate";
	private static final  String DEPLOYMENT_FORCE_UPDATE_INSTALL = "ForceInstallAndUpdate";
	

	/**
	 * Returns true when the installer should run and sets the enforced flag to match.
	 * StarDiagnosis and Terminal Server hosts are never updated, and when the server version is
	 * not strictly newer nothing runs at all.
	 */
	public boolean needToStartInstaller(String workshopId) {

		// return immediately if it is a Starclient or a terminal server
		// environment
		if (new ClientDetector().isStarDiagnosis()) {
			logger
					.debug("Detected a StarDiagnosis system. Autodeployment will not run here.");
			return false;
		}
		if (TerminalServer.getInstance().isTerminalServer()) {

			logger
					.debug("Detected Terminal Server environment. Autodeployment will not run here.");
			return false;
		}

		// we pass the userId, resolved in the MainProgram to the ContextController
		ContextController adc = new ContextController(this.loginName, this.url);
		String aDepl = adc.getAutoDeployment(workshopId);

		// The "Check" modes give an update the user can interrupt. CheckInstallAndUpdate also
		// installs when EWANAPI is absent, while CheckUpdate acts only when it is already
		// installed. Values are matched ignoring case.
		if (isServerVersionNewer(adc.getEWANAPIClientVersion(), adc.getEWANAPIServerVersion(workshopId))
				&& (aDepl.equalsIgnoreCase(DEPLOYMENT_CHECK_UPDATE_INSTALL) || (aDepl.equalsIgnoreCase(DEPLOYMENT_CHECK_UPDATE) && adc
						.isEWANAPIinstalled()))) {
			logger.debug("Update/Installation of EWANAPI is required. Suggesting an (interruptable) update/installation.");
			this.setEnforcedUpdate(false);
			return true;
		} else if (isServerVersionNewer(adc.getEWANAPIClientVersion(), adc.getEWANAPIServerVersion(workshopId))
				&& (aDepl.equalsIgnoreCase(DEPLOYMENT_FORCE_UPDATE_INSTALL) || (aDepl.equalsIgnoreCase(DEPLOYMENT_FORCE_UPDATE) && adc
						.isEWANAPIinstalled()))) {
			logger.debug("Update/Installation of EWANAPI is required and enforced. Enforcing an (uninterruptable) update/installation.");
			this.setEnforcedUpdate(true);
			return true;
		}

		// no installation/update
		return false;
	}

	
	/*
	 * To achieve a simple and safe string comparison we will parse the version number into 4 decimal blocks by 5 digits (max).  
	 * Example: version=1.2.0.163 will be translated to '00001-00002-00000-00163'
	 */
	private String parseVersionString(String version) {
		final DecimalFormat f = new DecimalFormat("00000");
		String versionPart;
		String sAll = null;
		String tmp;
		
		final StringTokenizer sToken = new StringTokenizer(version, ".");
		int versionNumber;

		for (int counter = 0; counter < 4; counter++) {
			if (sToken.hasMoreTokens()) {
				versionPart = sToken.nextToken();
				// A part that is not a number throws NumberFormatException to the caller. A part
				// above 99999 formats wider than five digits, and then the string ordering no
				// longer matches numeric order.
				versionNumber = Integer.parseInt(versionPart);
			} else {
				versionNumber = 0;
			}
			tmp = f.format(versionNumber);
			if (sAll == null) {
				sAll = tmp;
			} else {
				sAll = sAll.concat("-").concat(tmp);
			}
		
		}
		return sAll;
	
	}

	/*
	 *  compares both parsed version strings; returns true only if the server version is greater than the client version
	 */
	
	private boolean isServerVersionNewer(String clientVersion, String serverVersion) {
		String parsedServerVersion = parseVersionString(serverVersion);
		String parsedClientVersion = parseVersionString(clientVersion);
		
		logger.debug("Parsed server version string is: " + parsedServerVersion);
		logger.debug("Parsed client version string is: " + parsedClientVersion);
		
		// Equal versions give false, so only a strictly newer server triggers an update.
		if(parsedServerVersion.compareTo(parsedClientVersion) > 0){
			return true;
		}
		
		else {
			return false;	
		}

	}
	public String getLoginName() {
		return loginName;
	}
	
	/**
	 * Treats the hosts as equal when no client host is known, when the names match ignoring case,
	 * or when both names resolve to the same IP address. A failed lookup of either name gives
	 * false.
	 */
	public boolean isClientHostEqualToServerHost () {
		// we pass the userId, resolved in the MainProgram to the ContextController
		ContextController adc = new ContextController(this.loginName, this.url);
	
		String serverHost = null;
		String clientHost = null;
		
		InetAddress inetClientAddr, inetServerAddr;
		String ipStrClient = null;
		String ipStrServer = null;
	
		serverHost = adc.getEWANAPIServerHost();
		logger.info("Server host is: "+ serverHost);
		clientHost = adc.getEWANAPIClientHost();
		logger.info("Client host is: " + clientHost);

		// no client host known or both host names equal (ignoring case)
		if (clientHost == null || clientHost.toLowerCase().equals(serverHost.toLowerCase()))
		{  
			return true;
		}
		else
		{
			// so they seem differ -> try translating the names to IP addresses
			try {
				// Resolving the names catches the case where different names, such as a short name
				// and a fully qualified name, refer to the same machine.
				inetServerAddr = InetAddress.getByName(serverHost);
				ipStrServer = inetServerAddr.getHostAddress();
				logger.info("Server IP address is: " + ipStrServer);
			} catch (Exception exServer) {
				return false;
			}
			
			try {
				inetClientAddr = InetAddress.getByName(clientHost);
				ipStrClient = inetClientAddr.getHostAddress();
				logger.info("Client IP address is: " + ipStrClient);
			} catch (Exception exClient) {
				return false;
			}
			// if IPaddress are equal
			if (ipStrClient.equals(ipStrServer)) {
				return true;				
			}
			else
			{
				return false;
			}
		}
			
	}

	public boolean isEnforcedUpdate() {
		return enforcedUpdate;
	}

	public void setEnforcedUpdate(boolean enforcedUpdate) {
		this.enforcedUpdate = enforcedUpdate;
	}
	}
