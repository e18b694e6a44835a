package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An object to show up in the admin tool.
 */
public abstract class AdminObject extends ConfiguredElement {

   public static final String KEY_LABEL                                 = "label";
   public static final String KEY_DESC                                  = "description";
   public static final String KEY_TIP                                   = "tip";
   public static final String KEY_EDITOR                                = "editor";
   public static final String KEY_USEDEFAULT                            = "usedefault";
   public static final String KEY_PERMISSION                            = "permission";
   public static final String KEY_REQUIRES_CONTAINER_USER               = "requires_container_user";
   public static final String KEY_REQUIRES_CONTAINER_USER_SELF          = "requires_container_user_self";
   public static final String KEY_REQUIRES_CONTAINER_USER_NAMED         = "requires_container_user_named";
   public static final String KEY_REQUIRES_CONTAINER_USER_TRACTION_MANAGED = "requires_container_user_traction_managed";
   public static final String KEY_REQUIRES_CONTAINER_PROJECT            = "requires_container_project";
   public static final String KEY_DESC_ARG                              = "description_arg";
   
   // ------------------------------------------------------------------------
   
   public static final String PROP_NAME_SEARCH_IGNORE                   = "search_ignore";
   public static final String PROP_NAME_SEARCH_BOOST                    = "search_boost";

   // ------------------------------------------------------------------------

   /**
    * A way of passing around some basic properties
    *
    */
   public static final class BasicProperties {
      
      private final String                   name;
      private final String                   displayName;
      private final String                   label;
      private final String                   description;
      private final String                   tip;
      private final boolean                  useDefault;
      private final String                   aboutLink;
      
      /**
       * The label falls back to the display name.
       */
      public static final BasicProperties fromObject(AdminObject object) {
         
         Configuration config = object.getConfiguration();
         
         String name = config.getName();
         String displayName = object.getDisplayName();
         String label = SimpleProperties.loadString(config, KEY_LABEL, displayName);
         
         String desc = object.getDescription();
         List<String> descArgs = new ArrayList<String>();
         // Description arguments, when configured, are filled into the description with
         // MessageFormat, so quotes and braces in the description follow MessageFormat rules.
         if (SimpleProperties.loadList(config, KEY_DESC_ARG, descArgs, 2)) {
            desc = MessageFormat.format(desc, descArgs.toArray(new Object[descArgs.size()]));
         }
         String tip = SimpleProperties.loadString(config, KEY_TIP, null);
         // usedefault is true when not configured.
         boolean usedefault = SimpleProperties.loadBoolean(config, KEY_USEDEFAULT, true);
         return new BasicProperties(name, 
                                    displayName, 
                                    label, 
                                    desc, 
                                    tip, 
                                    usedefault, 
                                    object.getAboutLink());
      }
      
      private BasicProperties(String name, 
                              String displayName, 
                              String label, 
                              String description, 
                              String tip, 
                              boolean useDefault, 
                              String aboutLink) 
      {
         this.name = name;
         this.displayName = displayName;
         this.label = label;
         this.description = description;
         this.tip = tip;
         this.useDefault = useDefault;
         this.aboutLink = aboutLink;
      }
      
      public final String getName() {
         return name;
      }
      
      public final String getDisplayName() {
         return displayName;
      }
      
      public final String getLabel() {
         return label;
      }
      
      public final String getDescription() {
         return description;
      }
      
      public final String getTip() {
         return tip;
      }
      
      public final boolean getUseDefault() {
         return useDefault;
      }

      public final String getAboutLink() {
         return aboutLink;
      }
   }
   
   // ------------------------------------------------------------------------

   /**
    * Create a new admin object.
    * 
    * @param config - the setting configuration
    */
   public AdminObject(Configuration config) {
      super(config);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Return the permission (if any) required to interact with this admin object.
    * 
    * @return the permission, or null if no permission is required
    */
   public Permission getRequiredPermission() {
      String perm = SimpleProperties.loadTrimmedOrNull(getConfiguration(), KEY_PERMISSION);
      if (perm == null)
         return null;
      // Only the first character of the configured value picks the permission.
      return Permission.getPermission(perm.charAt(0));
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Check if this admin object has the required permision to be used.
    * 
    * @param container the container containing this admin object.
    * @return true if the context user has the required permission to interact 
    *              with this admin object; false otherwise
    */
   public boolean hasRequiredPermission(SettingContainer container) {
      return hasRequiredPermission(container.getContext(), container.getProject());
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Check if this admin object has the required permision to be used.
    * 
    * @param context the Context
    * @return true if the context user has the required permission to interact 
    *              with this admin object; false otherwise
    */
   public boolean hasRequiredPermission(Context context) {
      return hasRequiredPermission(context, null);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Check if the server license has the components required by this admin object. 
    *  
    * @return true if the required license components are present; false otherwise
    */
   public boolean hasRequiredLicenseComponents() {
      return ServerConfiguration.getInstance().getServer().getLicenseRules().checkHasRequiredLicenseComponentsQ(getConfiguration());
   }

   // ------------------------------------------------------------------------
   
   /**
    * Check if this user is allowed to use the admin object.
    * This checks both the required permission and the required license 
    * components.
    * 
    * @param container - the container containing this admin object.
    * @return true if the context user has the required permission and license 
    *              modules to interact with this admin object; false otherwise
    */
   public final boolean isAllowed(SettingContainer container) {
      // The license is checked before permission, and both must pass.
      if (!hasRequiredLicenseComponents()) return false;
      if (!hasRequiredPermission(container)) return false;
      return true;
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Check if this user is allowed to use the admin object.
    * This checks both the required permission and the required license 
    * components.
    * 
    * @param context - the Context
    * @return true if the context user has the required permission and license 
    *              modules to interact with this admin object; false otherwise
    */
   public final boolean isAllowed(Context context) {
      if (!hasRequiredLicenseComponents()) return false;
      if (!hasRequiredPermission(context)) return false;
      return true;
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Whether or not this object should be used in a 
    * particular container.
    * 
    * @param container the container
    * @return true if this setting does apply to it, false if it does not
    */
   public boolean appliesToContainer(SettingContainer container) {
      if (!hasRequiredContainerUser(container)) return false;
      if (!hasRequiredContainerProject(container)) return false;
      return true;
   }

   // ------------------------------------------------------------------------
   
   // Make sure we're dealing with a valid user, if necessary
   protected final boolean hasRequiredContainerUser(SettingContainer container) {
      // Each enabled flag below is checked in turn, and all must hold; flags that are not
      // configured default to false and impose nothing.
      User containerUser = container.getUser();
      if (SimpleProperties.loadBoolean(getConfiguration(), KEY_REQUIRES_CONTAINER_USER, false)) {
         if (containerUser == null || !containerUser.isValid())
            return false;
      }
      
      // or, maybe it has to be the currently logged in user
      if (SimpleProperties.loadBoolean(getConfiguration(), KEY_REQUIRES_CONTAINER_USER_SELF, false)) {
         // A null container user never equals the logged-in user, so this check fails in that
         // case.
         if (!container.getContext().getUser().equals(containerUser))
            return false;
      }
      
      // or, maybe we need a user with a real login account
      if (SimpleProperties.loadBoolean(getConfiguration(), KEY_REQUIRES_CONTAINER_USER_NAMED, false)) {
         if (containerUser == null || !containerUser.isNamedAccount())
            return false;
      }
      
      // or, maybe we need a user with a login account managed by traction
      if (SimpleProperties.loadBoolean(getConfiguration(), KEY_REQUIRES_CONTAINER_USER_TRACTION_MANAGED, false)) {
         if (containerUser == null || !containerUser.isTractionManagedAccount())
            return false;
      }
      
      return true;
   }
   
   // ------------------------------------------------------------------------
   
   // Make sure we're dealing with a valid project, if necessary
   protected final boolean hasRequiredContainerProject(SettingContainer container) {
      if (SimpleProperties.loadBoolean(getConfiguration(), KEY_REQUIRES_CONTAINER_PROJECT, false)) {
         Project containerProject = container.getProject();
         if (containerProject == null || !containerProject.isValid())
            return false;
      }
      return true;
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Whether or not this setting shows up in search results.
    * 
    * @return true if this setting should be omitted from search results
    */
   public boolean shouldOmitFromSearchResults() {
      return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SEARCH_IGNORE, false);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * The scoring boost for search results.
    * 
    * @return the search scoring boost
    */
   public int getSearchScoringBoost() {
      return SimpleProperties.loadInt(getConfiguration(), AdminObject.PROP_NAME_SEARCH_BOOST, 0);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Add a process apply changes action to the specified container.
    * This involves retrieving the current ContainerProcessor from the SettingManager.
    * @param context - the Context
    * @param containerName - the container name
    * @param action - the Runnable to register
    */
   public final void addContainerProcessorApplyChangesAction(Context context, String containerName, Runnable action) {
      ContainerProcessor proc = context.getSettingManager().getProcessor(containerName);
      if (proc == null) {
         // An unknown container only logs a warning, and the action is dropped.
         Debug.logWarning("Unable to find the container '"+containerName+"' in order to register an action to be run after setting changes have been applied.");
         return;
      }
      proc.registerApplyChangesAction(action);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * The method that does the heavy lifting for getting permissions.
    * @param container - the container containing this admin object.
    * @param perm - the permission to check
    * @return true if the Context user has the specified permission; false otherwise
    */
   protected final boolean checkPermissionQ(SettingContainer container, Permission perm) {
      return checkPermissionQ(container.getContext(), container.getProject(), perm);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * The method that does the heavy lifting for getting permissions.
    * @param context - the Context
    * @param project - the Project
    * @param perm - the permission to check
    * @return true if the Context user has the specified permission; false otherwise
    */
   protected final boolean checkPermissionQ(Context context, Project project, Permission perm) {
      // no permission required
      if (perm == null)
         return true;
      
      // SERVERADMIN and ADMINISTER use dedicated security checks; other permissions use the
      // generic check, against the server or against the project.
      if (perm.isServerPermission()) {
         // server admin gets checked differently
         if (perm == Permission.SERVERADMIN) {
            return context.getSecurityManager().checkServerAdminQ();
         }
         // all other server permissions get checked like before
         return context.getSecurityManager().checkPermissionQ(perm);
      }
      
      // we're dealing with a project permission
      
      // ADMIN gets checked different
      if (perm == Permission.ADMINISTER) {
         // The project may be null when this is reached through the context-only overload.
         return context.getSecurityManager().checkAdminQ(project);
      }
      
      // looks like a regular old simple permission
      return context.getSecurityManager().checkPermissionQ(project, perm);
   }
   
   // ------------------------------------------------------------------------
   
   // Check the required permission, against the project if one is given
   private final boolean hasRequiredPermission(Context context, Project project) 
   {
      return checkPermissionQ(context, project, getRequiredPermission());
   }
   
   
}
