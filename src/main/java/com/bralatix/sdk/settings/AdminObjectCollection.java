/*
 * An admin object that stands for a group of admin objects controlled by one item. modifyScope
 * publishes the group's name, label and description as scope variables for rendering.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * One or more other admin objects which are controlled by a single item.
 *
 * 
 */
public class AdminObjectCollection extends AdminObject {

   // ------------------------------------------------------------------------
   
   public static final String VAR_ADMIN_COLLECTION_NAME         = "admin.collection.name";
   
   public static final String VAR_ADMIN_COLLECTION_LABEL        = "admin.collection.label";
   
   public static final String VAR_ADMIN_COLLECTION_DESCRIPTION  = "admin.collection.description";
   
   // ------------------------------------------------------------------------
   
   public AdminObjectCollection(Configuration config) {
      super(config);
   }

   // ------------------------------------------------------------------------
   
   public boolean modifyScope(Scope scope) {
      // Rebuilt on each call rather than cached; the label falls back to the display name when
      // none is configured.
      AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(this);
      scope.setVariable(VAR_ADMIN_COLLECTION_NAME, props.getName());
      scope.setVariable(VAR_ADMIN_COLLECTION_LABEL, props.getLabel());
      scope.setVariable(VAR_ADMIN_COLLECTION_DESCRIPTION, props.getDescription());
      return true;
   }

   // ------------------------------------------------------------------------

}
