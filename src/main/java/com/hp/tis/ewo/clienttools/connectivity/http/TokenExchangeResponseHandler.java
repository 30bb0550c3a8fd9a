/*
 * Performs a token handshake outside HTTP, started by an HTTP response. The server names a TCP
 * port in a response header. The client connects to that port on the same host, reads a token,
 * answers with an acknowledge string, and then repeats the original request on a new connection
 * that carries the token in the Access-Token header. Failures while connecting, reading or writing
 * close the socket if it is open and return what RetryResponseHandler produces for response code
 * 455, instead of throwing.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.UnknownHostException;

public class TokenExchangeResponseHandler implements com.hp.tis.ewo.clienttools.connectivity.http.ResponseHandler {

	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(TokenExchangeResponseHandler.class);

	public static final String HTTP_HEADER_TOKEN_TRANSFER_PORT = "TCP-Token-Transfer-Port";

    public static final String HTTP_HEADER_ACCESS_TOKEN_VALUE = "Access-Token";

    public static String ACKNOWLEDGE_STRING = "Token_Received";
	
    private static final int SOCKET_TIMEOUT = 20000;
    
    public HttpURLConnection handleResponse(int responseCode, EwaHttpUrlConnection conn) throws IOException { 
    	logger.debug("Handling response for token exchange process from HTTP response code " + responseCode);
    	logger.debug("Handling Token Exchange for response " + responseCode);
    	// getHeaderFieldInt yields -1 when the header is missing or is not an integer, and the
    	// check below treats that like any port under 10.
    	int port = conn.baseConnection.getHeaderFieldInt(HTTP_HEADER_TOKEN_TRANSFER_PORT, -1);
    	if (port < 10) {
    		logger.info("Port number can not be retrieved, showing retry option to user (" + port + ")");
    		return new RetryResponseHandler().handleResponse(455, conn);
    	}
    	String host = conn.baseConnection.getURL().getHost();
    	logger.debug("Connecting client to server port " + port + " on host " + host);
    	// Ports above 65534 are also sent to the retry path, so only ports 10 to 65534 reach the
    	// socket.
    	if (host == null || port > 65534) {
    		logger.debug("Invalid port number or host name retrieved, showing retry option to user (" + port + ")");
    		return new RetryResponseHandler().handleResponse(455, conn);
    	}
    	Socket sock;
    	try
    	{
    		sock = new Socket(host,port);
    	}
    	catch (UnknownHostException e){
    		logger.info("Unable to establish TCP connection because Host \"" + host + "\" is unknown.",e);
    		return new RetryResponseHandler().handleResponse(455, conn);
    	}
    	catch (IOException e){
    		logger.info("Unable to establish TCP connection, got IOException.",e);
    		return new RetryResponseHandler().handleResponse(455, conn);
    	}
    	// Limits the blocking read below to 20000 ms; a timeout surfaces as an IOException and
    	// leads to the retry path.
    	sock.setSoTimeout(SOCKET_TIMEOUT);
    	logger.debug("Receiving token from Server.");
        InputStream is;
        String token = null;
        int bytesRead = 0;
        byte[] buffer = new byte[1000];
        try {
			is = sock.getInputStream();
		} catch (IOException e) {
			logger.info("Was not able to retrieve Socket Input Stream.",e);
			sock.close();
			return new RetryResponseHandler().handleResponse(455, conn);
		}
        try {
        	// The token comes from a single read call of at most 1000 bytes and is decoded with
        	// the platform default charset.
        	bytesRead = is.read(buffer);
        	// read returns -1 at end of stream. Turning that into an EOFException sends it through
        	// the same retry handling and keeps -1 out of the String constructor.
        	if (bytesRead < 0) {
        		throw new EOFException("Token server closed the socket before sending a token");
        	}
		} catch (IOException e) {
			logger.info("IOException occurred while listening for clientTokenHandlerClient`s acknowledge" + e,e);
			sock.close();
			return new RetryResponseHandler().handleResponse(455, conn);
		}
		token = new String(buffer,0,bytesRead);
		logger.debug("Token received, sending Acknowledge back...");
        OutputStream out;
        try {
			out = sock.getOutputStream();
		} catch (IOException e) {
			logger.info("Was not able to retrieve Socket Output Stream.",e);
			sock.close();
			return new RetryResponseHandler().handleResponse(455, conn);
		}
        try {
        	out.write(ACKNOWLEDGE_STRING.getBytes());
		} catch (IOException e) {
			logger.info("Was not able to send token to socket OutputStream.",e);
			sock.close();
			return new RetryResponseHandler().handleResponse(455, conn);
		}
        logger.debug("Closing socket");
		sock.close();
		logger.debug("Creating new Connection");
		// The token travels as a request header on a fresh connection to the same URL, and
		// reConnect continues the exchange from there.
		HttpURLConnection conn_new = conn.getBaseHttpConnection(conn.getURL());
		conn_new.addRequestProperty(HTTP_HEADER_ACCESS_TOKEN_VALUE, token);
        logger.debug("Retrying request...");
		return conn.reConnect(conn_new);
    }
}
