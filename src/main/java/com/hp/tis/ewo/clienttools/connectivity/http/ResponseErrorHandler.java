package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;
import com.hp.tis.ewo.ewanapi.api.SiteMinderSettingsClientSide;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a singleton and provides the ability for a developer to change
 * the default behavior performed upon receiving specific HTTP Resonse codes.
 * 
 * 
 */
public class ResponseErrorHandler implements ResponseHandler {

	private static final UniversalLogService logger = UniversalLoggerFactory
			.getLogger(ResponseErrorHandler.class);

	/**
	 * Interactive mode is on unless the property is exactly "false" in any case; the value is read
	 * once, when the class loads.
	 */
	private static final boolean interactive = !System.getProperty(
			"ewa.client.connectivity.interactive", "true")
			.equalsIgnoreCase("false");

	private static ResponseErrorHandler instance;

	private Map<String, Class> responseCodeMappings = new HashMap<String, Class>();

	private Class defaultMapping;

	private ResponseErrorHandler() {

		// Interactive mode maps many codes to handlers that may show dialogs. The non-interactive
		// branch registers only redirects, 454, 457 and a default handler, so every other code
		// goes to that default.
		if (interactive) {
			registerHandler(-1, DeadEndResponseHandler.class);
			registerHandler(CONNECTION_ERROR_RESPONSE, RetryConnectionHandler.class);

			registerHandler(301, PermanentRedirectionHandler.class);
			// Whether a 302 gets the SiteMinder-aware handler is decided once, when the singleton
			// is built.
			if (new SiteMinderSettingsClientSide().isSiteMinderActive()) {
				registerHandler(302, SiteMinderAwareTemporaryRedirectionHandler.class);
			} else {
				registerHandler(302, TemporaryRedirectionHandler.class);
			}
			registerHandler(303, PermanentRedirectionHandler.class);
			registerHandler(304, PermanentRedirectionHandler.class);
			registerHandler(305, PermanentRedirectionHandler.class);

			registerHandler(400, DeadEndResponseHandler.class);
			registerHandler(401, DeadEndResponseHandler.class);
			registerHandler(402, DeadEndResponseHandler.class);
			registerHandler(403, RetryResponseHandler.class);
			registerHandler(404, RetryResponseHandler.class);
			registerHandler(405, DeadEndResponseHandler.class);
			registerHandler(406, DeadEndResponseHandler.class);
			registerHandler(407, DeadEndResponseHandler.class);
			registerHandler(408, RetryResponseHandler.class);
			registerHandler(409, RetryResponseHandler.class);
			registerHandler(450, DeadEndResponseHandler.class);
			registerHandler(451, RetryResponseHandler.class);
			registerHandler(453, RetryResponseHandler.class);
			registerHandler(454, TokenExchangeResponseHandler.class);
			registerHandler(455, RetryResponseHandler.class);
			registerHandler(456, DeadEndResponseHandler.class);
			registerHandler(457, LicenseLockResponseHandler.class);
			registerHandler(458, DeadEndResponseHandler.class);
			registerHandler(459, DeadEndResponseHandler.class);
			registerHandler(460, DeadEndResponseHandler.class);
			registerHandler(461, DeadEndResponseHandler.class);
			registerHandler(500, RetryResponseHandler.class);
			registerHandler(501, RetryResponseHandler.class);
			registerHandler(502, RetryResponseHandler.class);
			registerHandler(503, RetryResponseHandler.class);
			registerHandler(504, RetryResponseHandler.class);
			registerHandler(505, DeadEndResponseHandler.class);
			registerHandler(550, RetryResponseHandler.class);
			registerHandler(551, RetryResponseHandler.class);
			registerHandler(552, RetryResponseHandler.class);
			registerHandler(553, RetryResponseHandler.class);
			registerHandler(554, RetryResponseHandler.class);
			registerHandler(555, RetryResponseHandler.class);
			registerHandler(556, RetryResponseHandler.class);
			registerHandler(558, RetryResponseHandler.class);
			registerHandler(559, RetryResponseHandler.class);
			registerHandler(560, RetryResponseHandler.class);
		} else {
			// Interactive is disabled so behave in a very automated manner,
			// i.e. no pop up model dialogs will appear!
			registerHandler(-1, LoadTestResponseHandler.class);
			registerHandler(301, PermanentRedirectionHandler.class);
			registerHandler(302, TemporaryRedirectionHandler.class);
			registerHandler(303, PermanentRedirectionHandler.class);
			registerHandler(304, PermanentRedirectionHandler.class);
			registerHandler(305, PermanentRedirectionHandler.class);
			registerHandler(454, TokenExchangeResponseHandler.class);
			registerHandler(457, AutoLicenseLockResponseHandler.class);

		}

	}

	/**
	 * Lazily creates the single instance; synchronized so that two threads cannot each build one.
	 */
	public synchronized static ResponseErrorHandler getInstance() {
		if (instance == null) {
			instance = new ResponseErrorHandler();
		}
		return instance;
	}

	/**
	 * Registers the specified Class to be used upon receiving the passed in
	 * responseCode.
	 * 
	 * When registering a handler with responseCode -1 the HandlerClass may not be null
	 * @param responseCode A responseCode between -1 and 599 inclusive (except 200), or 999.  -1 is special meaning to use as a "default"
	 * handler. 999 is special meaning to use as a handler when "cannot connect to end point" type errors occur.
	 * @param handlerClass A Class which implements the ResponseHandler interface, if the handlerClass is null
	 * then whatever handler was previously registered for the specified response code will be removed.
	 * @throws IllegalArgumentException if the responseCode is out of range or handlerClass does not implement ResoponseHandler.
	 */
	public void registerHandler(int responseCode, Class handlerClass)
			throws IllegalArgumentException {
		// Allowed codes are -1 through 599 except 200, plus 999; -1 is the default handler and 999
		// marks connection errors.
		if ((responseCode < -1 || responseCode >= 600 || responseCode == 200) && responseCode != CONNECTION_ERROR_RESPONSE) {
			throw new IllegalArgumentException("Invalid response code "
					+ responseCode + " can not be handled!");
		}else if(responseCode == -1 && handlerClass == null){
			throw new IllegalArgumentException("When registering default handler, handler class must not be null!");
		}else if(handlerClass != null && ! ResponseHandler.class.isAssignableFrom(handlerClass)){
			throw new IllegalArgumentException("Handler class must implement the ResponseHandler interface!");
		}else if(handlerClass == getClass()){
			throw new IllegalArgumentException("Invalid handler class!");
		}else{
			if(responseCode == -1){
				//registering default handler
				logger.debug("Registering " + handlerClass +  " as default handler");
				defaultMapping = handlerClass;
			}else if(handlerClass == null){
				logger.debug("removing handler for response code " + responseCode);
				// Codes are keyed as decimal strings, e.g. 404 becomes "404"; lookups must use the
				// same form.
				responseCodeMappings.remove("" + responseCode);
			}else{
				logger.debug("setting handler class " + handlerClass.getName() + " for response code " + responseCode);
				responseCodeMappings.put("" + responseCode , handlerClass);
			}
		}
	}

	/**
	 * If no direct handler match for the response code is found the registered
	 * default handler will be used to handle the response code.
	 */
	public HttpURLConnection handleResponse(int responseCode,
			EwaHttpUrlConnection conn) throws IOException {
		
		ResponseHandler h;
		Class handler = responseCodeMappings.get(""+responseCode);
		// Codes with no direct entry fall back to the default; -1 cannot be registered as null, so
		// a default exists once the constructor has run.
		if(handler == null){
			logger.warn("No direct handler match for response code " + responseCode + " found, using default handler.");
			handler = defaultMapping;
		}
		
		try {
			// A new handler instance is made for every response, so handlers keep no state between
			// calls through this class.
			h = (ResponseHandler) handler.getConstructor().newInstance();
		} catch (Exception e) {			
			String msg = "Unable to instantiate response handler class "
					+ handler.getName() + " for error code " + responseCode
					+ ", giving up!";
			logger.error(msg,e);
			
			// A handler that cannot be created ends the request as a DeadEndException carrying the
			// response code.
			throw new DeadEndException(msg, responseCode, conn);
		} 
		logger.debug("Handling HTTP response code " + responseCode + " with handler class " + handler.getName());
		return h.handleResponse(responseCode, conn);
	}

}
