/*
 * Runs per-field validators keyed by id. Each validator gets the input element "id-" plus the id,
 * and the result marks the container whose id is the bare id: it toggles the "error" class and
 * writes the message into a ".fielderror" child. isValid checks every field and then shows or
 * hides the "errormsg" banner.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.HashMap;

public class FormValidator {

	private HashMap<String, FieldValidator> validators = //
	new HashMap<String, FieldValidator>();

	public void addValidator(String id, FieldValidator validator) {
		// Adding a second validator with the same id replaces the first.
		validators.put(id, validator);
	}

	public FieldValidator getValidator(String id) {
		return validators.get(id);
	}

	public boolean isValid(boolean showErrorBanner) {
		boolean isValid = true;
		for (String id : validators.keySet()) {
			// Using &= rather than && makes every field get checked and marked, even after one
			// fails.
			isValid &= isFieldValid(id);
		}
		Element errormsg = DOM.getElementById("errormsg");
		if (errormsg != null) {
			// The banner shows only when requested and at least one field failed; otherwise it is
			// hidden.
			ElementPanel.setVisible(errormsg, //
					showErrorBanner && !isValid);
		}
		return isValid;
	}

	public boolean isFieldValid(String id) {
		boolean isValid = true;
		FieldValidator validator = validators.get(id);
		if (validator != null) {
			Element elm = DOM.getElementById("id-" + id);
			String error = validator.getValidationError(id, elm);
			setFieldError(id, error);
			isValid &= error == null;
		}
		return isValid;
	}

	public void setFieldError(String id, String error) {
		Element container = DOM.getElementById(id);
		if (container != null) {
			// On a null error, any old fielderror text is left in place; only the error class is
			// removed.
			if (error != null) {
				Element fielderror = ElementPanel.findChildByClassName(//
						container, "fielderror");
				if (fielderror != null) {
					fielderror.setInnerHTML(error);
				} else {
					GWT.log("Can't find .fielderror for " + id + ": " + error);
				}
			}
			ElementPanel.toggleStyleName(container, "error", error != null);
		}
	}
}
