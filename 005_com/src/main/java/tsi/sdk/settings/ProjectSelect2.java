package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * ProjectSelect2 allows a user to select one or more projects.
 * <p>
 * There are several options available to control which projects will be selected.
 * <ul>
 * <li>active (default true) &mdash; if true, only active projects will be included in the list.
 * <li>id (default false) &mdash; if false, the select value will be the unique project name prefixed with "::".  If true, the select value will be the unique project id.
 * <li>usedescriptions (default false) &mdash; if true, each option carries the project's description.
 * <li>permissions / permission (default Read) &mdash; the permissions of which the user must have at least one on a project.
 * </ul>
 */
public class ProjectSelect2 extends Select
{

	/**
	 * Loaded once by fillInPermissions and kept for later editors of this setting.
	 */
	protected Set<Permission> perms;
	protected boolean requireActive = false;
	protected boolean byId = false;
	protected boolean useDesc = false;
	
	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		MultiSelectEditor ret = getMultiProjectSelectEditor( container );
		ret.init( this );
		
		fillInPermissions();
        
        User_ containerUser = (User_) container.getUser();

        Context context = container.getContext();

	    // When a user is being edited, permissions are checked as that user rather than as the
	    // viewer.
	    TractionSecurityManager security;
        if ( containerUser == null )
        {
            security = context.getSecurityManager();
        }
        else
        {
            security
                = OtherUserContext.forUser( containerUser ).getSecurityManager();
        }
        
		List<? extends Project_> allProjs = Engine.atoms.getProjects();
		for ( Project_ proj : allProjs )
		{
			if ( ! includeProject( proj, security, context, containerUser ) )
            {
			    continue;
            }
            
			String label = proj.getDisplayName();
			// Example: project id 42 named "docs" gives "42" with id=true, or "::docs" otherwise.
			String val = (this.byId) ? String.valueOf(proj.getId()) : "::" + proj.getName();
			if ( this.useDesc )
			{
				ret.addOptionWithDescription(val, label, proj.getDescription(context));
			}
			else
			{
				ret.addOption(val, label);
			}
		}
		
		return ret;
	}

	@Override
	public void setConfiguration( Configuration config )
	{
		super.setConfiguration( config );
		
		// Active defaults to true here, although the field starts false before configuration.
		requireActive = SimpleProperties.loadBoolean(config, "active", true);
		byId = SimpleProperties.loadBoolean(config, "id", false);
		useDesc =SimpleProperties.loadBoolean(config, "usedescriptions", false);
	}

    protected MultiSelectEditor getMultiProjectSelectEditor( SettingContainer container )
    {
        boolean supportStoreAvailable = SimpleProperties.loadBoolean(
                getConfiguration(), "support_store_available", true );
        // Unless support_store_available is set to false, the MultiSelectEditor2 variant is used.
        if ( supportStoreAvailable )
        {
            return new MultiSelectEditor2();
        }
        else
        {
            return new MultiSelectEditor();
        }
    }

    protected void fillInPermissions()
    {
        // Permissions are read only once; later configuration changes to them are not re-read.
        if ( perms != null )
        {
            return;
        }
        
        Set<Permission> loadedPerms = EnumSet.noneOf( Permission.class );
		// "permissions" takes priority; the single "permission" property is read only when the
		// list property is absent.
		if ( ! SimpleProperties.loadPermissionList(
		                getConfiguration(), "permissions", loadedPerms ) )
		{
		    // If the permissions property wasn't used, look for the
		    // permission property instead.
		    Permission singlePerm = SimpleProperties.loadPermission(
		                    getConfiguration(), "permission", null );
		    if ( singlePerm != null )
		    {
		        loadedPerms.add( singlePerm );
		    }
		}
        
        // Example: neither property configured gives a set containing READ alone.
        if ( loadedPerms.isEmpty() )
        {
            loadedPerms.add( Permission.READ );
        }
        
        perms = loadedPerms;
    }

    protected boolean includeProject( Project proj, TractionSecurityManager security, Context context, User containerUser )
    {
        // Inactive projects are excluded even for administrators when active is required.
        return
			checkActive( proj )
			&& (    serverAdministratorEditingDefaults( containerUser, context )
			     || checkPermissions( proj, security, context ) );
    }

    /**
	 * Does this project need to be active, and if it does, is it active?
	 */
	protected final boolean checkActive( Project proj )
    {
        return !requireActive || proj.isActive();
    }
    
    /**
     * Whether a server administrator is editing the user defaults, i.e.
     *  there is no container user.  In that case all projects are offered
     *  regardless of permissions.
     */
    protected final boolean serverAdministratorEditingDefaults(
        User containerUser,
        Context context )
    {
        return
            (    (containerUser == null)
              && context.getSecurityManager().checkServerAdminQ() );
    }
    
    protected boolean checkPermissions( Project proj, TractionSecurityManager security, Context context )
    {
        // A single permission from the set is enough.
        return security.checkAnyPermissionQ( proj, perms );
    }	
}
