package com.hp.tis.ewo.siteminder.forms;

/**
 * The submit input used in forms.
 * 
 * This class overrides FormElement's {@link FormElement#isSubmittable()} method
 * to indicate the case when the submit request was made by the end user.
 */
public class SubmitInput extends FormElement {

    /**
     * Flag to check if the submission was requested by the user or is a default submit
     */
    private boolean wasClicked = false;
    
    /**
     * Constructor which sets the default displayed text to "Submit Query" if not provided 
     */
    public SubmitInput(String name, String value) {
        // A missing value falls back to the browser's default submit label.
        super(name, value);
        if (value == null)
            setValue("Submit Query");
    }
    
    /**
     * Change the submission indictor
     */
    public void clickToSubmit(boolean newValue) {
        // Only a clicked submit button is sent with the form, so a form with several buttons
        // submits just the chosen one.
        this.wasClicked = newValue;
    }    
        
    @Override
    protected boolean isSubmittable() {
        // Unclicked buttons stay out of the submitted fields.
        return wasClicked;
    }

}
