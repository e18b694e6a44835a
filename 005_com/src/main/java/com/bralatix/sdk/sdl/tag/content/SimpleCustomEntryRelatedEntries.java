package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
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

/**
 * Base for custom entries tags that list the Entries related to the current Entry.
 */
@Beta
public abstract class SimpleCustomEntryRelatedEntries
extends AbstractCustomEntries
{
    /**
     * Optional.
     * <p>
     * An SDL-specified comma-delimited list of one or more Entry Classes names
     * to require for the current Entry for which related Entries are
     * requested/acquired.
     */
    public static final String PROP_NAME_REQUIRED_CURRENT_ENTRY_ENTRY_CLASS = "required_current_entry_class";
    /**
     * Optional.
     * <p>
     * An SDL-specified custom Entry type to require for the current Entry for
     * which related Entries are requested/acquired.
     */
    public static final String PROP_NAME_REQUIRED_CURRENT_ENTRY_CUSTOM_TYPE = "required_current_entry_custom_type";

    @Override
    protected final EntryIterator getCustomEntryIterator(Scope scope, CJournalRequest localJreq)
    {
        // Every check below needs an entry, so its absence ends with an empty iterator, not an
        // exception.
        final Entry currentEntry = getCurrentEntry(scope);
        if(currentEntry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        final Set<String> requiredCurrentEntryClassNames = getCurrentEntryRequiredEntryClassNames(scope);
        // An entry that fails the required class yields an empty iterator; the warning lists the
        // required names and the entry's actual class.
        if(!SdkServiceUtil.checkRequiredEntryClass(currentEntry, requiredCurrentEntryClassNames))
        {
            logMissingObjectWarning(scope, new IllegalArgumentException(StringUtil.join(requiredCurrentEntryClassNames, ',')
                + " Entry ("+currentEntry.getEntryClass().getName()+")"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        final String requiredCurrentEntryCustomType = getCurrentEntryRequiredCustomType(scope);
        // "(none)" in the warning marks an entry with no custom type.
        if(!SdkServiceUtil.checkRequiredCustomEntryType(currentEntry, requiredCurrentEntryCustomType))
        {
            logMissingObjectWarning(scope, new IllegalArgumentException(requiredCurrentEntryCustomType 
                + " Entry ("+Objects.toString(currentEntry.getCustomEntryType(), "(none)")+")"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        return getRelatedEntryIterator(scope, currentEntry, localJreq);
    }

    /**
     * Subclasses should implement this, returning the iterator of related Entries.
     *
     * @param scope The Scope
     * @param currentEntry The current Entry that exists (is not null).
     * @param localjreq The local journal request.
     * @return EntryIterator
     */
    protected abstract EntryIterator getRelatedEntryIterator(Scope scope,
        Entry currentEntry,
        CJournalRequest localjreq);

    @Override
    protected void modifyLocalJournalRequest(JournalRequest localJreq, Scope parentScope)
    {
        // Index types go into the search itself, and the requested names are cleared so they are
        // not applied twice.
        SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(localJreq, getIndexEntryTypes(parentScope));
        localJreq.setRequestedIndexEntryTypeNames(null);
    }

    /**
     * Overridable so subclasses can pick a different entry as the one whose relations are listed.
     */
    protected Entry getCurrentEntry(Scope scope)
    {
        return scope.getCurrentEntry();
    }

    protected Set<String> getCurrentEntryRequiredEntryClassNames(Scope scope)
    {
        return SimpleProperties.loadSet(getConfiguration(), PROP_NAME_REQUIRED_CURRENT_ENTRY_ENTRY_CLASS);
    }

    protected String getCurrentEntryRequiredCustomType(Scope scope)
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REQUIRED_CURRENT_ENTRY_CUSTOM_TYPE);
    }
}
