package tsi.sdk.settings;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.settings.Select;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.util.LogoImageUtil;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.MasterPropStore;

/**
 * Select a Logo Image For a project.
 *
 */
public class ProjectLogoImageSelect extends Select
{
	/**
	 * Get the editor for this logo image select
	 */
	public SettingEditor getEditor( SettingContainer container )
	{
		Editor ret = new Editor();
		ret.init( this, container );
		
		// Both value and label are the logo file name.
		LogoImageUtil.getLogoImageFileNames().stream()
			.forEach(logoImageFileName -> ret.addOption(logoImageFileName, logoImageFileName));
		return ret;
	}
	
	/**
	 * Saves the logoImageDirectory
	 * @param scope the scope to add
	 */
	public static final void setLogoImageDirectory( Scope scope )
	{
		// The bumped version string in the path changes the URL whenever the version is bumped.
		scope.setVariable( 
				"logoImageDirectory", 
				"/i/" + 
				ServerAdmin.getServerDataInterpreter().getBumpedVersionString()
				+ LogoImageUtil.getPlatformIndependentLogoDirectoryPath() );
	}
	
	/**
	 * Save the logo image icon
	 * @param scope the scope to add
	 * @param container the setting container
	 */
	public static final void setLogoImageIcon( Scope scope, SettingContainer container )
	{
		Project proj = container.getProject();
		
		Icon logoImageIcon = null;
		
        // The icon is limited to 500 by 500 pixels.
        Dimensions<Integer> maxDimensions = Dimensions.getInstanceInPixels( 500, 500 );
        
		// With no project the project-defaults logo is shown; otherwise the project must be a
		// Project_ for the cast.
		if ( proj == null)
		{
		    logoImageIcon = ProjectDataInterpreter.getInstanceForProjectDefaults()
		        .getLogoImageProperty().getIcon( maxDimensions );
		}
		else
		{
		    Project_ project_ = (Project_) proj;
		    logoImageIcon = project_.getProjectDataInterpreter()
		        .getLogoImageProperty().getIcon( maxDimensions );
		}
		
		scope.setCurrent(Icon.class, logoImageIcon);
	}
	
	/***
	 * Sets the hard coded default logo in the scope. This is used as the default in
	 * the Select for logo image files.
	 * @param scope the scope to add
	 */
	public static final void setHardCodedDefaultLogoImage( Scope scope )
	{

		scope.setVariable( "hardCodedDefaultLogoImage", 
				SimpleProperties.loadString( 
						MasterPropStore.getProjectDefaultsReadOnly().getDefaults(), 
						"mstimg"));
		
	}

	public class Editor extends Select.SingleSelectEditor
	{
		protected SettingContainer container = null;
		
		public void init( Setting setting, SettingContainer container )
		{
			super.init(setting);
			this.container = container;
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			boolean ret = super.modifyScope(scope, store);
			if ( ret )
			{
				setLogoImageDirectory(scope);
				setLogoImageIcon( scope, container );
				setHardCodedDefaultLogoImage( scope );
			}
			return ret;
		}
	}
	

	public static final String PROP_USE_TARGET_IDS_FOR_PROJECTS = "use_target_ids_for_projects";
}
