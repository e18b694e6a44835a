/*
 * Callback through which a results list reports the chosen principal together with its namespace.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.bralatix.gwt.traction.client.Principal;

public interface PrincipalAcceptor {
	void accept(Principal p, String namespace);
}
