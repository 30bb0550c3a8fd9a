/*
 * A CommunicationException subtype that adds no state; it forwards message, response code and
 * connection unchanged.
 */
package com.hp.tis.ewo.clienttools.connectivity;

import java.net.HttpURLConnection;

public class RedirectionFollowLimitExceededException
        extends CommunicationException
{
        public RedirectionFollowLimitExceededException(String msg, int causeResponseCode, HttpURLConnection causeConn)
        {
                super(msg, causeResponseCode, causeConn);
        }
}
