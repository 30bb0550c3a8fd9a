package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.clienttools.connectivity.http.UrlGenerator;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.siteminder.ISiteMinderSettings;
import com.hp.tis.ewo.siteminder.forms.ICookieManager;
import com.hp.tis.ewo.siteminder.forms.PageDownloader;
import com.hp.tis.ewo.siteminder.forms.PageForm;
import com.hp.tis.ewo.siteminder.forms.SimpleCookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * <b>Title:</b> SiteMinderLogin<br>
 * <b>Description:</b> Class used to authorize with a SiteMinder URL. This can
 * be used by providing a starting URL where the username and password are
 * encoded in the URL or by providing the username and password separately.<br>
 * <br>
 * 
 * <pre>
 *             If a HTTP connection is SiteMinder protected this this method will catch access to the login page
 *             and authenticate for you.
 * 
 *             Supplying the starting URL with the username and password embedded will look like below:
 * 
 *             <code>
 *				<b>
 *				Starting URL = http://sso.example/in/side/area?userid=`username`&password=`password`
 *				</b>
 *			   </code>
 * 
 * </pre>
 */
public class SiteMinderLogin
{
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger( SiteMinderLogin.class );
	
	public static final String PARAM_USERID = "userid";
	public static final String PARAM_PASSWORD = "password";
	
	private PageDownloader pd;

	private String username;
	private String password;
	
	private String cookieName;
	private String cookieData;
	
	private String startUrlWithCredentials;
	
	private boolean reconnectAfterSiteminder = false;
	private String[] removeUrlParamsOnReconnect = null;

	private final ISiteMinderSettings smSettings;
	
	/**
     * Constructor for the <code>SiteMinderLogin</code> class.
     * 
     * @param startUrlWithCredentials The authentication URL from which you can start to authenticate.
     * The credentials MUST be in the query string like below:
     * 
     * <code>
	 *		<b>
	 *			http://sso.example/in/side/area?userid=`username`&password=`password`
	 *		</b>
	 *	   </code>
	 * 
     */
	public SiteMinderLogin( ISiteMinderSettings smSettings, String startUrlWithCredentials )
	{
		this.startUrlWithCredentials = startUrlWithCredentials;
		this.smSettings = smSettings;
	}
	
	/**
	 * Constructor for the <code>SiteMinderLogin</code> class.
	 * 
	 * @param username
	 *            The username to access the SiteMinder protected page.
	 * @param password
	 *            The password to access the SiteMinder protected page.
	 */
	public SiteMinderLogin( ISiteMinderSettings smSettings, String username, String password )
	{
		this.username = username;
		this.password = password;
		this.smSettings = smSettings;
	}
	
	/**
	 * Method to parse a URL's query string and extract the supplied
	 * credentials.
	 * 
	 * @param url
	 *            The URL that failed the first connection attempt.
	 */
	private void parseCredentials( URL url )
	{
		try
		{
			if( startUrlWithCredentials != null )
			{
				// A configured start URL takes precedence over the URL passed in, which is then
				// ignored.
				url = new URL( startUrlWithCredentials );
			}
			
			final String wholeQuery = url.getQuery();
			String query = null;

			if( wholeQuery != null )
			{
				// Pairs are split at '&' and then at '='. For example "userid=a%40b&password=x"
				// gives username "a@b" and password "x".
				final String[] queries = wholeQuery.split( "&" );
				
				for( int i = 0, queriesLength = queries.length; i < queriesLength; i++ )
				{
					query = queries[ i ];
					String[] nameValue = query.split( "=" );
					if( nameValue[ 0 ].equals( PARAM_USERID ) )
					{
						username = URLDecoder.decode( nameValue[ 1 ] );
					}
					else if( nameValue[ 0 ].equals( PARAM_PASSWORD ) )
					{
						password = URLDecoder.decode( nameValue[ 1 ] );
					}
					else if( nameValue[ 0 ].equals( "smscn" ) )
					{
						// Unlike the credentials, the cookie name and data are stored without URL
						// decoding.
						cookieName = nameValue[ 1 ];
					}
					else if( nameValue[ 0 ].equals( "smsdata" ) )
					{
						cookieData = nameValue[ 1 ];
					}
				}
			}
		}
		catch( MalformedURLException e )
		{
			// A malformed start URL leaves the fields unchanged, so go() then finds whatever
			// credentials were already set, or none.
			return;
		}
	}
	
	/**
	 * Method used to retrieve the <code>PageDownloader</code> object used by this
	 * <code>SiteMinderLogin</code> class.
	 * 
	 * @return PageDownloader object used by this SiteMinderLogin class
	 */
	public PageDownloader getPd()
	{
		return pd;
	}
	
	/**
	 * Returns the URL-decoded value of the first "smsdata" parameter, or null when there is no
	 * query or no such parameter.
	 */
	public static String getSiteMinderSessionData( URL url ) {
		String wholeQuery = url.getQuery();
		String query = null;

		if ( wholeQuery != null ) {
			String[] queries = wholeQuery.split( "&" );
			
			for( int i = 0, queriesLength = queries.length; i < queriesLength; i++ ) {
				query = queries[ i ];
				String[] nameValue = query.split( "=" );
				
				if ( nameValue[ 0 ].equals( "smsdata" ) ) {
					return URLDecoder.decode( nameValue[1] );
				}
			}
		}
		
		return null;
	}
	
	/**
	 * @return The cookie manager that was finally used for SiteMinder;
	 *
	 */
	public ICookieManager getCookieManager() {
		// pd is only created inside go() once credentials are found, so this needs such a go()
		// call first.
		return this.pd.getCookieManager();
	}
	
	/**
	 * Check, if the server response was a redirect to login page.
	 * 
	 * @param conn the connection whose response is checked
	 * 
	 * @return true if the response redirects to a URL matching the SiteMinder authentication pattern
	 */
	public static boolean isRedirectionToSiteMinderLoginPage( ISiteMinderSettings smSettings, HttpURLConnection conn )
	{
		try
		{
			// Only a 302 counts as a login redirect. 301, 303 and 307 return false. This call also
			// sends the request if it has not been sent yet.
			if( conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP )
			{
				return false;
			}
			URL url = conn.getURL();
			try
			{
				// Location is resolved against the request URL, so relative redirect targets work.
				// String.matches requires the pattern to match the whole URL.
				URL locationUrl = new URL( url, conn.getHeaderField( "Location" ) );
				
				// If it is not SiteMinder URL, then return false;

				if( !locationUrl.toString().matches( smSettings.getAuthURLPattern() ) )
				{
					return false;
				}
				
				return true;
			}
			catch( MalformedURLException e )
			{
				return false;
			}
		}
		catch( Exception e )
		{
			// Any other failure, such as an I/O error while reading the response, is reported as
			// "no redirect".
			return false;
		}
	}
	
	/**
	 * Method used check if SiteMinder login is required for this
	 * <code>SiteMinderLogin</code> object. If SiteMinder login is required it
	 * will log the user on.
	 * 
	 * @param conn
	 *            The current HttpURLConnection object.
	 * 
	 * @return boolean indicating if <code>go</code> was successful or not.
	 */
	public boolean go( HttpURLConnection conn )
	{
		if ( !isRedirectionToSiteMinderLoginPage( smSettings, conn ) ) {
			return false;
		}
		
		// Clear the cookie values from an earlier call so they cannot enable cookie login unless
		// parseCredentials sets them again.
		cookieName = null;
		cookieData = null;
		
		URL firstUrl = conn.getURL();
		URL url = conn.getURL();
		URL locationUrl = null;
		try
		{
			locationUrl = new URL( url, conn.getHeaderField( "Location" ) );
		}
		catch( MalformedURLException e )
		{
			return false;
		}
		
		// Credentials are taken from the URL only when no username was supplied. With a
		// constructor username, cookie login is never attempted.
		if( username == null || username.length() == 0 )
		{
			parseCredentials( firstUrl );
		}
		
		// initialize username/password SiteMinder login
		boolean usernameAndPasswordSet = false;
		// initialize cookie SiteMinder login
		boolean cookieNameAndCookieDataSet = false;
		
		// Username and password take precedence over the cookie pair. If both are incomplete, no
		// login is attempted.
		if( username != null && username.length() != 0 && password != null && password.length() != 0 )
		{
			usernameAndPasswordSet = true;
		}
		else if( cookieName != null && cookieName.length() != 0 && cookieData != null && cookieData.length() != 0 )
		{
			cookieNameAndCookieDataSet = true;
		}
		else
		{
			// no credentials therefore we are logged off
			return false;
		}
		
		// Each call starts a fresh cookie manager, and getPd and getCookieManager return the one
		// from the most recent call.
		pd = new PageDownloader( new SimpleCookieManager() );
		
		try
		{
			if( usernameAndPasswordSet )
			{
				final Document doc = pd.getPage( locationUrl );
				
				// invoke the form parser to retrieve the parsed form
				final PageForm pageForm = PageForm.parseForm( locationUrl, doc, smSettings.getForm() );
				
				// set the username as a form value
				pageForm.setValue( smSettings.getFormUser(), username );
				
				// set the password as a form value
				pageForm.setValue( smSettings.getFormPassword(), password );
				
				// submit the pageForm
				pageForm.submit( pd, false );
				
				// A successful form login answers with a 302. Any other code is treated as
				// rejected credentials.
				if( pd.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP )
				{
					return false;
				}
				
				try
				{
					locationUrl = new URL( pd.getConn().getURL(), pd.getLocation() );
				}
				catch( MalformedURLException e )
				{
					return false;
				}
			}
			else if( cookieNameAndCookieDataSet )
			{
				pd.getCookieManager().setCookie( cookieName, cookieData );
			}
			
			// dummy URL to request, therefore redirect to required destination
			try
			{
				// The absolute path replaces the path and query of firstUrl but keeps its
				// protocol, host and port.
				URL dummyLocationUrl = new URL( firstUrl , "/EWA-net/dummyForSiteMinder.htm" );
				pd.getPage( dummyLocationUrl, false );
			}
			catch (MalformedURLException e)
			{
				return false;
			}
			
			// Login counts as successful only when the final request returns 200.
			if( pd.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				logger.info( "Response code = " + pd.getResponseCode() + " Location = " + pd.getLocation() );
				return false;
			}			
			
			if ( reconnectAfterSiteminder ) {
				if ( removeUrlParamsOnReconnect != null ) {
					// reparse url to remove some url parameters
					UrlGenerator urlGenerator = UrlGenerator.parse( firstUrl );
					
					for ( int i=0; i<removeUrlParamsOnReconnect.length; i++ ) {
						urlGenerator.removeParameter( removeUrlParamsOnReconnect[i] );
					}
					
					firstUrl = urlGenerator.generate();
				}
				
				pd.getPage( firstUrl, false );
			}
			
			return true;
		}
		catch( TransformerException te )
		{
			logger.error( "SiteMinder Login Error: " + te, te );
		}
		catch( IOException ioe )
		{
			logger.error( "SiteMinder Login Error: " + ioe, ioe );
		}
		
		return false;
	}

	public boolean isReconnectAfterSiteminder () {
		return reconnectAfterSiteminder;
	}

	/**
	 * If set to TRUE, then an additional reconnection will be made to the source URL being start before siteminder login.
	 * 
	 * @param reConnectAfterSiteminder
	 */
	public void setReconnectAfterSiteminder ( boolean reConnectAfterSiteminder ) {
		this.reconnectAfterSiteminder = reConnectAfterSiteminder;
	}
	
	public String[] getRemoveUrlParamsOnReconnect () {
		return removeUrlParamsOnReconnect;
	}

	/**
	 * Defines the list of query parameter, which shall be removed from reconnect URL.
	 * This way the application can influence the result to not get the same URL, which
	 * was redirected to resource sign in page before.
	 * 
	 * @param removeUrlParamsOnReconnect
	 */
	public void setRemoveUrlParamsOnReconnect ( String[] removeUrlParamsOnReconnect ) {
		this.removeUrlParamsOnReconnect = removeUrlParamsOnReconnect;
	}
}
