/*
 * A base class for setting editors that keeps the container and the setting, and reads the
 * setting's basic properties once at construction. modifyScope publishes the name, label,
 * description with any about link, tip, the store, the four message fields and a read-only flag as
 * scope variables. Subclasses shape that output by overriding getLabel, getDescription, getTip or
 * isReadOnly, and by filling the message fields before modifyScope runs. Value lookups read a key
 * from either the locals or the defaults of a given property store.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Objects;

/**
 * The base implementation of a setting editor
 *
 */
public abstract class AbstractSettingEditor implements SettingEditor {

   /**
    * Variable names written by modifyScope; AdminControl writes null under the error and
    * confirmation names.
    */
   public static final String VAR_SETTING_NAME               = "setting.name";
   public static final String VAR_SETTING_VALUE              = "setting.value";
   public static final String VAR_SETTING_LABEL              = "setting.label";
   public static final String VAR_SETTING_DESCRIPTION        = "setting.description";
   public static final String VAR_SETTING_TIP                = "setting.tip";
   public static final String VAR_SETTING_STORE              = "setting.store";
   public static final String VAR_SETTING_READONLY           = "setting.readonly";
   public static final String VAR_ERROR                      = "error";
   public static final String VAR_ERROR_HTML                 = "errorHtml";
   public static final String VAR_CONFIRMATION               = "confirmation";
   public static final String VAR_CONFIRMATION_HTML          = "confirmationHtml";

   // ------------------------------------------------------------------------
   protected final SettingContainer          container; 
   protected final Setting                   setting;
   
   /**
    * Built once from the setting in the constructor, so label, description, tip, use-default and
    * about link reflect the configuration at that moment.
    */
   private final AdminObject.BasicProperties basicProps;
   
   /**
    * These stay null until a subclass sets them; modifyScope copies whatever they hold, null
    * included.
    */
   protected String                          mainErrorMessage          = null;
   protected String                          mainErrorMessageHtml      = null;
   protected String                          mainConfirmationMessage   = null;
   protected String                          mainConfirmationMessageHtml = null;
   
   // ------------------------------------------------------------------------
   
   public AbstractSettingEditor(SettingContainer container, Setting setting) {
      
      // these should never be null
      Objects.requireNonNull(container, "SettingContainer"); 
      // Checked before basicProps is built, since that build reads the setting's configuration.
      Objects.requireNonNull(setting, "Setting"); 
      
      this.container = container;
      this.setting = setting;
      this.basicProps = AdminObject.BasicProperties.fromObject(setting);
   }
   
   // ------------------------------------------------------------------------
   
   @Override
   public final SettingContainer getContainer() {
      return container;
   }
   
   // ------------------------------------------------------------------------
   
   @Override
   public final Setting getSetting() {
      return setting;
   }
   
   // ------------------------------------------------------------------------
   
   protected final Context getContext() {
      return container.getContext();
   }

   // ------------------------------------------------------------------------
   
   protected final Configuration getSettingConfiguration() {
      return setting.getConfiguration();
   }
   
   // ------------------------------------------------------------------------
   
   protected final GetProperty getContainerConfigurationProperties() {
      // Reads the namespace named after the container from the view assembly's configuration.
      return getContext().getViewAssembly().getConfiguration().getNamespace(container.getName());
   }
   
   // ------------------------------------------------------------------------
   
   public boolean getUseDefault() {
      return basicProps.getUseDefault();
   }
   
   // ------------------------------------------------------------------------
   
   public String getCurrentValue(GetProperty store) {
      return getCurrentValue(store, null);
   }
   
   // ------------------------------------------------------------------------

   public String getCurrentValue(GetProperty store, String key) {
      // Reads the locally stored value; getDefaultValue reads the same key from the store's
      // defaults instead.
      return SimpleProperties.loadString(store.getLocals(), key);
   }
   
   // ------------------------------------------------------------------------
   
   public String getDefaultValue(GetProperty store) {
      return getDefaultValue(store, null);
   }

   // ------------------------------------------------------------------------

   public String getDefaultValue(GetProperty store, String key) {
      return SimpleProperties.loadString(store.getDefaults(), key);
   }
   
   // ------------------------------------------------------------------------

   public boolean isReadOnly(Scope scope, GetProperty store) {
      // Reads "editable" from the scope, not from the store, defaulting to editable, so the result
      // is read-only only when the scope sets it false.
      return !SimpleProperties.loadBoolean(scope, "editable", true);
   }
   
   // ------------------------------------------------------------------------

   @Override
   public boolean modifyScope(Scope scope, GetProperty store) {
      // Always returns true after writing every variable; the label, description and tip go
      // through overridable getters, so subclass overrides reach the scope.
      scope.setVariable(VAR_SETTING_NAME, basicProps.getName());
      scope.setVariable(VAR_SETTING_LABEL, getLabel(scope));
      scope.setVariable(VAR_SETTING_DESCRIPTION, getFullDescription(scope));
      scope.setVariable(VAR_SETTING_TIP, getTip(scope));
      scope.setVariable(VAR_SETTING_STORE, store);
      scope.setVariable(VAR_ERROR, mainErrorMessage);
      scope.setVariable(VAR_ERROR_HTML, mainErrorMessageHtml);
      scope.setVariable(VAR_CONFIRMATION, mainConfirmationMessage);
      scope.setVariable(VAR_CONFIRMATION_HTML, mainConfirmationMessageHtml);
      // The read-only flag is written as a boolean property rather than through setVariable.
      SimpleProperties.saveBoolean(scope, VAR_SETTING_READONLY, isReadOnly(scope, store));
      return true;
   }

   // ------------------------------------------------------------------------
   
   protected String getLabel(Scope scope) {
      return basicProps.getLabel();
   }
   
   // ------------------------------------------------------------------------
   
   protected String getDescription(Scope scope) {
      return basicProps.getDescription();
   }
   
   // ------------------------------------------------------------------------
   
   protected String getFullDescription(Scope scope) {
      // With description "Sets X" and link L, the result is "Sets X " followed by the localized
      // more-info text for L. With a null description, only that text is returned. Without a link,
      // the plain description is returned, possibly null.
      String link = basicProps.getAboutLink();
      if (link == null)
         return getDescription(scope);
      String desc = getDescription(scope);
      return (desc == null ? "" : desc + " ") +
             i18n.core("more_info_link", new String[] { link });
   }

   // ------------------------------------------------------------------------
   
   protected String getTip(Scope scope) {
      return basicProps.getTip();
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Add a process apply changes action to the specified container.
    * @param context - the Context
    * @param containerName - the container name
    * @param action - the Runnable to register
    */
   protected final void addContainerProcessorApplyChangesAction(Context context, String containerName, Runnable action) {
      // Passes through to the setting, which finds the container's processor and logs a warning
      // instead of registering when none exists.
      setting.addContainerProcessorApplyChangesAction(context, containerName, action);
   }

   // ------------------------------------------------------------------------
   
}
