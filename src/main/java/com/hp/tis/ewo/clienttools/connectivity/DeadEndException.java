/*
 * A CommunicationException subtype that adds no state and passes everything to its base.
 */
package com.hp.tis.ewo.clienttools.connectivity;

import java.net.HttpURLConnection;

public class DeadEndException
        extends CommunicationException
{
        public DeadEndException(String msg, int causeResponseCode, HttpURLConnection causeConn)
        {
                super(msg, causeResponseCode, causeConn);
        }
}
