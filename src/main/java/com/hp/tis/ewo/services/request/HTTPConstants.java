package com.hp.tis.ewo.services.request;

/**
 * Constants for the EWO/A service framework
 * 
 */
public interface HTTPConstants {

    /**
     * HTTP request header. Data posted to server is compressed if this header is present.
     */
    public static final String HTTP_REQUEST_HEADER_COMPRESSION_FLAG  = "x-ewa-compressed";
    /**
     * HTTP response header. If this header is present server has sent back compressed data.
     */
    public static final String HTTP_RESPONSE_HEADER_COMPRESSION_FLAG = "x-ewa-compressed";
}
