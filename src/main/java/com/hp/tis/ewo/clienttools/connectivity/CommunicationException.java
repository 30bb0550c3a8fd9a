/*
 * Abstract base for communication failures, raised as checked IOExceptions. Each one carries the
 * HTTP response code and the HttpURLConnection tied to the failure. A handler can catch one type
 * and still inspect the failing exchange.
 */
package com.hp.tis.ewo.clienttools.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class CommunicationException
        extends IOException
{
        public static final int CONNECTION_ERROR_RESPONSE = 999;

        private final int causeResponseCode;
        private final HttpURLConnection causeConn;

        public CommunicationException(String msg, int causeResponseCode, HttpURLConnection causeConn)
        {
                super(msg);
                this.causeResponseCode = causeResponseCode;
                this.causeConn = causeConn;
        }

        public HttpURLConnection getBaseConnection()
        {
                return this.causeConn;
        }

        public int getCauseResponseCode()
        {
                return this.causeResponseCode;
        }
}
