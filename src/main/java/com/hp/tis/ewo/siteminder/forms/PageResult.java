package com.hp.tis.ewo.siteminder.forms;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.w3c.dom.Document;

/**
 * This class encapsulates the results of downloading a page,
 * returning both the DOM Document and the HTTP connection.
 *
 */
public class PageResult {

   Document doc;
   HttpURLConnection conn;

   /**
    * Both arguments are stored without checks.
    */
   public PageResult(Document doc, HttpURLConnection conn) {
      this.doc = doc;
      this.conn = conn;
   }

   /**
    * @return The URL Connection for this page
    */
   public URLConnection getConn() {
      return conn;
   }

   /**
    * @return The content of this page as a DOM Document object.
    */
   public Document getDoc() {
      return doc;
   }
}
