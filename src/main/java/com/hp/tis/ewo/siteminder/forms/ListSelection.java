package com.hp.tis.ewo.siteminder.forms;

import java.util.List;
import java.util.Vector;

/**
 * Represents a selection list, with or without multi-select capability.
 *
 */
public class ListSelection extends FormElement {
   
   /**
    * The options to select
    */
   private List<String> options = new Vector<String>();

   /**
    * TRUE to allow multiselect
    */
   private final boolean multiselect;

   /**
    * FormElement's constructor adds the null value, so the clear is needed to start with no
    * selections.
    */
   public ListSelection(String name, boolean multiSelect) {
      super(name, null);
      values.clear();
      this.multiselect = multiSelect;
   }

   /**
    * Adds an option
    * @param newOption Option to add
    * @param selected true if the option is initially selected.
    */
   public void addOption(String newOption, boolean selected) {
      options.add(newOption);
      if (selected) {
         if (!multiselect) {
            values.clear();
         }
         addValue(newOption);
      }
      // A single-select list with nothing marked selected defaults to its first option. Later
      // options do not replace it unless they are marked selected.
      if (!multiselect && values.isEmpty()) {
         setValue(newOption);
      }
   }

   
   /**
    * Selects an option to be submitted.
    * @param newValue Option to be selected.
    */
   public void addValue(String newValue) {
      values.add(newValue);
   }

   /**
    * Removes a value from the collection of values to submit.
    * @param value Value to be removed
    */
   public void removeValue(String value) {
      values.remove(value);
   }

   /**
    * @return the current list of selected options.
    */
   public List<String> getValues() {
      return values;
   }

   /**
    * @return the options available in the list selection.
    */
   public List<String> getOptions() {
      return options;
   }

   /**
    * The values list may contain duplicates, because addValue does not check for them.
    */
   protected boolean isSubmittable() {
      if (values.isEmpty()) {
         return false;
      }
      return true;
   }

}
