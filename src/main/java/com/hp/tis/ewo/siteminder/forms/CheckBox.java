package com.hp.tis.ewo.siteminder.forms;

/**
 * Represents a checkbox.
 *
 */
public class CheckBox extends FormElement {
   
   /**
    * Whether this checkbox is checked or not
    */
   private boolean checked;
   
   /**
    * An unchecked box still keeps a value, but it is submitted only while checked. A null value
    * becomes "on".
    */
   public CheckBox(String name, String value, boolean checked) {
      super(name, value);
      if (value == null) {
         setValue("on");
      }
      this.checked = checked;
   }

   /**
    * Sets whether this checkbox is checked
    * @param flag true to check the checkbox, false to uncheck it
    */
   public void setChecked(boolean flag) {
      checked = flag;
   }

   protected boolean isSubmittable() {
      return checked;
   }
}
