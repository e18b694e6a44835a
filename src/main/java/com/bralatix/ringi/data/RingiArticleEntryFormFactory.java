/*
 * Supplies the form for Ringi articles: each createForm call builds a new RingiArticleEntryForm
 * from the given context and form definition, and the constructor only hands the configuration to
 * EntryFormFactory.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class RingiArticleEntryFormFactory extends EntryFormFactory {

    public RingiArticleEntryFormFactory(Configuration config) {
        super(config);
    }

    @Override
    public final RingiArticleEntryForm createForm(Context context, FormDefinition formDefinition) {
        return new RingiArticleEntryForm(context, formDefinition);
    }
}
