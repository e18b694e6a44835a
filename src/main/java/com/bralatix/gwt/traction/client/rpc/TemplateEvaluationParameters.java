/*
 * Carries a template spec and two string maps, attributes and values, across the RPC boundary so
 * that query options can include a custom template query.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class TemplateEvaluationParameters implements IsSerializable {
	public String templateSpec;
	public HashMap<String, String> attributes;
	public HashMap<String, String> values;

	/**
	 * GWT serialization needs this no-argument constructor to rebuild the object on the receiving
	 * side.
	 */
	public TemplateEvaluationParameters() {
	}

	public TemplateEvaluationParameters(final String templateSpecIn, final HashMap<String, String> attributesIn, final HashMap<String, String> valuesIn) {
		// The maps are stored as passed, so later changes to them by the caller show up in this
		// object.
		this.attributes = attributesIn;
		this.values = valuesIn;
		this.templateSpec = templateSpecIn;
	}
}
