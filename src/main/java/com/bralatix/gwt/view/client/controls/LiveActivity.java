/*
 * Per activity, either fills the panel with a hidden div and shows it, or empties and hides the
 * panel. The div's data attributes name a live-activities refresh template and carry the fqid,
 * edit type and operation.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

public class LiveActivity extends SimplePanel {


	public LiveActivity() {
	}

	public final void initializeForActivity(String fqid, String editType, String operationType) {

		// When live activity is disabled this returns without touching the element, so whatever an
		// earlier call left in place stays.
		if (!ViewEngine.liveActivityEnabled()) {
			GwtUtil.consoleInfo("Skipping live activity init (disabled)");
			return;
		}

		// Both editType and operationType are required; fqid may be null and is then written as an
		// empty attribute.
		if (editType == null || operationType == null) {
			GwtUtil.consoleInfo("Skipping live activity init (missing one of the required values: "
					+ "edit type=" + editType + ", "
					+ "operation type=" + operationType + ")");
			emptyOutAndHideElement();
			return;
		}
		populateAndShowElement(fqid, editType, operationType);
	}

	private void populateAndShowElement(String fqid, String editType, String operationType) {
		GwtUtil.consoleInfo("Starting live activity "
		        + "(fqid=" + fqid + ", "
				+ "edit type=" + editType + ", "
				+ "operation type=" + operationType + ")");

		// Each value is HTML-escaped before going into an attribute, so a quote in a value is
		// written as an entity rather than ending the attribute.
		String dataEmitter = "<div style=\"display: none;\" data-template=\"com.bralatix.sdl.gwtrpc.status#live-activities-refresh\" data-region=\"live\" data-fqid=\"" + (fqid == null? "":SafeHtmlUtils.htmlEscape(fqid)) + "\"" + "data-edit.type=\"" + SafeHtmlUtils.htmlEscape(editType) + "\"" + "data-operation=\"" + SafeHtmlUtils.htmlEscape(operationType) + "\"></div>";
		getElement().setInnerHTML(dataEmitter);
		setVisible(true);
	}

	private final void emptyOutAndHideElement() {
		getElement().setInnerHTML("");
		setVisible(false);
	}
}
