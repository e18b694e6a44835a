/*
 * Fills in default values for a new support request form before its sources are created, and does
 * nothing when the form edits a valid, supported existing entry. onBeforeCreateSources runs the
 * steps in a fixed order: inherited defaults, then browser, project and goal, notify, and
 * assignee. Each step reads the submitted values and writes only "default_" keys into
 * formProperties(), so submitted values are never overwritten. The project and goal step reads the
 * form's current default goal back through getDefaultGoal before it replaces it.
 */
package com.bralatix.supportrequest.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.supportrequest.SupportRequestUtil;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.EntryForm;

/**
 * Adds logic for setting default Users, set project/goal, sets the default 
 * browser.
 */
public final class SupportRequestEntryForm extends EntryForm {

    public SupportRequestEntryForm(Context context, FormDefinition layout) {
        super(context, layout);
    }

    @Override
    public void onBeforeCreateSources(GetPutProperty values) {
        // An edited entry keeps its stored values, so none of the defaults below are written.
        if (hasValidAndSupportedEditTarget()) {
            return;
        }
        defaultSetValuesForNewEntry(values);
        setDefaultBrowser(values);
        setDefaultProjectAndTechSupportGoal(values);
        setDefaultNotify(values);
        setDefaultAssigned(values);
    }


    /**
     * If browser name is not set, discover it from the request's user agent header,
     * and put it as a default value.
     */
    private final void setDefaultBrowser(GetPutProperty values) {
        String browserName = SimpleProperties.loadString(values, "property_supportrequest_browser", null);
        // A browser value that was already given wins, and only a blank one triggers discovery.
        if (!StringUtils.isBlank(browserName)) {
            return;
        }
        
        // When the header is missing, "?" stands in for it. A header H with detected name N gives
        // "H -> N".
        String userAgentValue = SimpleProperties.loadString(context.getRequest()
                .getRequestHeadersAsGetProperty(), "user-agent", "?");        
        String discoveredBrowser = userAgentValue + " -> " + context.getUserAgent().getName();
        // The value is saved as a form default rather than into values, so it only pre-fills the
        // field.
        SimpleProperties.saveString(formProperties(), "default_property_supportrequest_browser" , discoveredBrowser);
    }
    
    /**
     * Sets the form's default project and technical support goal from the
     * defaults resolved for support requests.
     */
    private final void setDefaultProjectAndTechSupportGoal(GetPutProperty values) {
        // The form's current default goal is passed in only if it is an allowed technical support
        // goal, otherwise null is passed (see getDefaultGoal).
        SupportRequestUtil.DefaultProjectAndGoal defaults = SupportRequestUtil.getDefaultProjectAndGoal(context, getDefaultProject(), getDefaultGoal());
        if (defaults.project != null) {
            SimpleProperties.saveInt(formProperties(), "default_projid", defaults.project.getId());
            // Clearing default_proj once default_projid is set leaves the numeric id as the only
            // project default.
            SimpleProperties.saveString(formProperties(), "default_proj", null);
        }
        if (defaults.goalId != null) {
            SimpleProperties.saveLong(formProperties(), "default_goal", defaults.goalId.getFqid());
        } else {
            // When no goal is resolved, the default goal is cleared rather than left at its
            // earlier value.
            SimpleProperties.saveString(formProperties(), "default_goal", null);
        }
    }

    private final TractionId getDefaultGoal() {
        // A missing default_goal loads as -1. The resulting id still goes through the allowed-goal
        // check, and any goal that is not allowed yields null.
        TractionId goalId = context.getSdkFactory().createTractionId(SimpleProperties.loadLong(formProperties(), "default_goal",  -1L));
        if (SupportRequestUtil.isAllowedTechnicalSupportGoal(context, goalId)) {
            return goalId;
        } else {
            return null;
        }
    }

    /**
     * Sets the current logged in user as the default for notification
     * if the notify value isn't already set.
     */
    private final void setDefaultNotify(GetPutProperty values) {
        String notify = SimpleProperties.loadString(values, "property_subscribed", "");
        // Any one of three non-blank sources counts as already set: a submitted value, a default
        // already in the form properties, or a default in the form definition.
        if (notify.trim().length() > 0 
                || SimpleProperties.loadString(formProperties(), "default_property_subscribed", "").trim().length() > 0
                || !StringUtils.isBlank(definition.getDefaultValues().get("property_subscribed"))) {
            return;
        }
     
        User user = context.getUser();
        // Only named accounts are subscribed. For other users, no default is written.
        if (user.isNamedAccount()) {
            SimpleProperties.saveInt(formProperties(), "default_property_subscribed", user.getId());
        }
    }
    
    /**
     * Sets the configured default assignee if the assigned value isn't already set.
     */
    private final void setDefaultAssigned(GetPutProperty values) {
        String assigned = SimpleProperties.loadString(values, "property_assigned", "");
        // This is the same three-source check as in setDefaultNotify, here for the assignee.
        if (assigned.trim().length() > 0 
                || SimpleProperties.loadString(formProperties(), "default_property_assigned", "").trim().length() > 0
                || !StringUtils.isBlank(definition.getDefaultValues().get("property_assigned"))) {
            return;
        }
        
        User defaultAssginee = SupportRequestUtil.getDefaultAssignee(context);
        // When no default assignee is configured, the field is left without a default.
        if (defaultAssginee != null) {
            SimpleProperties.saveInt(formProperties(), "default_property_assigned", defaultAssginee.getId());
        }
    }
}
