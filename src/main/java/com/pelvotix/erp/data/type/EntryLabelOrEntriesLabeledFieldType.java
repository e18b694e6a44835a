package com.pelvotix.erp.data.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.SimpleProperties;

import tsi.sdk.data.field.type.EntryDetailsDataProvider;
import tsi.sdk.data.field.type.EntryLabelFieldType;

/**
 * Modified {@link EntryLabelFieldType} that uses `labelEntries` field attribute to determine if the
 * `entry-label` data-provider should be used to apply labels to entries, or whether the `entry-details` provider should
 * be used to update existing entries.
 * <p>
 * Instead of subclassing {@code EntryLabelFieldType}, this delegates to it at runtime, or falls back to the
 * EntryDetailsDataProvider.
 */
public final class EntryLabelOrEntriesLabeledFieldType extends FieldType {

    /**
     * Held by composition so the label behaviour applies only when the field asks for it.
     */
    private final EntryLabelFieldType entryLabelFieldType;

    public EntryLabelOrEntriesLabeledFieldType(Configuration config) {
        super(config);
        entryLabelFieldType = new EntryLabelFieldType(config);
    }

    @Override
    public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
        // labelEntries defaults to false, so a field without the attribute gets the entry-details
        // provider and updates existing entries.
        if (SimpleProperties.loadBoolean(field.getConfiguration(), "labelEntries", false)) {
            return entryLabelFieldType.onFieldAdded(context, definition, field);
        } else {
            definition.addDataProvider(field, new EntryDetailsDataProvider(context, definition, field));
            // The details branch always reports the field as added.
            return true;
        }
    }
}
