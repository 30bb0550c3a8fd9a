/*
 * Wraps a RequestEnvelope with an application name and URL, forwarding all payload and cache calls
 * to it; the two extra fields take no part in equals, hashCode or toString.
 */
package com.hp.tis.ewo.services.request;

import java.io.Serializable;

/**
 * Small wrapper that adds the application name and the URL to a request envelope.
 * 
 */
public class ExtendedRequestEnvelope {

    private final String application;
    private final String url;
	private final RequestEnvelope requestEnvelope;

	/**
	 * There is no null check; a null requestEnvelope makes equals, hashCode and every delegating
	 * method throw NullPointerException.
	 */
	public ExtendedRequestEnvelope(String application, String url, RequestEnvelope requestEnvelope) {
		super();
		this.requestEnvelope = requestEnvelope;
        this.application = application;
        this.url = url;
	}

    public String getApplication() {
        return application;
    }

    public String getUrl() {
        return url;
    }

    /**
     * RequestEnvelope does not override equals, so two wrappers are equal only when they hold the
     * same envelope instance, whatever their application or URL.
     */
    public boolean equals(Object obj) {
		// Only another wrapper can be equal, so equals stays symmetric.
		return obj instanceof ExtendedRequestEnvelope
				&& requestEnvelope.equals(((ExtendedRequestEnvelope) obj).requestEnvelope);
	}

	public String getCacheKey() {
		return requestEnvelope.getCacheKey();
	}

	public long getCacheTTL() {
		return requestEnvelope.getCacheTTL();
	}

	public Serializable getPayload() {
		return requestEnvelope.getPayload();
	}

	public int hashCode() {
		return requestEnvelope.hashCode();
	}

	public boolean isCacheable() {
		return requestEnvelope.isCacheable();
	}

	public boolean isCompressible() {
		return requestEnvelope.isCompressible();
	}

	/**
	 * The setters change the wrapped envelope itself, so every holder of that RequestEnvelope sees
	 * the change.
	 */
	public void setCacheable(boolean cacheable) {
		requestEnvelope.setCacheable(cacheable);
	}

	public void setCacheKey(String cacheKey) {
		requestEnvelope.setCacheKey(cacheKey);
	}

	public void setCacheTTL(long cacheTTL) {
		requestEnvelope.setCacheTTL(cacheTTL);
	}

	public void setCompressible(boolean compressible) {
		requestEnvelope.setCompressible(compressible);
	}
    
	public String toString() {
		return requestEnvelope.toString();
	}

	public RequestEnvelope getRequestEnvelope() {
		return requestEnvelope;
	}
}
