/*
 * Immutable holder for a session id, license id and token, compared by all three fields.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

class SessionInformation {
	private final String sessionId;
	private final String licenseId;
	private final String token;
	
	public SessionInformation(String sessionId, String licenseId, String token){
		this.sessionId = sessionId;
		this.licenseId = licenseId;
		this.token = token;
	}

	/**
	 * @return Returns the licenseId.
	 */
	public final String getLicenseId() {
		return licenseId;
	}

	/**
	 * @return Returns the sessionId.
	 */
	public final String getSessionId() {
		return sessionId;
	}

	/**
	 * @return Returns the token.
	 */
	public final String getToken() {
		return token;
	}

	public boolean equals(Object cmp){
		if(! (cmp instanceof SessionInformation)){
			return false;
		}else{
			SessionInformation si = (SessionInformation)cmp;
			return compareString(si.sessionId, sessionId) && compareString(si.licenseId,licenseId) && compareString(si.token,token);
		}		
	}
	
	/**
	 * Two nulls count as equal. A null against a non-null is unequal in either order, because
	 * one.equals runs only when one is non-null.
	 */
	private boolean compareString(String one, String two){
		return (one == null && two == null) || (one != null && one.equals(two)); 
	}
	
	/**
	 * The hash comes from toString, so equal objects hash alike. For example, sessionId s,
	 * licenseId l and token t hash as the string "l&&s&&t".
	 */
	public int hashCode(){
		return toString().hashCode();
	}
	
	public String toString(){
		return licenseId + "&&" + sessionId + "&&" + token;
	}

}
