/*
 * Form for IP commitments that reuses IPTaskForm unchanged, except that it supplies the IP's
 * commitment template id as its template.
 */
package com.bralatix.cisystem.data;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;

public class IPCommitmentForm extends IPTaskForm
{

	public IPCommitmentForm(Context context, FormDefinition definition)
	{
		super(context, definition);
	}
	
	@Override
	protected final TractionId getTemplateId(Entry ipEntry)
	{
		return(IOIPUtil.getIpCommitmentTemplateId(ipEntry,true));
	}
}
