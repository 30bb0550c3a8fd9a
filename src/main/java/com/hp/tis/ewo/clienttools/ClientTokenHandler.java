package com.hp.tis.ewo.clienttools;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Specifies the interface to handle Client and Server side Token transfers.
 * This interface must be implemented for different client types.
 * The Factory ClientTokenHandlerFactory provides an appropriate instance.
 * 
 */
public interface ClientTokenHandler
{
    /** This is the name which provides the TCP-Port-Number to the Server
        over the Http header. */
    final static String HTTP_HEADER_TOKEN_TRANSFER_PORT = "TCP-Token-Transfer-Port";
    /** This is the name which provides the Socket Address to the Server
    over the Http header. */
    final static String HTTP_HEADER_TOKEN_TRANSFER_SOCKET_ADDRESS = "TCP-Token-Transfer-Socket-Address";

    /** Fixed header name for access token. */
    final static String HTTP_HEADER_ACCESS_TOKEN_VALUE = "Access-Token";

    /**
     * Tries to inform the Client about the Configuration available on this Machine as well 
     * as trying to retrieve the Security Token from the Server Side through TCP. 
     * 
     * @param conn  The HttpURL Connection which is used to access the Server. 
     * This method will request from the connection the first header information.
     * If at any moment the connection cannot be obtained an IOException should 
     * be thrown to inform the server that the request has failed.
     * @see ClientTokenHandler#prepareTokenCheck(URLConnection conn)
     * this inform the Server about the Configuration available on this Machine as 
     * well as trying to retrieve the Security Token from the Server Side through TCP
     * 
     * This method will request from the connection the first header information.
     * This method will request from the TokenManager the Security Token and add
     * the Information to the Header of the Request
     *  
     * <br><b>Effects:</b>
     * @throws IOException if at any time the connection cannot be obtained
     *
     */
    void prepareTokenRequest(URLConnection conn) throws IOException;

    /**
     * Checks other server token related mechanisms based on http.
     * @param conn The HttpURL Connection which is used to access the Server. This method will request
     * from the connection the first header information.
     * This method will request from the TokenManager the Security Token and add
     * the Information to the Header of the Request
     * <br><b>Effects:</b>
     * @throws IOException if at any time the connection cannot be obtained
     */
    void prepareTokenCheck(URLConnection conn) throws IOException;
}
