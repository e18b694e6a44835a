package com.bralatix.gwt.traction.client;

import com.bralatix.gwt.traction.client.resources.Core;
import com.google.gwt.core.client.GWT;

/**
 * Entry point to the localized fixed texts of the client: {@code i18n.core.some_key()}.
 */
public final class i18n {

	public static final Core core = GWT.create(Core.class);

	private i18n() {
	}
}
