/*
 * Supplies the IP Issue form by inheriting the IPTaskForm behavior and overriding only how the
 * template ID is found.
 */
package com.bralatix.cisystem.data;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;

/**
 * Provides the IP Issue form.
 */
public final class IPIssueForm extends IPTaskForm {

	public IPIssueForm(Context context, FormDefinition layout) {
		super(context, layout);
	}

	@Override
	protected final TractionId getTemplateId(Entry implementingEntry) {
		// The ID is looked up from the implementing entry on every call.
		return IOIPUtil.getIpIssueTemplateId(implementingEntry, true);
	}


}
