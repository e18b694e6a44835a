/*
 * Supplies the entry form factory for support requests, so each form it creates is a
 * SupportRequestForm that fills in default goal, assignee and subscriber before sources are
 * created.
 */
package com.pelvotix.supportrequest.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class SupportRequestFormFactory extends EntryFormFactory {
    
    public SupportRequestFormFactory(Configuration config) {
        super(config);
    }

    public final SupportRequestForm createForm(Context context, FormDefinition layout) {
        return new SupportRequestForm(context, layout);
    }
}
