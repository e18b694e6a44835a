package com.bralatix.gwt.traction.client.js;

/**
   The state of linking by names of an entry being edited, as shown in and returned from the
   names dialog.
   @see Dialogs#openNamesDialog(NamesEditData,String,String)
   @see Dialogs#closeNamesDialog(String,boolean,String,String,int,boolean,boolean)
*/
public interface NamesEditData {
   /**
      True if the entry is linked by its names.
   */
   public boolean linkingByNamesActive();

   /**
      True if the setting of the entry requires linking by names.
   */
   public boolean linkingByNamesRequired();

   /**
      Returns the names and their states in encoded form.
   */
   public String getNameStatesSerialization();

   /**
      The name made from the title of the entry.
   */
   public String getTitleName();

   /**
      Current count of names.
   */
   public int getCurrentNameCount();

   /**
      True if one of the names is also used by another entry.
   */
   public boolean hasConflicts();

   /**
      The name the entry is forward linked to, or null.
   */
   public String getForwardLinkName();

   /**
      The project of the forward link, or null.
   */
   public String getForwardLinkProjectName();
}
