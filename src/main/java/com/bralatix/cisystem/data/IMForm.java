package com.bralatix.cisystem.data;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

/**
 * Form for new IMs of an IP, prepopulated from the IP's IM template.
 */
public final class IMForm extends IPAssociatedEntryForm
{

	public IMForm(Context context, FormDefinition definition)
	{
		super(context, definition);
	}
	
	/**
	 * Prepopulate default title/content from the template for a new IM.
	 */
	@Override
	protected final void setDefaultsFromTemplate(Entry ipEntry, GetPutProperty values)
	{
		// The true argument is passed through to getImTemplateId; the lookup runs only if title or
		// content is still blank.
		setContentDefaultsFromTemplate(() -> IOIPUtil.getImTemplateId(ipEntry, true), values);
	}
	
}
