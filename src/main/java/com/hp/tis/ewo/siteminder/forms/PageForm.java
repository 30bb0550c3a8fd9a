package com.hp.tis.ewo.siteminder.forms;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This utility class represents an HTML form that
 * can be modified and submitted for retrieving a
 * page downloaded from the web or using an
 * existing page as a template to fill out values
 * for a new page submit.
 *
 */
public class PageForm {

   /**
    * The method to use for filling out the form
    * ('POST' or 'GET')
    */
   private String method;

   /**
    * The URL to submit the form to
    */
   private URL target;

   /**
    * All form elements to be submitted.
    */
   private List<FormElement> elements;

   /**
    * Constructs a PageForm object with the given
    * properties.
    * @param method 'POST' or 'GET'
    * @param target the URL
    * @param elements form elements
    */
   public PageForm(String method, URL target, List<FormElement> elements) {
      if (method != null) {
         this.method = method;
      } else {
         this.method = "POST";
      }
      this.target = target;
      if (elements != null) {
         this.elements = elements;
      } else {
         this.elements = new Vector<FormElement>();
      }
   }

   /**
    * Throws NullPointerException if no form matches the filter. formName is placed into XPath
    * unescaped, so a quote in the name breaks the expression.
    */
   public static PageForm parseForm(URL baseUrl, Document doc, String formName)
      throws TransformerException, IOException {
      String filter;
      if (formName != null) {
         filter = "//form[@name='" + formName + "']";
      } else {
         filter = "//form";
      }
      Element formElement = 
         (Element) XPathAPI.selectSingleNode(doc, filter);
      String method = formElement.getAttribute("method");
      URL target = calculateTarget(baseUrl, formElement.getAttribute("action"));
      PageForm result = new PageForm(method, target, null);
      // Inputs, selects and textareas are returned in document order, which sets the order of the
      // submitted fields.
      NodeList items = XPathAPI.selectNodeList(formElement, ".//input " +
         "| .// select" +
         "| .//textarea");
      Map<String, RadioGroup> radios = new HashMap<String, RadioGroup>();      
      for (int i = 0; i < items.getLength(); i++) {
         Element item = (Element) items.item(i);        
         FormElement e = FormElement.parse(item);
         if (e != null) {
            // Radio inputs with the same name merge into the first RadioGroup. A later checked
            // button becomes the group's value.
            if (e instanceof RadioGroup) {
               if (radios.containsKey(e.getName())) {
                  RadioGroup base = radios.get(e.getName());
                  String option = ((RadioGroup) e).getOptions().get(0);
                  boolean checked = e.getValue() != null;
                  base.addOption(option, checked);
               } else {
                  radios.put(e.getName(), (RadioGroup) e);
                  result.elements.add(e);
               }
            } else {
               result.elements.add(e);
            }
         }
      }
      return result;
   }

   /**
    * Calculates the target URL, compensating for
    * partial or relative paths.
    * @param baseUrl The current page.
    * @param reference the 'action' attribute from the 'form' tag.
    * @return a valid URL
    * @throws MalformedURLException
    */
   protected static URL calculateTarget(URL baseUrl, String reference)
         throws MalformedURLException {
      if ((reference == null) || (reference.trim().length() == 0)) {
         return baseUrl;
      } else if (reference.startsWith("http:") ||
                 reference.startsWith("https:")) {
         return new URL(reference);
      } else if (reference.startsWith("/")) {
         String base = baseUrl.toString();
         return new URL(base.substring(0, base.indexOf("/", 9)) +
            reference);
      } else {
         String base = baseUrl.toString();
         // remove the filename portion (or the trailing slash) and just get the directory
         base = base.substring(0, base.lastIndexOf("/"));
         while (reference.startsWith("../")) {
            reference = reference.substring(3);
            // reduce the level
            base = base.substring(0, base.lastIndexOf("/", base.length() - 1));
         }
         return new URL(base + "/" + reference);
      }
   }

   /**
    * Submits this form, returning the results as a DOM Document
    * @param pd PageDownloader Object
    * @param parseResponse 
    *
    * @return Resulting Document
    */
   public Document submit(PageDownloader pd, boolean parseResponse) throws IOException {
      // Any method other than POST, in any case, is sent as GET with the data appended to the
      // query string.
      if (method.equalsIgnoreCase("POST")) {
         return pd.getPage(target,
            getFormData().toString().getBytes("ISO-8859-1"), parseResponse);
      } else {
         // 'GET' method
         StringBuffer formTarget = new StringBuffer(target.toExternalForm());
         if (formTarget.indexOf("?") > 0) {
            formTarget.append("&");
         } else {
            formTarget.append("?");
         }
         formTarget.append(getFormData());
         return pd.getPage(new URL(formTarget.toString()), parseResponse);
      }
   }

   /**
    * Gets the current form value pairs for use when submitting.
    * @return Form submission in the standard format <code>name=value&name=value...</code>
    * @throws UnsupportedEncodingException Never thrown since UTF-8 will always be supported.
    */
   public StringBuffer getFormData() throws IOException {
      StringBuffer formData = new StringBuffer();
      int count = elements.size();
      for (int i = 0; i < count; i++) {
         FormElement e = elements.get(i);
         String name = e.getName();
         // A multi-value element repeats its name once per value, for example a=1&a=2.
         List<String> values = e.getSubmissionValues();
         if (values != null) {
            int jcount = values.size();
            for (int j = 0; j < jcount; j++) {
               String value = values.get(j);
               if (formData.length() > 0) {
                  formData.append("&");
               }
               formData.append(URLEncoder.encode(name, "UTF-8"));
               formData.append("=");
               // URLEncoder.encode throws NullPointerException on a null value, such as one from a
               // textarea with no text.
               formData.append(URLEncoder.encode(value, "UTF-8"));
            }
         }
      }
      return formData;
   }

   /**
    * Sets the value for the given named element
    * @param elementName
    * @param newValue New value
    */
   public void setValue(String elementName, String newValue) {
      int count = elements.size();
      for (int i = 0; i < count; i++) {
         FormElement e = elements.get(i);
         // Only the first element with a matching name is changed. If none matches, a new text
         // field is appended.
         if (e.getName().equals(elementName)) {
            e.setValue(newValue);
            return;
         }
      }
      // one wasn't found, add it
      elements.add(new TextOrHiddenInput(elementName, newValue));
   }

   /**
    * Gets the FormElement with the given name
    * @param elementName The form element to retrieve
    * @return a reference to the element, or null if not found.
    */
   public FormElement getElement(String elementName) {
      int count = elements.size();
      for (int i = 0; i < count; i++) {
         FormElement e = elements.get(i);
         if (e.getName().equals(elementName)) {
            return e;
         }
      }
      return null;
   }

   /**
    * Sets the method to use when submitting the form
    * @param method 'GET' or 'POST'
    */
   public void setMethod(String method) {
      this.method = method;
   }

   /**
    * Sets the new URL to submit the form to.
    * @param target The new URL or pointer to a relative path
    */
   public void setTarget(URL target) {
      this.target = target;
   }

   public List getElements() {
      return elements;
   }

}
