/*
 * Supplies the review form, which fills the subject from the target request's default comment
 * title; createForm returns a new RingiReviewEntryForm for each form definition.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Creates a RingiReviewEntryForm for each form definition.
 */
public class RingiReviewEntryFormFactory extends EntryFormFactory {

	public RingiReviewEntryFormFactory(Configuration config) {
		super(config);
	}

	@Override
	public final RingiReviewEntryForm createForm(Context context, FormDefinition formDefinition) {
		return new RingiReviewEntryForm(context, formDefinition);
	}

}
