/*
 * Wraps a principal in a clickable anchor showing its display name, and styles inactive principals
 * as inactive.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.bralatix.gwt.traction.client.Principal;

public class PrincipalResult extends PrincipalResultSDL {

	public Principal p;

	public PrincipalResult(Principal p) {
		super();
		this.p = p;
		add.setText(p.getDisplayName());
		if (! p.isActive())
			add.addStyleName("inactive");
	}

}
