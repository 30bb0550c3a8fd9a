package com.hp.tis.ewo.siteminder.forms;

import java.util.List;
import java.util.Vector;

public class RadioGroup extends FormElement {

   /**
    * The possible options for this radio group
    */
   private List<String> options = new Vector<String>();

   /**
    * Creates a new RadioGroup object
    * @param name   Form element name
    * @param value  Form element value
    * @param checked true if this radio group is initially activated
    */
   public RadioGroup(String name, String value, boolean checked) {
      // FormElement starts the values list with the given value, and an unchecked group then
      // resets it to a single null entry.
      super(name, value);
      if (value == null) {
         value = "on";
         setValue(value);
      }
      options.add(value);
      if (!checked) {
         setValue(null);
      }
   }

   /**
    * Adds an option to the radio group
    * @param newOption New option to add
    * @param checked true if this should be the active option.
    */
   public void addOption(String newOption, boolean checked) {
      options.add(newOption);
      if (checked) {
         setValue(newOption);
      }
   }

   public List<String> getOptions() {
      return options;
   }

   /**
    * Returns true when an option is checked; an unchecked group holds a single null entry.
    */
   protected boolean isSubmittable() {
      return (getValue() != null);
   }
   
}
