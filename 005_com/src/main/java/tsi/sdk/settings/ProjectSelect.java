/*
 * Builds a single-select setting editor that lists the projects the current user can access,
 * filtered by a configured active-status type. getEditor starts from the base select editor and
 * adds an optional "this space" option from configuration first. It then adds one option per
 * project, keyed by the project id. A label gets an entry count only when the viewer is a server
 * administrator and show_entry_count is enabled, and a failed count lookup falls back to the plain
 * display name.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import core.traction.Engine;

import java.util.Arrays;

/**
 * Select a project
 *
 */
public class ProjectSelect extends Select
{
	// Configuration properties.
	//constant for configuration property type.
	public static final String PROP_TYPE = "type";
	/**
	 * These are the accepted values of PROP_TYPE; getActiveStatusFilter maps each one to a status
	 * filter.
	 */
	public static final String TYPE_ALL = "all";
	public static final String TYPE_INACTIVE = "inactive";
	public static final String TYPE_ACTIVE = "active";
	/**
	 * This is a boolean configuration key that defaults to false when absent.
	 */
	public static final String PROP_SHOW_ENTRY_COUNT = "show_entry_count";
	
	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		SingleSelectEditor ret = getSelectEditor( container );
		
		Context context = container.getContext();
		// The admin check and config read happen once here rather than once per project option.
		boolean showEntryCount = showEntryCount( context );
		
		String thisSpaceValue = SimpleProperties.loadString( getConfiguration(), "option_this_space_value" );
		// This option exists only when configured, and it always precedes the project options.
		if ( thisSpaceValue != null )
			ret.addOption( thisSpaceValue,
					i18n.core( "setting_project_moderationprojid_default_value" ) );
		
		for ( Project project : getProjects( context ) )
		{
			// The option value is the id as a string, so project id 42 is stored as "42".
			ret.addOption(String.valueOf( project.getId() ), getProjectOptionText( context, showEntryCount, project ) );
		}
				
		return ret;
	}

	private final boolean showEntryCount( Context context )
	{
		// Entry counts are only shown to server administrators.
		if ( context.getSecurityManager().checkServerAdminQ() )
		{
			return SimpleProperties.loadBoolean(
				getConfiguration(), PROP_SHOW_ENTRY_COUNT, false );
		}
		return false;
	}

	private final Iterable<? extends Project> getProjects( Context context )
	{
		return Arrays.asList(context.getJournal().getProjects( context ).getProjects(
				getPermission( context),
				getActiveStatusFilter( context ) ) );
	}
	
	private final Permission getPermission( Context context )
	{
		return Permission.ACCESS;
	}

	private final ActiveStatusFilter getActiveStatusFilter( Context context )
	{
		// A missing type defaults to active, and any unrecognised value also falls through to
		// ACTIVE.
		switch ( SimpleProperties.loadString(
				getConfiguration(), PROP_TYPE, TYPE_ACTIVE ) )
		{
		case TYPE_ALL:
			return ActiveStatusFilter.EITHER;
		case TYPE_INACTIVE:
			return ActiveStatusFilter.INACTIVE;
		case TYPE_ACTIVE:
		default:
			return ActiveStatusFilter.ACTIVE;
		}
	}

	private final String getProjectOptionText(
			Context context, boolean showEntryCount, Project project )
	{
		String displayName = project.getDisplayName();
		if ( showEntryCount )
		{
			int count = getEntryCount( project );
			// A negative count signals a failed lookup, so the label stays plain; a count of 7
			// gives "Name (7)".
			if ( count >= 0 )
			{
				return displayName + " (" + count + ")";
			}
		}
		return displayName;
	}

	private final int getEntryCount( Project project )
	{
		try
		{
			final int count = Engine.admin.getProjectManager().getEntryCount( project.getId() );
			// Negative counts are clamped to 0 so that -1 stays reserved for failure.
			return Math.max( count, 0 );
		}
		catch ( final RuntimeException e )
		{
			// The error is logged and swallowed so one failing lookup doesn't stop the editor from
			// being built.
			Debug.logError( e, "" );
			return -1;
		}
	}
}
