/*
 * Single-select setting whose options are the available logo image file names. When the editor's
 * base scope setup succeeds, it adds three values to the scope for the template: the logo
 * directory URL, the logo icon of the container's project or of the project defaults, and the
 * built-in default logo image value.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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

public class ProjectLogoImageSelect
	extends Select
{
	public static final String PROP_USE_TARGET_IDS_FOR_PROJECTS = "use_target_ids_for_projects"; //$NON-NLS-1$


	public ProjectLogoImageSelect( Configuration config )
	{
		super( config );
	}


	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		Editor editor = new Editor( container, this );
		
		// Options are added after the editor is built, one per logo image file name, in the order
		// the utility returns them.
		LogoImageUtil.getLogoImageFileNames()
			.forEach( editor::addOption );
		
		return editor;
	}
	
	public static final void setLogoImageDirectoryUrlPath( Scope scope )
	{
		// The URL is plain concatenation of "/i/", the server's bumped version string and the logo
		// directory path; no separator is inserted between the last two, so they supply their own
		// slashes.
		scope.setVariable(
	    	/*
	    	 * Static URL prefix for the logo image files.
	    	 */ 
       "logoImageDirectory", //$NON-NLS-1$
       "/i/" +  //$NON-NLS-1$
        ServerAdmin.getServerDataInterpreter()
        	.getBumpedVersionString() +
           LogoImageUtil.getPlatformIndependentLogoDirectoryPath() );
	}
	
	public static final void setLogoImageIcon( Scope scope, SettingContainer container )
	{
        Project proj = container.getProject();

        /*
         * Maximum dimensions of the logo icon.
         */
        Dimensions<Integer> maxDimensions =
		    Dimensions.getInstanceInPixels( 500, 500 );

        Icon logoImageIcon;

        // A container without a project means the project defaults are being edited, so the
        // defaults interpreter supplies the logo property.
        if( proj == null )
        {
            /*
             * No project: use the project defaults
             */
        	logoImageIcon = 
                ProjectDataInterpreter
                   .getInstanceForProjectDefaults()
            		   	.getLogoImageProperty( )
            		   		.getIcon ( maxDimensions );
        }
        else
        {
            // The cast requires the container's project to be a Project_ instance, otherwise a
            // ClassCastException is thrown.
            logoImageIcon = 
                ((Project_) proj)
                   .getProjectDataInterpreter()
                   	   .getLogoImageProperty()
                   	   	   .getIcon( maxDimensions );
        }
        
        // The icon, sized within 500 by 500 pixels, is set as the scope's current Icon rather than
        // as a named variable.
        scope.setCurrent( Icon.class, logoImageIcon );
	}
	
	public static final void setHardCodedDefaultLogoImage( Scope scope )
	{
		// Read under mstimg from the read-only project defaults store, not from the container's
		// own settings.
		scope.setVariable(
		    "hardCodedDefaultLogoImage", //$NON-NLS-1$
		    SimpleProperties.loadString( 
		       MasterPropStore.getProjectDefaultsReadOnly().getDefaults(), "mstimg" ) ); //$NON-NLS-1$
	}
	
	
	public static class Editor
		extends Select.SingleSelectEditor
	{
		public Editor( SettingContainer container, Setting setting )
        {
            super( container, setting );
        }


        @Override
        public boolean modifyScope( Scope scope, GetProperty data )
        {
        	boolean ret = 
        		super.modifyScope( 
        			scope, data );
        	
        	// The three scope values are added only when the base setup succeeded, and the base
        	// result is returned unchanged.
        	if( ret )
        	{
	    		setLogoImageDirectoryUrlPath( scope );
	    		setLogoImageIcon( scope, container );
	    		setHardCodedDefaultLogoImage( scope );
        	}
        	return ret;
        }
	}
}
