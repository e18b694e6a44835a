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
 * Multi select of projects, filtered by active status and permissions.
 *
 * <p>{@link #checkPermissions(Project, TractionSecurityManager, Context) Permissions} can
 * be further reduced by subclass overrides.</p>
 *
 * <p>The option text is the project's display name. The option value is the project id
 * when configured with "id", otherwise "::" followed by the project name.</p>
 */
public class ProjectSelect2
	extends Select
{
	/**
	 * Filled lazily by fillInPermissions and kept for later editors of this setting.
	 */
	protected Set<Permission> perms;

	protected final boolean requireActive;
	protected final boolean byId;
	protected final boolean useDesc;


	public ProjectSelect2( Configuration config )
	{
		super( config );
		requireActive = SimpleProperties.loadBoolean( 
			config, "active", true );
		byId = SimpleProperties.loadBoolean(
			config, "id", false );
		useDesc = SimpleProperties.loadBoolean( 
			config, "usedescriptions", false );
	}


	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		Select.MultiSelectEditor ret =
			getMultiProjectSelectEditor(
				container );
		
		// Must run before includeProject, since checkPermissions reads perms.
		fillInPermissions();

		User_ containerUser = (User_) container.getUser();
		
		Context context = container.getContext();

		/*
		 * Check permissions as the container user if there is one.
		 */
		TractionSecurityManager security;

		if( containerUser == null )
			security = context.getSecurityManager();
		else
			security =
				OtherUserContext
					.forUser( containerUser )
						.getSecurityManager();

		List<? extends Project_> allProjs = Engine.atoms.getProjects();

		for( Project_ proj : allProjs )
		{
			if( !includeProject( proj, security, context, containerUser ) )
				continue;

			String label = proj.getDisplayName(); 

			// get the target id if they want it
			String val = 
				(byId)
					? String.valueOf( proj.getId() )
						:  "::" + proj.getName();

			if( useDesc )
			{
				ret.addOptionWithDescription(
					val, 
					label, 
					proj.getDescription( context ) );
			}
			else
				ret.addOption( val, label );
		}

		return ret;
	}


	/**
	 * Picks the multi select editor type from the configuration.
	 */
	protected Select.MultiSelectEditor getMultiProjectSelectEditor(
		SettingContainer container )
	{
		// The second editor type is used unless "support_store_available" is false.
		if( SimpleProperties.loadBoolean(
				getConfiguration(), 
				"support_store_available", 
				true ) )
		{
			return new Select.MultiSelectEditor2( container, this );
		}
		else
			return new Select.MultiSelectEditor( container, this );

	}


	protected void fillInPermissions()
	{
		// Permissions come from "permissions", else "permission", else READ.

		if( perms != null )
			return;

		Set<Permission> loadedPerms = EnumSet.noneOf( Permission.class );

		// The single "permission" value is read only when no "permissions" list was loaded.
		if( !SimpleProperties.loadPermissionList(
		      getConfiguration(),
		      "permissions",
		      loadedPerms ) )
		{
			Permission singlePerm = SimpleProperties.loadPermission(
			      getConfiguration(),
			      "permission",
			      null );

			if( singlePerm != null )
				loadedPerms.add( singlePerm );
		}

		// An empty result falls back to READ, so perms is never empty.
		if( loadedPerms.isEmpty() )
			loadedPerms.add( Permission.READ );

		perms = loadedPerms;
	}


	/**
	 * A project is included if it passes the active check and either a server
	 * administrator is editing the defaults or the permission check passes.
	 * 
	 * <p>The components can be 'overridden' to make it easier to customize the logic when
	 * one of the features doesn't apply.</p>
	 */
	protected boolean includeProject( 
		Project proj, 
		TractionSecurityManager security,
		Context context, 
		User containerUser )
	{
		return
			checkActive( proj )
				&& 
				(
					/**
					 * Serverwide configuration should be treated as a special case.
					 */
					serverAdministratorEditingDefaults( containerUser, context ) 
						||
					checkPermissions( proj, security, context )
				);
	}


	protected final boolean checkActive( Project proj )
	{
		return !requireActive ||
			proj.isActive();
	}


	protected final boolean serverAdministratorEditingDefaults( 
		User containerUser, Context context )
	{
		// A null container user means server-wide defaults, so admins see every project that
		// passes the active check.
		return containerUser == null && 
			context.getSecurityManager().checkServerAdminQ();
	}


	protected boolean checkPermissions( 
		Project proj, 
		TractionSecurityManager security,
		Context context )
	{
		// The project passes if any one of the configured permissions is granted.
		return security.checkAnyPermissionQ( proj, perms );
	}
}
