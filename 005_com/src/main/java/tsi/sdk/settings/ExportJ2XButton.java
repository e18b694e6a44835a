package tsi.sdk.settings;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.sdk.view.ExportJ2X;

/**
 * Widget button which is only shown when exporting is allowed.
 *
 */
public final class ExportJ2XButton extends Button {

	/** Return whether this button is appropriate for the given context and server
	 * configuration. */
	public boolean modifyScope(Scope scope) {
		
		// The export permission is checked first, so when export is not allowed the parent is
		// never consulted.
		if (!ExportJ2X.isAllowed()) {
			// Exporting is not allowed.
			return false;
		}
		else if (super.modifyScope(scope)) {
			return true;
		}
		return false;
	}
}
