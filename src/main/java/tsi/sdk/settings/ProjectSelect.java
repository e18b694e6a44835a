package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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

/**
 * Single select of the projects the user can access, optionally with an extra "this
 * space" option and, for server administrators, entry counts.
 * 
 * @see ProjectSelect2
 */
public class ProjectSelect
	extends Select
{
	/**
	 * Type of project to present in the select list. Allowable values are
	 * {@link #TYPE_ACTIVE}, {@link #TYPE_INACTIVE} and {@link #TYPE_ALL}.
	 */
	public static final String PROP_TYPE = "type"; //$NON-NLS-1$
	/**
	 * Displays all accessible projects in the select list.
	 */
	public static final String TYPE_ALL = "all"; //$NON-NLS-1$
	public static final String TYPE_INACTIVE = "inactive"; //$NON-NLS-1$
	/**
	 * Displays only active accessible projects in the select list.
	 */
	public static final String TYPE_ACTIVE = "active"; //$NON-NLS-1$

	/**
	 * Flag for whether to display the entry count in the project option texts.
	 */
	public static final String PROP_SHOW_ENTRY_COUNT = "show_entry_count"; //$NON-NLS-1$

	/**
	 * Entry point.
	 * 
	 * @param config
	 *            the set of properties configured for this setting
	 */
	public ProjectSelect(
	      Configuration config )
	{
		super( config );
	}


	@Override
	public SettingEditor getEditor(
	      SettingContainer container )
	{
		SingleSelectEditor ret = getSelectEditor( container );

		Context context = container.getContext();

		boolean showEntryCount = showEntryCount( context );

		// When configured, this value is listed first, ahead of the projects.
		String thisSpaceValue = SimpleProperties.loadString(
		      getConfiguration(),
		      "option_this_space_value" ); //$NON-NLS-1$

		if( thisSpaceValue != null )
		{
			ret.addOption(
			      thisSpaceValue,
			      i18n.core( "setting_project_moderationprojid_default_value" ) ); //$NON-NLS-1$
		}

		for( Project project : getProjects( context ) )
		{
			ret.addOption(
			      String.valueOf( project.getId() ),
			      getProjectOptionText( context, showEntryCount, project ) );
		}

		return ret;
	}


	private final boolean showEntryCount(
	      Context context )
	{
		// Entry counts are shown only to server administrators, even if the configuration asks for
		// them.
		if( context.getSecurityManager().checkServerAdminQ() )
		{
			return SimpleProperties.loadBoolean(
			      getConfiguration(),
			      PROP_SHOW_ENTRY_COUNT,
			      false );
		}
		else
			return false;
	}


	private final Iterable<? extends Project> getProjects(
	      Context context )
	{
		return context.getProjects().get(
		      getPermission( context ),
		      getActiveStatusFilter( context ) );
	}


	/**
	 * Projects are listed if the user has access permission.
	 */
	private final Permission getPermission(
	      Context context )
	{
		return Permission.ACCESS;
	}


	private final ActiveStatusFilter getActiveStatusFilter(
	      Context context )
	{
		ActiveStatusFilter filter;

		// An unset or unknown type falls back to active projects only.
		switch( SimpleProperties.loadString(
		      getConfiguration(),
		      PROP_TYPE,
		      TYPE_ACTIVE ) )
		{
			case TYPE_ALL:
				filter = ActiveStatusFilter.EITHER;
				break;

			case TYPE_INACTIVE:
				filter = ActiveStatusFilter.INACTIVE;
				break;

			case TYPE_ACTIVE:
			default:
				filter = ActiveStatusFilter.ACTIVE;
		}

		return filter;
	}


	/**
	 * The project's display name, followed by the entry count when it is shown and
	 * available.
	 */
	private final String getProjectOptionText(
	      Context context,
	      boolean showEntryCount,
	      Project project )
	{
		String displayName = project.getDisplayName();

		if( showEntryCount )
		{
			int count = getEntryCount( project );

			// A negative count means it could not be loaded, so only the name is shown.
			if( count >= 0 )
				return displayName + " (" + count + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		return displayName;
	}


	/**
	 * @return the entry count, or -1 if it could not be loaded
	 */
	private final int getEntryCount(
	      Project project )
	{
		try
		{
			int count = Engine.admin.getProjectManager().getEntryCount(
			      project.getId() );

			// Negative counts from the manager are clamped to zero.
			return Math.max(
			      count,
			      0 );
		}
		catch( RuntimeException e )
		{
			// Failures are logged and give -1, so one bad count does not break the list.
			Debug.logError(
			      e,
			      "" ); //$NON-NLS-1$
			return -1;
		}
	}
}
