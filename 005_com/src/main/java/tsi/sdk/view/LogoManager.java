/*
 * Implements ImageManager for logo images: uploads and removals go through LogoImageUtil, and the
 * template receives the logo directory, the built-in default, the configured default and the list
 * of logo file names.
 */
package tsi.sdk.view;

import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.sdk.util.LogoImageUtil;

import java.io.IOException;

import tsi.sdk.props.MasterPropStore;
import tsi.sdk.settings.ProjectLogoImageSelect;

/**
 * Admin dialog set up to manage the system logo images for users.
 * 
 */
public class LogoManager extends ImageManager {

    @Override
    protected final AdminType getAdminType() {
        // Either the server admin or any project's admin may use this dialog.
        return AdminType.SERVER_OR_ANY_PROJECT;
    }
    
    @Override
    protected String getDefaultTitle() {
        return "Logo Manager";
    }
    
    @Override
    protected String getDefaultSdlTemplate() {
        return "com.bralatix.sdl.admin.logomanager";
    }    
    
    @Override
    protected void setImageVariables( Scope scope ) {
        ProjectLogoImageSelect.setLogoImageDirectory( scope );
        ProjectLogoImageSelect.setHardCodedDefaultLogoImage( scope );
        // The configured default logo is read from the read-only project defaults under the
        // property "mstimg".
        scope.setVariable("defaultLogoImage", SimpleProperties.loadString(MasterPropStore.getProjectDefaultsReadOnly(), "mstimg"));
        scope.setVariable("logoList", LogoImageUtil.getLogoImageFileNames());

    }
    
    @Override
    protected void addImage( TempFile newLogoImageFile ) throws IOException {
        LogoImageUtil.saveLogoImage( newLogoImageFile, context );
    }

    @Override
    protected void removeImage( String logoName ) throws IOException {
        // A false result becomes an IOException, which ImageManager turns into an error message
        // for the user.
        if( !LogoImageUtil.removeLogoImage(logoName) ) {
            throw new IOException( "There was a problem removing the logo image '" + logoName + ".");
        }
    }
}
