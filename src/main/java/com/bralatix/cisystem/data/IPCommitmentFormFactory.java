/*
 * Builds a new IPCommitmentForm on every createForm call from the caller's context and form
 * definition; the configuration goes only to the inherited factory constructor.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class IPCommitmentFormFactory extends EntryFormFactory {

    public IPCommitmentFormFactory(Configuration config) {
        super(config);
    }

    @Override
    public final IPCommitmentForm createForm(Context context, FormDefinition formDefinition) {
        return new IPCommitmentForm(context, formDefinition);
    }
}
