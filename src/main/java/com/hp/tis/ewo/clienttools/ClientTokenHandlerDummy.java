package com.hp.tis.ewo.clienttools;

import java.io.IOException;
import java.net.URLConnection;

/** 
 * A dummy client token handler which simulates a TCP transfer of an access 
 * token by adding just a fixed port to the HTTP header.
 * This specific implementation is recommended for use in the following scenarios:
 * <ul><li>running on own client on heavy loaded servers</li>
 * <li>if the local machine has no open UDP ports available</li>
 * <li>if the local machine has no free TCP ports availabe</li></ul>
 * 
 */
public class ClientTokenHandlerDummy implements ClientTokenHandler
{

    /** Default visibility protected.*/
    protected ClientTokenHandlerDummy()
    {

        // Both methods always send fixed values, so no socket is ever opened.
        super();
        // no specific constructor is required here.
    }

    /** See specification in ClientTokenHandler.
     * @see ClientTokenHandler#prepareTokenRequest(java.net.URLConnection)
     */
    public void prepareTokenRequest(URLConnection conn)
        throws IOException
    {
        // Just add a fixed port as a property to the header
        conn.setRequestProperty(
            HTTP_HEADER_TOKEN_TRANSFER_PORT,
            (new Integer(9999)).toString());
    }

    /** See specification in ClientTokenHandler
     * @see ClientTokenHandler#prepareTokenCheck(java.net.URLConnection)
     */
    public void prepareTokenCheck(URLConnection conn)
        throws IOException
    {
        // Just add a dummy access token as a property to the header
        conn.setRequestProperty(
            HTTP_HEADER_ACCESS_TOKEN_VALUE,
            "DUMMYTOKENINFORMATIONDUMMYTOKENINFORMATION");
    }

}
