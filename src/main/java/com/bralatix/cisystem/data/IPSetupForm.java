package com.bralatix.cisystem.data;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

public class IPSetupForm extends Form {

	public IPSetupForm(Context context, FormDefinition formDefinition) {
		super(context, formDefinition);
	}
	
	@Override
	public void onBeforeCreateSources(GetPutProperty properties) {
		// load the target IO and trigger entries from the form properties
		// before the sources are created
		
		super.onBeforeCreateSources(properties);

		// The results are discarded; the calls are made only for their effects on the context
		// before the sources are created.
		IOIPUtil.getTargetIOEntryFromIPFormProperties(context, this.formProperties().toReadOnly());
		IOIPUtil.getTriggerEntryFromInnovationFormProperties(context, this.formProperties().toReadOnly());
	}

}
