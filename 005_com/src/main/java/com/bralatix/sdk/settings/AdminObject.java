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

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A class used to define all the fundamental lists shared by all
 * Setting Pages and their contents.  This is abstract so that it
 * be derived from by people wanting a flexible means of defining
 * setting pages.
 */
public abstract class AdminObject extends ConfiguredElement
{
	public static final String KEY_LABEL = "label";
	public static final String KEY_DESC = "description";
	public static final String KEY_TIP = "tip";
	public static final String KEY_EDITOR = "editor";
	public static final String KEY_USEDEFAULT = "usedefault";
	public static final String KEY_PERMISSION = "permission";
	public static final String KEY_REQUIRES_CONTAINER_USER = "requires_container_user";
	public static final String KEY_REQUIRES_CONTAINER_USER_SELF = "requires_container_user_self";
	public static final String KEY_REQUIRES_CONTAINER_USER_NAMED = "requires_container_user_named";
	public static final String KEY_REQUIRES_CONTAINER_USER_TRACTION_MANAGED = "requires_container_user_traction_managed";
	public static final String KEY_REQUIRES_CONTAINER_PROJECT = "requires_container_project";

	/** The key for getting the argument for an admin object's text description. */
	public static final String KEY_DESC_ARG = "description_arg";

	public static final String PROP_NAME_SEARCH_IGNORE = "search_ignore";
	public static final String PROP_NAME_SEARCH_BOOST = "search_boost";
	
	public static final class BasicProperties
	{
		private final String name;
		private final String displayName;
		private final String label;
		private final String description;
		private final String tip;
		private final boolean useDefault;
		private final String aboutLink;
		
		/**
		 * Builds the display properties from the object's configuration. The label falls back to
		 * the display name when no label key is set.
		 */
		public static final BasicProperties fromObject(AdminObject object)
		{
			Configuration config = object.getConfiguration();
			String name = config.getName();
			String displayName = object.getDisplayName();
			String label = SimpleProperties.loadString(config, KEY_LABEL, displayName);
			
			String desc = object.getDescription();

	        // Example: a description "Limit is {0} of {1}" with description_arg listing 10 and 20
	        // formats to "Limit is 10 of 20". Formatting only runs when loadList reports a list
	        // was loaded.
	        List<String> descArgs = new ArrayList<String>();
	        if(SimpleProperties.loadList(config, KEY_DESC_ARG, descArgs, 2))
	        {
				desc = MessageFormat.format(desc, descArgs.toArray(new Object[descArgs.size()]));
	        }

	        String tip = SimpleProperties.loadString(config, KEY_TIP, null);
			boolean usedefault = SimpleProperties.loadBoolean(config, KEY_USEDEFAULT, true);
			return new BasicProperties(name, displayName, label, desc, tip, usedefault, object.getAboutLink());
		}
		
		private BasicProperties(String name, String displayName, String label, String description, String tip, boolean useDefault, String aboutLink)
		{
			this.name = name;
			this.displayName = displayName;
			this.label = label;
			this.description = description;
			this.tip = tip;
			this.useDefault = useDefault;
			this.aboutLink = aboutLink;
		}
		
		public final String getName()
		{
			return this.name;
		}

		public final String getDisplayName()
		{
			return this.displayName;
		}

		public final String getLabel()
		{
			return this.label;
		}

		public final String getDescription()
		{
			return this.description;
		}
		
		public final String getTip()
		{
			return this.tip;
		}
		
		public final boolean getUseDefault()
		{
			return this.useDefault;
		}

		public final String getAboutLink()
		{
			return this.aboutLink;
		}
	}
	
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
	{
		return false;
	}
	
	/**
	 * Only the first character of the configured permission is used, so "admin" and "a" select the
	 * same permission. A blank or missing value means no permission is required.
	 */
	public Permission getRequiredPermission()
	{
		String perm = SimpleProperties.loadTrimmedOrNull(getConfiguration(), KEY_PERMISSION);
		if(perm == null) 
		{
			return null;
		}
		else 
		{
			return Permission.getPermission(perm.charAt(0));
		}
	}

	/**
	 * Administer is checked through checkAdminQ; every other permission goes through the generic
	 * ACL check against the container's project.
	 */
	public boolean hasRequiredPermission(SettingContainer container)
	{
		Permission perm = getRequiredPermission();
		if(perm == null) 
		{
			return true;
		}

		// The project the container applies to
		Project targetProject = container.getProject();

		// Check the ACL of that project to see if user has permission
		if(perm == Permission.ADMINISTER)
		{
			return container.context.getSecurityManager().checkAdminQ(targetProject);			 
		}
		else
		{
			return container.context.getSecurityManager().checkPermissionQ(targetProject, perm);			 
		}
	}
	
    public boolean hasRequiredLicenseComponents()
    {
        return ServerConfiguration.getInstance().getServer().getLicenseRules().checkHasRequiredLicenseComponentsQ(getConfiguration());
    }

	/**
	 * License components are checked before permissions. A null container skips the permission
	 * check entirely, so only the license decides.
	 */
	public boolean isAllowed(SettingContainer container)
	{
	    // If this admin object has a requirement for a particular license component, check for that first.
        if(!this.hasRequiredLicenseComponents()) 
        {
            return false;
        }

        if(container != null)
        {
            // If this admin object has a requirement of some permission, check to see what that is for this container.
            if(!this.hasRequiredPermission(container))
            {
                return false;
            }
        }
		
		return true;
	}
	
	public boolean appliesToContainer(SettingContainer container)
	{
		// If this admin object has a requirement of some user type from the container, check to see what that is for this container.
		if(!hasRequiredContainerUser(container))
		{
			return false;
		}
		
		// If this admin object has a requirement of some project from the container, check to see what that is for this container.
		if(!hasRequiredContainerProject(container))
		{
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Each flag is independent and all set flags must pass. The self check compares against the
	 * context user even when the container has no user, which then fails unless equals accepts
	 * null.
	 */
	protected final boolean hasRequiredContainerUser(SettingContainer container)
	{
		User containerUser = container.getUser();

		if(SimpleProperties.loadBoolean(this.getConfiguration(), KEY_REQUIRES_CONTAINER_USER, false) &&     // If user required
		   (containerUser == null || !containerUser.isValid()))                                              // if we don't have one.
		{
			return false;           
		}

		if(SimpleProperties.loadBoolean(this.getConfiguration(), KEY_REQUIRES_CONTAINER_USER_SELF, false) &&   // If user instance that matches the current user required
			!container.getContext().getUser().equals(containerUser))                                           // if the user is not that.
		{
			return false;
		}

		if(SimpleProperties.loadBoolean(this.getConfiguration(), KEY_REQUIRES_CONTAINER_USER_NAMED, false) &&   // If named user is required
			(containerUser == null || !containerUser.isNamedAccount()))                                          // if we don't have one.
		{
			return false;
		}

		if(SimpleProperties.loadBoolean(this.getConfiguration(), KEY_REQUIRES_CONTAINER_USER_TRACTION_MANAGED, false) &&     // If Traction-managed user is required
			(containerUser == null || !containerUser.isTractionManagedAccount()))                                                // if we don't have one.
		{
			return false;
		}
		
		return true;
	}
	
	protected final boolean hasRequiredContainerProject(SettingContainer container)
	{
		if(SimpleProperties.loadBoolean(this.getConfiguration(), KEY_REQUIRES_CONTAINER_PROJECT, false))     // If project required
        {
			Project containerProject = container.getProject();
            if(containerProject == null || !containerProject.isValid() )                                             // if we don't have one.
            {
            	return false;
            }
        }

		return true;
	}	

	public boolean shouldOmitFromSearchResults()
	{
		return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_NAME_SEARCH_IGNORE, false);
	}

	public int getSearchScoringBoost()
	{
		return SimpleProperties.loadInt(this.getConfiguration(), PROP_NAME_SEARCH_BOOST, 0);
	}

	/**
	 * A missing container is logged and the action is dropped rather than raising, so callers
	 * cannot tell whether registration happened.
	 */
	public final void addContainerProcessorApplyChangesAction(Context context, String containerName, Runnable action)
	{
		ContainerProcessor proc = context.getSettingManager().getProcessor(containerName);
		if (proc == null)
		{
			Debug.logWarning("Unable to find the container '" + containerName + "' in order to register an action to be run after setting changes have been applied.");
			return;
		}
		proc.registerApplyChangesAction(action);
	}
}
