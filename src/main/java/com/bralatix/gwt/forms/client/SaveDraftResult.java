/*
 * Pairs a personal draft with a map of field values, both held in public, mutable fields.
 */
package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.HashMap;

public class SaveDraftResult {
   public PersonalDraft draft;
   public HashMap<String,String> values;

   public SaveDraftResult(PersonalDraft draft, HashMap<String, String> values) {
      this.draft = draft;
      this.values = values;
   }
}
