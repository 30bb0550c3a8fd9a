package com.hp.tis.ewo.siteminder.forms;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.tidy.Configuration;
import org.w3c.tidy.Tidy;

/**
 * Utility class to help get an HTML page,
 * cleaned up with JTidy
 * 
 */
public class PageDownloader {

   private HttpURLConnection conn = null;
   private ICookieManager cookieManager = null;

   /**
    * constructs a PageDownloader object associated with the given cookie  manager object.
    * @param cookieManager The cookie manager to be passed cookies received and/or to drive the
    *       cookies sent on requests.
    */
   public PageDownloader(ICookieManager cookieManager) {
      this.cookieManager = cookieManager;
   }

   public Document getPage(URL u, boolean parseResponse) throws IOException {
      return getPage(u, null, parseResponse);
   }

   /**
    * Gets the specified page.
    * @param u The URL of the page
    * @return the page as a DOM Document.
    */
   public Document getPage(URL u) throws IOException {
      return getPage(u, null, true);
   }

   /** gets the specified page, sending the given postBody, if any.
    * @param u The URL of the page
    * @param postBody optional POST text to send.  If null, will use 'get'.
    * @return the page as a DOM Document.
    */
   public Document getPage(URL u, byte[] postBody) throws IOException {
      return getPage(u, postBody, true);
   }

   
   public Document getPage(URL u, byte[] postBody, boolean parseResponse) throws IOException {

      // conn is shared state, so this object serves one request at a time. getConn, getLocation
      // and getResponseCode refer to the last request.
      conn = null;
      conn = (HttpURLConnection)u.openConnection();
      // Redirects are not followed, so the caller can inspect a 302 and its Location header
      // through getLocation.
      conn.setInstanceFollowRedirects(false);
      if (cookieManager != null) {cookieManager.prepareRequest(conn);}
      if (postBody != null) {
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         OutputStream os = conn.getOutputStream();
         os.write(postBody);
         os.flush();
         os.close();
      }
      // Cookies are read even when parseResponse is false. Reading headers here sends the request
      // if it has not been sent yet.
      if (cookieManager != null) {cookieManager.fetchCookies(conn);}
      if (!parseResponse) {
         return null;
      }
      // Any status other than 200, including redirects, throws when parsing is requested. The
      // error body is read but not included in the message.
      if (getResponseCode() != HttpURLConnection.HTTP_OK) {
         String msg = "Unable to load web page, " +
                      "received HTTP error code " + getResponseCode() + ": " + u;
         StringBuffer pageContent = new StringBuffer();
         InputStream is = conn.getErrorStream();
         if (is != null) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) > 0) {
               pageContent.append(new String(buffer, 0, count));
            }
         }
         throw new IOException(msg);         
      }
      return pageResultToDocument();
   }

   private Document pageResultToDocument() throws IOException {
      return pageResultToDocument(conn.getInputStream());
   }

   private static Document pageResultToDocument(InputStream page) throws IOException {
      // JTidy writes its cleaned output to this temp file. Only the returned DOM is used
      // afterwards.
      File tempFile = File.createTempFile("geocache-page", ".html",
         new File(System.getProperty("java.io.tmpdir")));
      tempFile.deleteOnExit();
      Tidy parsingEngine = new Tidy();
      parsingEngine.setQuiet(true);
      parsingEngine.setHideEndTags(true);
      parsingEngine.setIndentAttributes(false);
      parsingEngine.setIndentContent(true);
      parsingEngine.setNumEntities(true);
      parsingEngine.setXHTML(true);
      parsingEngine.setShowWarnings(false);
      parsingEngine.setCharEncoding(Configuration.UTF8);
      OutputStream tempOut = new FileOutputStream(tempFile);
      Document tidyDoc = parsingEngine.parseDOM(page, tempOut);
      page.close();
      tempOut.close();
      try {
         DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();
         factory.setIgnoringComments(true);
         factory.setIgnoringElementContentWhitespace(true);
         // Namespace-aware parsing, followed by the XSLT below, rebuilds every element and
         // attribute under its local name. This lets unprefixed XPath such as //form match XHTML
         // output.
         factory.setNamespaceAware(true);
         factory.setValidating(false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document doc = builder.newDocument();
         // remove XML namespaces
         TransformerFactory tf = TransformerFactory.newInstance();
         StreamSource xslt = new StreamSource(
            new ByteArrayInputStream(NAMESPACE_REMOVE_XSLT.getBytes("UTF-8")));
         Transformer t = tf.newTransformer(xslt);
         
         t.transform(new DOMSource(tidyDoc), new DOMResult(doc));
                  
         return doc;
      } catch (Exception e) {
         String msg = "Unable to parse document: " + e;
         throw new IOException(msg);
      }
   }

   /**
    * @return the HttpURLConnection object on which the last
    *       getPage request depended.
    */
   public HttpURLConnection getConn() {
      return conn;
   }

   /**
    * @return The cookie manager attached to this page downloader.
    */
   public ICookieManager getCookieManager() {
      return cookieManager;
   }

   private static final String NAMESPACE_REMOVE_XSLT =
   "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<xsl:stylesheet version=\"1.0\"\n" +
    "                xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
    "   <xsl:output method=\"xml\" encoding=\"UTF-8\"/>\n" +
    "\n" +
    "   <xsl:template match=\"/\">\n" +
    "       <xsl:copy>\n" +
    "           <xsl:apply-templates />\n" +
    "       </xsl:copy>\n" +
    "   </xsl:template>\n" +
    "\n" +
    "   <xsl:template match=\"*\">\n" +
    "       <xsl:element name=\"{local-name()}\">\n" +
    "           <xsl:apply-templates select=\"@* | node()\" />\n" +
    "       </xsl:element>\n" +
    "   </xsl:template>\n" +
    "\n" +
    "   <xsl:template match=\"@*\">\n" +
    "       <xsl:attribute name=\"{local-name()}\">\n" +
    "           <xsl:value-of select=\".\"/>\n" +
    "       </xsl:attribute>\n" +
    "   </xsl:template>\n" +
    "\n" +
    "   <xsl:template match=\"text() | processing-instruction() | comment()\">\n" +
    "       <xsl:copy />\n" +
    "   </xsl:template>\n" +
    "\n" +
    "</xsl:stylesheet>";

   /**
    * Gets the redirect URL (if any) from the result
    * @return the URL that the browser will automatically redirect to, or
    *        null if no redirection will occur.
    */
   public String getLocation() {
      // Only 302 counts as a redirect, not 301, 303 or 307. An IOException yields null instead of
      // an exception.
      try {
         if (getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
            return null;
         }   
      } catch (IOException e) {
         return null;
      }
      return conn.getHeaderField("Location");
   }

   public int getResponseCode() throws IOException {
      return conn.getResponseCode();
   }

}
