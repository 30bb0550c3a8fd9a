package com.hp.tis.ewo.siteminder.forms;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Stores cookies by name. PageDownloader calls prepareRequest before sending and fetchCookies
 * after the request is written.
 */
public interface ICookieManager {

   /**
    * Clears all cookies currently held.
    */
   void clear();

   /**
    * Prepare for an HTTP request by adding cookies to it.
    * @param conn  the HttpURLConnection object
    *              that represents the eventual HTTP request
    */
   void prepareRequest(HttpURLConnection conn);

   /**
    * Retrieve the cookies from the response.
    * @param conn  the HttpURLConnection object
    *              that represents the HTTP response
    */
   void fetchCookies(HttpURLConnection conn);

   /**
    * Set a single cookie value in the cookie table.
    * @param name  the cookie name
    * @param value  the cookie value
    */
   void setCookie(String name, String value);

   /**
    * Copy all the cookies in this CookieManager
    * to another CookieManager object.
    * @param dest  where to copy cookies to
    * @return The number of cookies copied.
    */
   int copyCookiesTo(ICookieManager dest);

   /**
    * Get the stored cookies.
    * @return a map of cookie names to values.
    */
   Map<String, String> getCookies();

}
