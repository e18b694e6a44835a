/*
 * Keeps one static map from each form's editor id to the form, so code that holds only an id can
 * look the form up. Registering another form under the same id replaces the earlier entry.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.GWT;

import java.util.HashMap;

/**
 * Registry of forms keyed by their editor id.
 */
public class FormRegistry {
   private static final HashMap<String,Form> id2form = new HashMap<String,Form>();

   public static final void register(Form form) {
      String formId = form.getCommon().getEditor().getId();
      id2form.put(formId, form);
      GWT.log("Registered id '"+formId+"' -> "+form);
   }

   public static final void unregister(Form form) {
      if (form == null) {
          return;
      }
      String formId = form.getCommon().getEditor().getId();
      // Removal is by id alone, so the entry removed may be another form with the same id. The log
      // shows which case happened.
      Form wasRegistered = id2form.remove(formId);
      GWT.log("Unregistered id '"+formId+"' -> "+form+" ("+(wasRegistered == form? "expected form" : "a different form?")+")");
   }

   public static final Form getForm(String formId) {
      Form ret = id2form.get(formId);
      // Callers get null when nothing is registered under the id.
      if (ret == null) {
         GWT.log("No form could be found with the ID '"+formId+"'");
      } else {
         GWT.log("Form registry found form "+ret+" for ID '"+formId+"'");
      }
      return ret;
   }

}
