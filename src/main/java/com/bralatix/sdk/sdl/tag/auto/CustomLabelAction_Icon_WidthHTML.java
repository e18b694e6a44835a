package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the width of the icon of the current custom label action in HTML.
 */
public final class CustomLabelAction_Icon_WidthHTML
extends Tag {

	public CustomLabelAction_Icon_WidthHTML(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The lookup and every getter run inside the lambda, so a missing action or a null
			// icon throws inside the helper rather than in eval itself.
			return aScope.getCurrent(CustomLabelAction.class).getIcon().getWidthHTML();
		});
	}

}
