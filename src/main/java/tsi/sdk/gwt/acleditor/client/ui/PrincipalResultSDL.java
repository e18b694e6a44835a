/*
 * Gives a result entry one anchor that makes up its whole widget; click handling is attached
 * elsewhere.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;

public abstract class PrincipalResultSDL extends Composite {

	public Anchor add = new Anchor("", true);

	public PrincipalResultSDL() {
		super();
		initWidget(add);
	}

}
