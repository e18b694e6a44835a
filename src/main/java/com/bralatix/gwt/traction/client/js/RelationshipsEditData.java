package com.bralatix.gwt.traction.client.js;

/**
   @see Dialogs#openRelationshipsDialog(com.bralatix.gwt.traction.client.Project,RelationshipsEditData,String,String)
   @see Dialogs#closeRelationshipsDialog(String,String,String,int)
*/
public interface RelationshipsEditData {
   /**
      Returns the "verbs" parameter in encoded form.
   */
   public String getVerbs();

   /**
      Returns the "targets" parameter in encoded form.
   */
   public String getTargets();

   /**
    * Current count of this relationship.
    */
   public int getCount();

   /**
      Always called when the dialog is closed, even if data has not been changed.
   */
   public void applyNewValueFromEditor(String newVerbsEncoding, String newTargetsEncoding, int newCurrentCount);
}
