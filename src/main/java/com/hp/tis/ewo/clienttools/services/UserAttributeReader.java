package com.hp.tis.ewo.clienttools.services;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Read the value of an existing user attribute.
 *
 */
public class UserAttributeReader {
  /**
   * Reads the attribute value from the response header of the server.
   */
	public String getValue(String urlStr, String useridStr, String attribute) {
    String wValue = null;
    try {
      // Userid and attribute go into the query unencoded.
      URL url = new URL(urlStr + "/user?userid=" + useridStr + "&attribute=" + attribute);
      HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
      if (httpConn != null) {
				wValue = httpConn.getHeaderField("x-ewa-userattr");
      }
      // Null when the server sends no x-ewa-userattr header; an IOException also gives null.
      return wValue;
    }
    catch (IOException e) {
      return null;
    }
  }
}
