package com.hp.tis.ewo.clienttools.ewanapi;

import com.hp.tis.ewo.clienttools.ServiceFactory;
import com.hp.tis.ewo.clienttools.connectivity.http.CookieAwareEwaHttpUrlConnection;
import com.hp.tis.ewo.ewanapi.api.AuthenticationChecker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternalAuthenticationChecker extends AuthenticationChecker {
    @Override
	public HttpURLConnection getConnection(URL aUrl) throws IOException {
		HttpURLConnection conn = null;

		// The connection returned by the factory is not kept; the wrapper below opens its own
		// connection to the same URL.
		new ServiceFactory().getConnection(aUrl);
		
        // wrap the connection so that we can see whether we were authenticated
        conn = new CookieAwareEwaHttpUrlConnection(aUrl) {
        	@Override
        	protected synchronized void connectionHook() throws IOException {
        		// check whether last call to connect had an authentication error
        		int code = baseConnection.getResponseCode();
        		
        		// connectionHook in the superclass runs only when the response code is not an
        		// authentication error, so nothing is recorded for a failed login.
        		if (!InternalAuthenticationChecker.this.isAuthenticationError(code))
        		{
        			// only call connectionHook when no error
        			super.connectionHook();
        		}
        	}
        	
        	// the trigger is always reported as initialized
        	@Override
        	public boolean isTriggerInitialized() {
        		// Always true, so callers never wait for trigger initialization on this
        		// connection.
        		return true;
        	}
        };
		
		return conn;
	}
}
