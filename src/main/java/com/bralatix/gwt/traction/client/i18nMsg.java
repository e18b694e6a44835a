package com.bralatix.gwt.traction.client;

import com.bralatix.gwt.traction.client.resources.CoreMsg;
import com.google.gwt.core.client.GWT;

/**
 * Entry point to the localized messages with placeholders of the client:
 * {@code i18nMsg.core.some_key(value)}.
 */
public final class i18nMsg {

	public static final CoreMsg core = GWT.create(CoreMsg.class);

	private i18nMsg() {
	}
}
