package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;

/**
 * EntryField for an entry, which represents an entry within a suggestion.
 *
 * This token field produces several values (the entry title and the project names) which can be
 * used to match against entry suggestions.
 *
 */
public final class EntrySuggestionEntryField extends EntryField
{
    public EntrySuggestionEntryField(Configuration configuration)
    {
        super(configuration);
    }


    // abstract methods defined in concrete fields

    @Override
    public final boolean supportsMultipleValues()
    {
        return true;
    }


    // ***** values *****


    @Override
    public final ValueSet<String> getValues(Entry entry)
    {
        // Entries of the wrong type produce an empty set rather than null.
        ValueSet<String> rval;
        if (!matchesRequiredType(entry)) {
            rval = emptyValues();
        } else {
            ImmutableSet.Builder<Value<String>> values = ImmutableSet.builder();
            // entry title
            values.add(createEntryTitleValue(entry));

            // The project is dereferenced with no null check, so every matching entry must have a
            // containing project.
            Project project = entry.getContainingProject();

            // project name
            values.add(createSimpleStringValue(project.getName()));
            // Both the name and the display name are added; the immutable set drops them as
            // duplicates when they are equal and are not otherwise distinct values.
            values.add(createSimpleStringValue(project.getDisplayName()));

            rval = new SimplestValueSet<>(values.build());
        }
        return rval;
    }


    @Override
    protected ValueDifferences<String> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }


    private final Value<String> createEntryTitleValue(Entry entry)
    {
        Item titleItem = entry.getTitleItem();
        // The title item is captured once, so the URL and scope always refer to the title at
        // creation time.
        return new SimpleStaticValue<String>(entry.getTitleText())
        {
            @Override
            public final String getNormalUrl(TractionUrlGenerator urlgen)
            {
                return urlgen.singleEntry(titleItem.getEntry().getTractionId());
            }


            @Override
            public final void modifyScope(Scope scope)
            {
                scope.setCurrentItem(titleItem);
            }
        };
    }
}
