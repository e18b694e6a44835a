package com.bralatix.gwt.traction.client.js;

/**
   @see Dialogs#openSectionsDialog(SectionsEditData,String,String)
   @see Dialogs#closeSectionsDialog(String,String,int)
*/
public interface SectionsEditData {
   /**
      Returns a representation of the editable portion of the entry's sections encoded as a string.
   */
   public String getSectionListSerialization();

   /**
    * Current number of sections.
    */
   public int getCount();

   /**
      Always called when the dialog is closed, even if data has not been changed.
   */
   public void applyNewValueFromEditor(String newSectionListSerialization, int newCurrentCount);
}
