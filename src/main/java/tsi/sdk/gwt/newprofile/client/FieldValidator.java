/*
 * Contract for per-field checks: return an error message, or null when valid.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.dom.client.Element;

public interface FieldValidator {
	public String getValidationError(String id, Element elm);
}
