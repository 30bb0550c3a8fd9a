/*
 * A CommunicationException subtype that adds no state and passes everything to its base.
 */
package com.hp.tis.ewo.clienttools.connectivity;

import java.net.HttpURLConnection;

public class UserCanceledException
        extends CommunicationException
{
        public UserCanceledException(String msg, int causeResponseCode, HttpURLConnection causeConn)
        {
                super(msg, causeResponseCode, causeConn);
        }
}
