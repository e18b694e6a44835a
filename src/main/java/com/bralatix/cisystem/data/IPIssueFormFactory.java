/*
 * Supplies issue forms: each createForm call returns a new IPIssueForm over the caller's context
 * and form definition, while the configuration reaches only the inherited factory constructor.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class IPIssueFormFactory extends EntryFormFactory {

    /**
     * Creates an anew.
     * 
     * @param config a non-null config
     */
    public IPIssueFormFactory(Configuration config) {
        super(config);
    }

    @Override
    public final IPIssueForm createForm(Context context, FormDefinition formDefinition) {
        return new IPIssueForm(context, formDefinition);
    }
}
