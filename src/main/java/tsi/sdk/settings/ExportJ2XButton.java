/*
 * A button that is shown only when ExportJ2X reports that export is allowed and the base button's
 * scope setup also succeeds.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.sdk.view.ExportJ2X;

public final class ExportJ2XButton extends Button {

	public ExportJ2XButton( Configuration config ) {
		super( config );
	}


	@Override
	public boolean modifyScope( Scope scope ) {
		// The base setup is skipped entirely when export is not allowed.
		if( ExportJ2X.isAllowed() ) {
			if( super.modifyScope( scope ) ) {
				return true;
			}
		}
		return false;
	}

}
