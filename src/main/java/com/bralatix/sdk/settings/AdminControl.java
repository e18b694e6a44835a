package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * A "control" is an atomic selection feature.  It generally causes the layout
 * to navigate to a different spot or to perform some action.
 *
 * 
 */
public class AdminControl extends AdminObject {

   // ------------------------------------------------------------------------
   
   public static final String VAR_ADMIN_CONTROL_NAME         = "admin.control.name";
   
   public static final String VAR_ADMIN_CONTROL_LABEL        = "admin.control.label";
   
   public static final String VAR_ADMIN_CONTROL_DESCRIPTION  = "admin.control.description";
   
   public static final String VAR_ADMIN_CONTROL_TIP          = "admin.control.tip";
   
   /* A boolean that indicates if the control is disabled */
   public static final String VAR_ADMIN_CONTROL_DISABLED     = "admin.control.disabled";
   
   /* A String that is a message to indicate *why* the control is disabled, if it is */
   public static final String VAR_ADMIN_CONTROL_DISABLED_REASON = "admin.control.disabled.reason";
   
   // ------------------------------------------------------------------------
   
   public AdminControl(Configuration config) {
      super(config);
   }

   // ------------------------------------------------------------------------
   
   public boolean modifyScope(Scope scope) {
      // Properties are rebuilt from the configuration on each call.
      AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(this);
      scope.setVariable(VAR_ADMIN_CONTROL_NAME, props.getName());
      scope.setVariable(VAR_ADMIN_CONTROL_LABEL, props.getLabel());
      scope.setVariable(VAR_ADMIN_CONTROL_DESCRIPTION, props.getDescription());
      scope.setVariable(VAR_ADMIN_CONTROL_TIP, props.getTip());
      // The control always starts out enabled, with no disabled reason and no error or
      // confirmation messages, so nothing is left over from another control in the same scope.
      scope.putBooleanProperty(VAR_ADMIN_CONTROL_DISABLED, false);
      scope.setVariable(VAR_ADMIN_CONTROL_DISABLED_REASON, null);
      scope.setVariable(AbstractSettingEditor.VAR_ERROR, null);
      scope.setVariable(AbstractSettingEditor.VAR_ERROR_HTML, null);
      scope.setVariable(AbstractSettingEditor.VAR_CONFIRMATION, null);
      scope.setVariable(AbstractSettingEditor.VAR_CONFIRMATION_HTML, null);
      return true;
   }
   
   // ------------------------------------------------------------------------
   
}
