package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.forms.client.fields.FieldBindings;
import com.bralatix.gwt.traction.client.Editor;

/**
 * Gives a field access to the context within which it exists.
 */
public interface FormContext {

   /**
    * May return null, as the navigation form's context does.
    */
   public Editor getEditor();
   public FieldBindings getBindings();

}
