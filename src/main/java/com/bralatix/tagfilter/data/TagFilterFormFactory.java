/*
 * Builds a new TagFilterForm on each createForm call, passing the context and form definition
 * straight to the form's constructor.
 */
package com.bralatix.tagfilter.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Creates TagFilterForm instances for the given context and form definition.
 */
public final class TagFilterFormFactory extends FormFactory {
    public TagFilterFormFactory(Configuration config) {
        // The configuration goes only to the base FormFactory; this class keeps no state of its
        // own.
        super(config);
    }

	@Override
	public TagFilterForm createForm(Context context, FormDefinition layout) {
		return new TagFilterForm(context, layout);
	}
}
