/*
 * Form field for text or hidden inputs that is always submitted, with a null value replaced by an
 * empty string.
 */
package com.hp.tis.ewo.siteminder.forms;

public class TextOrHiddenInput extends FormElement {

    public TextOrHiddenInput(String name, String value) {
        super(name, value);
        if (value == null)
            setValue("");
    }
    

    @Override
    protected boolean isSubmittable() {        
        return true;
    }

}
