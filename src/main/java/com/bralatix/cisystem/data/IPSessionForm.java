/*
 * Supplies the IP Session form on top of IPAssociatedEntryForm, changing only how content defaults
 * are filled from a template.
 */
package com.bralatix.cisystem.data;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

/**
 * IP Session form
 */
public class IPSessionForm extends IPAssociatedEntryForm {

	public IPSessionForm(Context context, FormDefinition formDefinition) {
		super(context, formDefinition);
	}

	/**
	 * The template ID is handed over as a supplier, so its lookup is deferred until
	 * setContentDefaultsFromTemplate invokes it.
	 */
	@Override
	protected final void setDefaultsFromTemplate(final Entry implementingEntry, GetPutProperty properties) {
		// runtime ID lookup
		setContentDefaultsFromTemplate(() -> IOIPUtil.getIpSessionTemplateId(implementingEntry, true), properties);
	}
}
