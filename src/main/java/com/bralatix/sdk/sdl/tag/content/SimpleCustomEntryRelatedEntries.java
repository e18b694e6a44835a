/*
 * Supplies entries related to the current entry in scope, but only after that entry passes
 * configured checks. getCustomEntryIterator takes the current entry, tests its entry class against
 * the set from required_current_entry_class and its custom type against
 * required_current_entry_custom_type, and on the first failure logs a warning and returns the
 * empty iterator. When all checks pass it hands the entry to the abstract getRelatedEntryIterator.
 * Subclasses can override the protected getters to change where the entry and the requirements
 * come from.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.AbstractCustomEntries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.Set;

@Beta
public abstract class SimpleCustomEntryRelatedEntries extends AbstractCustomEntries {

    public static final String PROP_NAME_REQUIRED_CURRENT_ENTRY_ENTRY_CLASS = "required_current_entry_class";
    public static final String PROP_NAME_REQUIRED_CURRENT_ENTRY_CUSTOM_TYPE = "required_current_entry_custom_type";

    public SimpleCustomEntryRelatedEntries(Configuration config) {
        super(config);
    }

    /**
     * Final, so a subclass cannot skip the three checks; getRelatedEntryIterator is reached only
     * with a non-null entry that passed them.
     */
    @Override
    protected final EntryIterator getCustomEntryIterator(Scope scope, CJournalRequest localJreq) {
        Entry currentEntry = getCurrentEntry(scope);
        if (currentEntry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        Set<String> requiredCurrentEntryClassNames = getCurrentEntryRequiredEntryClassNames(scope);
        if (!SdkServiceUtil.checkRequiredEntryClass(currentEntry, requiredCurrentEntryClassNames)) {
            // The message lists the required names joined by commas, then the actual class; for
            // example, required {a, b} and actual class X give "a,b Entry (X)".
            logMissingObjectWarning(scope, 
                new IllegalArgumentException(StringUtil.join(requiredCurrentEntryClassNames, ',')
                    + " Entry (" + currentEntry.getEntryClass().getName() + ")"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        String requiredCurrentEntryCustomType = getCurrentEntryRequiredCustomType(scope);
        if (!SdkServiceUtil.checkRequiredCustomEntryType(currentEntry, requiredCurrentEntryCustomType)) {
            logMissingObjectWarning(scope,
                new IllegalArgumentException(requiredCurrentEntryCustomType + " Entry (" + Objects.toString(currentEntry.getCustomEntryType(), "(none)") + ")"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        return getRelatedEntryIterator(scope, currentEntry, localJreq);
    }

    @Override
    protected void modifyLocalJournalRequest(JournalRequest localJreq, Scope parentScope) {
        // Passes the index entry types for the parent scope into the local request's search; the
        // requested index entry type names are then cleared to null.
        SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(localJreq, getIndexEntryTypes(parentScope));
        localJreq.setRequestedIndexEntryTypeNames(null);
    }

    protected Entry getCurrentEntry(Scope scope) {
        return scope.getCurrentEntry();
    }

    protected Set<String> getCurrentEntryRequiredEntryClassNames(Scope scope) {
        // Read from this tag's configuration, so the scope argument is unused here; it is there
        // for overriding methods that vary by scope.
        return SimpleProperties.loadSet(getConfiguration(), PROP_NAME_REQUIRED_CURRENT_ENTRY_ENTRY_CLASS);
    }

    protected String getCurrentEntryRequiredCustomType(Scope scope) {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REQUIRED_CURRENT_ENTRY_CUSTOM_TYPE);
    }

    /**
     * Called only by getCustomEntryIterator, after all checks pass, with the request it was given.
     */
    protected abstract EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localJreq);
}
