package com.hp.tis.ewo.siteminder.forms;

import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a single HTML form element.
 *
 */
public abstract class FormElement {

   /**
    * The element's name
    */
   String name;
   
   /**
    * The element's values
    */
   List<String> values = new Vector<String>();
   
   /**
    * Whether the element is enabled.
    */
   boolean enabled = true;
   
   /**
    * Constructs a FormElement object with the given name and value.
    * There will be only one value.
    * @param name  element name
    * @param value  element value
    */
   public FormElement(String name, String value) {
      this.name = name;
      values.add(value);
   }

   /**
    * @return a list of values to be submitted when filling out the form.
    */
   public List<String> getSubmissionValues() {
      // Null means nothing to submit. The returned list is the live internal list, so changes to
      // it alter the element.
      if (!enabled) {
         return null;
      }
      if (!isSubmittable()) {
         return null;
      }
      // ListSelection clears its values, so an element can have zero values. This returns null
      // instead of an empty list.
      if (values.size() < 1) {
         return null;
      }
      return values;
   }

   /**
    * 
    * @return true if and only if this is submittable form element.
    *     (Unselected check boxes, for example, are not.)
    */
   protected abstract boolean isSubmittable();

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getValue() {
      if (values.size() > 0) {
         return values.get(0);
      } else {
         return null;
      }
   }

   public void setValue(String value) {
      values.clear();
      values.add(value);
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   
   /**
    * Returns null for unsupported elements and for button, reset and file inputs, so callers must
    * skip nulls. The disabled attribute only needs to be present; its value is ignored.
    */
   static protected FormElement parse(Element item) throws TransformerException {
      String name = item.getAttribute("name");
      boolean disabled = item.hasAttribute("disabled");
      if (item.getNodeName().equals("select")) {
         boolean multiple = item.hasAttribute("multiple");
         ListSelection result = new ListSelection(name, multiple);
         result.setEnabled(!disabled);
         NodeList options = 
            XPathAPI.selectNodeList(item, ".//option");                     
         for (int i = 0; i < options.getLength(); i++) {
            Element option = (Element) options.item(i);
            boolean selected = option.hasAttribute("selected");
            String value = option.getAttribute("value");
            // getAttribute on a DOM Element returns "" rather than null for a missing attribute,
            // which stays the value of an option with neither a value nor text.
            if (!option.hasAttribute("value") && getElementText(option) != null) {
               // if no value is indicated, the name will be the text.
               value = getElementText(option);
            }
            result.addOption(value, selected);
         }
         return result;
      } else if (item.getNodeName().equals("input")) {
         String value = item.hasAttribute("value") ? item.getAttribute("value") : null;
         // Any input type not matched below, including a missing type, is treated as text or
         // hidden.
         if ("checkbox".equalsIgnoreCase(item.getAttribute("type"))) {
            boolean checked = item.hasAttribute("checked");
            CheckBox result = new CheckBox(name, value, checked);
            result.setEnabled(!disabled);
            return result;
         } else if ("radio".equalsIgnoreCase(item.getAttribute("type"))) {
            boolean checked = item.hasAttribute("checked"); 
            RadioGroup result = new RadioGroup(name, value, checked);
            result.setEnabled(!disabled);
            return result;                           
         } else if ("submit".equalsIgnoreCase(item.getAttribute("type")) ||
                    "image".equalsIgnoreCase(item.getAttribute("type"))) {
                        
            SubmitInput result = new SubmitInput(name, value);
            result.setEnabled(!disabled);
            return result;
            
         } else if ("button".equalsIgnoreCase(item.getAttribute("type")) ||
               "reset".equalsIgnoreCase(item.getAttribute("type")) ||
               "file".equalsIgnoreCase(item.getAttribute("type"))) {
                     
            return null;

         } else {         
            TextOrHiddenInput result = new TextOrHiddenInput(name, value);
            result.setEnabled(!disabled);
            return result;
                                     
         }
      } else if (item.getNodeName().equals("textarea")) {
         String value = getElementText(item);
         TextOrHiddenInput result = new TextOrHiddenInput(name, value);
         result.setEnabled(!disabled);
         return result;
      }
      return null;
   }

   /**
    * Joins only the direct text children, in order, skipping nested elements. Returns null when
    * elem is null or has no text child, not "".
    */
   public static String getElementText(Node elem) {
      String value = null;
      Node node = elem != null ? elem.getFirstChild() : null ;
      while (node != null) {
         if (node.getNodeType() == Node.TEXT_NODE) {
            if (value == null) {
               value = node.getNodeValue();
            } else {
               value += node.getNodeValue();
            }
         }
         node = node.getNextSibling();
      }
      return value;
   }
   
}
