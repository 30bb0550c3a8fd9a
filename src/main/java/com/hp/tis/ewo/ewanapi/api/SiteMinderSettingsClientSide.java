/*
 * Loads SiteMinder form-login settings from the server's configuration through XMLValueReader. The
 * server is addressed by the protocol, host, port and first path segment of a given URL, together
 * with that URL's userid query parameter. The URL constructor loads the settings only while the
 * inherited initialized flag is unset, and sets the flag afterwards. The no-argument constructor
 * relies on that flag and throws IllegalStateException if it was never set.
 */
package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.clienttools.connectivity.http.UrlGenerator;
import com.hp.tis.ewo.clienttools.services.XMLValueReader;
import com.hp.tis.ewo.siteminder.SiteMinderSettingsImpl;

import java.net.URL;
import java.util.StringTokenizer;

public class SiteMinderSettingsClientSide extends SiteMinderSettingsImpl {

	public SiteMinderSettingsClientSide ( URL original ) {
		if ( initialized ) return;
		initialize( original );
		initialized = true;
	}
	
	public SiteMinderSettingsClientSide() throws IllegalStateException {
		if ( !initialized ) {
			throw new IllegalStateException( "Settings were never initialized" );
		}
	}
	
	protected void initialize ( URL url ) {
		int port = url.getPort();
		// -1 means the URL gives no explicit port; getDefaultPort then supplies 443 for https or
		// 80 for http.
		if (port == -1) port = url.getDefaultPort();
		String path = url.getPath();
		StringTokenizer st = new StringTokenizer( path, "/" );;

		if ( st.hasMoreTokens() ) {
			// only the first part is relevant
			path = st.nextToken();
		}
		
		XMLValueReader vR = new XMLValueReader();
		String urlStr = url.getProtocol() + "://" + url.getHost() + ":" + port + "/" + path;
		UrlGenerator ugn = UrlGenerator.parse( url );
		String userId = ugn.getParameterItem( ugn.getParameters(), "userid" );
		
		String xmlValues[] = vR.getValues( userId, urlStr, "core_cfg.AccessGateway.SiteMinder", new String[] {
				"core_cfg.AccessGateway.SiteMinder.siteMinderEnabled", 
				"core_cfg.AccessGateway.SiteMinder.authURLPattern",
				"core_cfg.AccessGateway.SiteMinder.form",
				"core_cfg.AccessGateway.SiteMinder.formUser",
				"core_cfg.AccessGateway.SiteMinder.formPassword",
				"core_cfg.AccessGateway.SiteMinder.formSubmit",
				"core_cfg.AccessGateway.SiteMinder.formCredCookie",
				"core_cfg.AccessGateway.SiteMinder.sessionCookie"
		} );
		// null when the request fails: the settings then count as missing, as in UrlHelper
		if ( xmlValues == null ) xmlValues = new String[ 8 ];

		// Only the exact string true turns SiteMinder on. A missing value or a failed request
		// leaves it off, and then none of the other settings are applied.
		setSiteMinderActive( String.valueOf( true ).equals( xmlValues[ 0 ] ) );
		if ( isSiteMinderActive() ) {
			setAuthURLPattern( xmlValues[ 1 ] );
			setForm( xmlValues[ 2 ] );
			setFormUser( xmlValues[ 3 ], true );
			setFormPassword( xmlValues[ 4 ], true );
			setFormSubmit( xmlValues[ 5 ] );
			setFormCredCookie( xmlValues[ 6 ], true );
			setSessionCookie( xmlValues[ 7 ], true );
		}
	}

}
