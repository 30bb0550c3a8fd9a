package com.hp.tis.ewo.clienttools.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Some settings made on a HttpURLConnection can later no longer be retrieved from that connection.
 * 
 * All settings done on an EwaHttpUrlConnection are therefore saved to this class and are re-applied
 * when needed as if those settings were made on a fresh connection.
 * 
 *
 */
public class RequestSettings implements Serializable{

	private static final long serialVersionUID = 867086443897087023L;
	
	private boolean allowUserInteractionValue;
	private boolean allowUserInteractionSet = false;
	
	private boolean defaultUseCachesValue;
	private boolean defaultUseCachesSet = false;
	
	private boolean doInputValue;
	private boolean doInputSet = false;
	
	private boolean doOutputValue;
	private boolean doOutputSet = false;
	
	private long ifModifiedSinceValue;
	private boolean ifModifiedSinceSet = false;
	
	private String requestMethodValue;
	private boolean requestMethodSet = false;
	
	private Map<String, String> requestProperties;
	
	private boolean useCachesValue;
	private boolean useCachesSet = false;
	
	private RepeatableOutputStream outStream;
	
	/**
	 * Re-Applies all the settings stored to this object on the passed in HttpConnection.
	 */
	public void reApplySettings(HttpURLConnection conn) throws IOException {
		// Headers go on first; every other setting is applied only if its setter was called, so
		// defaults of a fresh connection stay untouched.
		if(requestProperties != null){
			Iterator i = requestProperties.keySet().iterator();
			while (i.hasNext()) {
				String header = (String)i.next();
				conn.setRequestProperty(header, requestProperties.get(header));
			}
		}
		
		if(allowUserInteractionSet){
			conn.setAllowUserInteraction(allowUserInteractionValue);
		}
		
		if(defaultUseCachesSet){
			conn.setDefaultUseCaches(defaultUseCachesValue);
		}
		
		if(doInputSet){
			conn.setDoInput(doInputValue);
		}
		
		if(ifModifiedSinceSet){
			conn.setIfModifiedSince(ifModifiedSinceValue);
		}
		
		if(requestMethodSet){
			conn.setRequestMethod(requestMethodValue);
		}
		
		if(useCachesSet){
			conn.setUseCaches(useCachesValue);
		}
		
		// doOutput is set last, just before getOutputStream is called on the new connection.
		if(doOutputSet){
			conn.setDoOutput(doOutputValue);
		}
		
		//copy the buffered output contents to the new connection's output stream
		if(outStream != null){
			// Replays all captured body data into the new connection's output stream.
			outStream.repeatOutput(conn.getOutputStream());
		}
	}

	/**
	 * Returns a new OutputStream that will backup all data written to it. The
	 * data can be "repeated" to a new OutputStream upon a reconnect via the
	 * reApplySettings method.
	 */
	public RepeatableOutputStream captureOutput(HttpURLConnection conn) throws IOException {
		OutputStream base = conn.getOutputStream();
		// Only the first call wraps a stream; later calls return the same wrapper, and the stream
		// fetched from conn is then unused.
		if(outStream == null){
			outStream = new RepeatableOutputStream(base);
		}
		
		return outStream;
	}

	public void setAllowUserInteraction(boolean value) {
		allowUserInteractionSet = true;
		allowUserInteractionValue = value;
	}

	public void setDefaultUseCaches(boolean value) {
		defaultUseCachesSet = true;
		defaultUseCachesValue = value;
	}

	public void setDoInput(boolean flag) {
		doInputSet = true;
		doInputValue = flag;
	}

	public void setDoOutput(boolean flag) {
		doOutputSet = true;
		doOutputValue = flag;
	}

	public void setIfModifiedSince(long value) {
		ifModifiedSinceSet = true;
		ifModifiedSinceValue = value;
	}

	public void setRequestMethod(String value) {
		requestMethodSet = true;
		requestMethodValue = value;
	}

	public void setRequestProperty(String key, String value) {
		if(requestProperties == null) requestProperties = new HashMap<String, String>();
		requestProperties.put(key, value);
	}

	public void addRequestProperty(String key, String value) {
		if(requestProperties == null) requestProperties = new HashMap<String, String>();
		// Adding to a header that already has a non-empty value joins them with a comma, e.g. "a"
		// then "b" gives "a,b".
		String oldValue = requestProperties.get(key);
		if(oldValue != null && oldValue.length() > 0){
			requestProperties.put(key, oldValue + "," + value);
		}else{
			requestProperties.put(key, value);
		}
	}

	public void setUseCaches(boolean value) {
		useCachesSet = true;
		useCachesValue = value;
	}

	
	public int getSentSize(){
		return (outStream != null) ? outStream.getCapturedSize() : 0;  
	}
	public boolean isPostRequestMethod() {
		// Compares without regard to case, and is false when no method was set.
		return "POST".equalsIgnoreCase(requestMethodValue);
	}

}
