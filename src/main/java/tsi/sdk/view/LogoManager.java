/*
 * Logo variant of ImageManager: uploads are saved and removed through LogoImageUtil. The scope
 * receives the logo directory path, the built-in default, the configured default and the list of
 * logo file names. Its admin type lets either the server or any project use it.
 */
package tsi.sdk.view;

import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.sdk.util.LogoImageUtil;

import java.io.IOException;

import tsi.sdk.props.MasterPropStore;
import tsi.sdk.settings.ProjectLogoImageSelect;

/**
 * Manager for project logo images
 * 
 */
public class LogoManager extends ImageManager {
	
	public LogoManager(final ViewAssembly assembly) {
		super(assembly);
	}
	
	@Override
	protected final AdminType getAdminType() {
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
	protected void setImageVariables(final Scope scope) {
		ProjectLogoImageSelect.setLogoImageDirectoryUrlPath(scope);
		ProjectLogoImageSelect.setHardCodedDefaultLogoImage(scope);
		// The configured default logo is read from the read-only project defaults under the key
		// "mstimg".
		scope.setVariable("defaultLogoImage", 
				SimpleProperties.loadString(MasterPropStore.getProjectDefaultsReadOnly(), "mstimg"));
		scope.setVariable("logoList", LogoImageUtil.getLogoImageFileNames());
	}

	@Override
	protected void addImage(final TempFile newLogoImageFile) throws IOException {
		LogoImageUtil.saveLogoImage(newLogoImageFile, context);
	}
	
	@Override
	protected void removeImage(final String logoName) throws IOException {
		// A false result becomes an IOException, which removeSelectedImages catches and reports as
		// an error message, so the other selected logos are still processed.
		if (! LogoImageUtil.removeLogoImage(logoName)) {
			throw new IOException("There was a problem removing the logo image '" + logoName + "'.");
		}
	}
	
}
