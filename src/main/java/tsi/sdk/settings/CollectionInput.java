/*
 * User input setting that stores a chosen collection, optionally in portlet form. getEditor picks
 * an editor by container: a user container gets the personal collection select editor, and any
 * other container gets this Editor with its project or null. The Editor hands form processing to a
 * fresh CollectionPropertyUtil processor that reads user and collection from the form. When
 * filling the scope, it decodes the stored value to set the collection title. Permission checks
 * require user admin, project admin, or server admin in that order, the last only when
 * require_server_admin is on.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.sdk.props.CollectionPropertyUtil;

/**
* A UserInput that selects a collection, with options for portlet-style
* storage and for the admin permissions required to manage it.
*/
public class CollectionInput extends UserInput
{
	/**
	 * When true, stored values use the portlet config format and are read back with the portlet
	 * helpers.
	 */
	public final static String PROP_PORTLET = "portlet";
	/**
	 * Defaults to true when absent, so a container with no user or project needs server admin
	 * unless this is turned off.
	 */
	public final static String PROP_REQUIRE_SERVER_ADMIN = "require_server_admin";
	
	public CollectionInput(Configuration config)
	{
		super(config);
	}
	
	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		// A user container wins even if a project is also set.
		if (container.getUser() != null)
		{
		    return Editor.getInitializedEditorForUser(this, container);
		}
		else if (container.getProject() != null)
		{
		    return Editor.getInitializedEditorForProject(this, container);
		}
		else
		{
		    return Editor.getInitializedEditor(this, container);
		}
	}
	
	public static class Editor extends UserInput.Editor
	{
		public static final String VAR_COLLECTION_TITLE = "collectionTitle";
		
		protected boolean forPortlet;
		protected String collectionTitle;
		protected final Project containerProject;
		protected final User containerUser;
		protected boolean requireServerAdmin;
		
		public static final SettingEditor getInitializedEditorForUser(Setting setting, SettingContainer container)
		{
		    return PersonalCollectionSelect.getEditorForSingleUser(container, setting);
		}
		
		public static final SettingEditor getInitializedEditorForProject(Setting setting, SettingContainer container)
		{
		    return new CollectionInput.Editor(container, setting, null, container.getProject());
		}
		
		public static final SettingEditor getInitializedEditor(Setting setting, SettingContainer container)
		{
		    return new CollectionInput.Editor(container, setting, null, null);
		}
		
		private Editor(SettingContainer container, Setting setting, User containerUser, Project containerProject)
		{
			super(container, setting);
			this.containerUser = containerUser;
			this.containerProject = containerProject;
			Configuration settingConfig = setting.getConfiguration();
			this.forPortlet = SimpleProperties.loadBoolean(settingConfig, CollectionInput.PROP_PORTLET, false);
			this.requireServerAdmin = SimpleProperties.loadBoolean(settingConfig, CollectionInput.PROP_REQUIRE_SERVER_ADMIN, true);
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
		    // Each call builds a new processor from the current setting name and forPortlet.
		    return this.getSettingProcessor().process(form, store);
		}
		
		private final CollectionPropertyUtil.SettingProcessor getSettingProcessor()
		{
		    return new LocalSettingProcessor();
		}
		
		private final class LocalSettingProcessor extends CollectionPropertyUtil.SettingProcessor
		{
		    private LocalSettingProcessor()
		    {
		        super(Editor.this.setting.getName(), Editor.this.forPortlet);
		    }
		    
		    @Override
		    protected boolean checkCanManageSettingQ()
		    {
		        // The processor asks whether the setting may be managed and refuses when
		        // requiresMissingPermissions finds a missing right.
		        return !Editor.this.requiresMissingPermissions();
		    }
		    
		    @Override
		    protected User getUser(GetProperty form)
		    {
		        return UserPropertyUtil.getUser(form);
		    }
		    
		    @Override
		    protected CIdCollection getCollection(GetProperty form, User user)
		    {
		        return CollectionPropertyUtil.getCollectionFromForm(Editor.this.getContext(), form, user);
		    }
		    
		    @Override
		    protected void storeProcessedValue(GetProperty form, GetPutProperty store, String value)
		    {
		        Editor.this.storeProcessedValue(form, store, value);
		    }
		}
		
		/**
		 * Always accepts here; subclasses may narrow which collections are accepted.
		 */
		protected boolean validateCollectionForProcess(CIdCollection collection)
		{
			return true;
		}
		
		@Override
		protected User getUserForScope(GetProperty store)
		{
			// The decoder depends on forPortlet because portlet and plain stored values have
			// different formats.
			String curValue = getCurrentValue(store);
			if (forPortlet)
			{
				return CollectionPropertyUtil.getUserFromCollectionPortletConfig(curValue);
			}
			else
			{
				return CollectionPropertyUtil.getUserFromStoreValue(curValue);
			}
		}
		
		protected String getCollectionTitleForScope(GetProperty store)
		{
			CIdCollection collection = getCollectionForScope(store);
			// Null when no collection can be decoded from the stored value, which leaves the scope
			// title null.
			if (collection == null)
			{
				return null;
			}
			return collection.getTitle();
		}
		
		protected CIdCollection getCollectionForScope(GetProperty store)
		{
			String curValue = getCurrentValue(store);
			if (forPortlet)
			{
				return CollectionPropertyUtil.getCollectionFromCollectionPortletConfig(curValue);
			}
			else
			{
				return CollectionPropertyUtil.getCollectionFromStoreValue(getContext(), curValue);
			}
		}
		
		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			
			// Order matters: the superclass check runs first, then the permission check, so the
			// title variable is set only when both pass.
			if (!super.modifyScope(scope, store))
			{
				return false;
			}
			
			if (requiresMissingPermissions())
		    {
                return false;
		    }
			
			scope.setVariable(VAR_COLLECTION_TITLE, getCollectionTitleForScope(store));
			
			return true;
		}
		
		/**
		 * With a user, requires user admin; otherwise, with a project, requires project admin;
		 * otherwise requires server admin only if requireServerAdmin is set. With none of these,
		 * no permission is missing.
		 */
		private final boolean requiresMissingPermissions()
		{
		    if (containerUser != null)
            {
                return !getContext().getSecurityManager().checkUserAdminQ(containerUser);
            }
            else if (containerProject != null)
            {
                return !getContext().getSecurityManager().checkAdminQ(containerProject);
            }
            else if (requireServerAdmin)
            {
                return !getContext().getSecurityManager().checkServerAdminQ();
            }
            else
            {
                return false;
            }
		}
	}
}
