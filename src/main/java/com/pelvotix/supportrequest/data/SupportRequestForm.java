package com.pelvotix.supportrequest.data;

import com.pelvotix.supportrequest.SupportRequestUtil;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import tsi.sdk.data.EntryForm;

/**
 * Entry form that fills in the default goal, assignee and subscriber for a new support request.
 */
public final class SupportRequestForm extends EntryForm {

	public SupportRequestForm(Context context, FormDefinition layout) {
		super(context, layout);
	}

	@Override
	public final void onBeforeCreateSources(GetPutProperty inputArguments) {
		// early abort when there is already an edit target
		if (hasValidAndSupportedEditTarget()) {
			// When editing an existing entry the defaults are left alone, so saved values are not
			// overwritten.
			return;
		}
		
        if (setEditFqidFromCurrentEntry()) {
        	return;
        }
        
        // First make sure our project properties are in place
        translateProjectProperties(inputArguments);
        
        Project proj = getDefaultProject();
        
        if (proj == null) {
        	// Goal and assignee defaults are per-space settings, so without a space the form
        	// cannot be set up.
        	throw new ConfigurationException("This form requires a space to be selected.");
        }

		Entry supportRequestGoal = SupportRequestUtil.getSupportRequestGoal(context,proj);

		// Only default to the support request goal if the user can
		// reclassify into its space.
		if (supportRequestGoal != null && context.getSecurityManager().checkReclassifyQ(supportRequestGoal.getTractionId().getProject())) {
			// default to it!
			SimpleProperties
				.saveLong(formProperties(), "default_goal",
						supportRequestGoal.getTractionId().getFqid());
		}
		
        // default [properties->assigned] to default assignee for space
		User assignee = SupportRequestUtil.getDefaultAssignee(context,proj);

		if (assignee != null) {
			SimpleProperties.saveInt(formProperties(),
					"default_property_assigned", assignee.getId());
		}

		// default [properties->subscribed] to user posting
		User currentUser = context.getUser();
		
		// Visitors are not added as subscribers; any other posting user is.
		if (!currentUser.isVisitor()) {
			SimpleProperties.saveInt(formProperties(),
					"default_property_subscribed", currentUser.getId());
		}
	}
}
