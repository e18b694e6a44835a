/*
 * Lists the entries linked to the current entry by references with a configured verb and
 * direction, once the base class has checked the current entry. Both settings come from
 * configuration only. A blank verb or an unrecognized direction logs a warning and yields an empty
 * iterator instead of a query. Matching references are turned into an entry iterator with the
 * local journal request.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the Entries related to the current Entry by references with the
 * configured verb and direction.
 */
@Beta
public class SimpleCustomEntryReferencedEntries
extends SimpleCustomEntryRelatedEntries
{
    public static final String PROP_NAME_REFERENCE_VERB_NAME = "reference_verb_name";
    public static final String PROP_NAME_REFERENCE_DIRECTION = "reference_direction";

    @Override
    protected final EntryIterator getRelatedEntryIterator(Scope scope,
            Entry currentEntry,
            CJournalRequest localjreq)
    {
        final String verbName = getVerbName(scope);
        if(StringUtils.isBlank(verbName))
        {
            logMissingObjectWarning(scope, new ConfigurationException("verb (missing reference_verb_name= configuration property?)"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        final int direction = getDirection(scope);
        // getDirection returns Integer.MIN_VALUE for unrecognized text, and this check rejects it
        // along with any other value outside 1 to 3.
        if(direction !=1 && direction != 2 && direction != 3)
        {
            logWarning(scope, new ConfigurationException("direction invalid (missing reference_direction= configuration property?)"), "unexpected reference direction value "+direction);
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return currentEntry.getReferences().getReferences(verbName, direction).toEntryIterator(localjreq);
    }

    protected String getVerbName(Scope scope)
    {
        // No default is passed, so a missing property reaches the blank check in
        // getRelatedEntryIterator.
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REFERENCE_VERB_NAME);
    }

    /**
     * @return int The direction of the reference (1=incoming, 2=outgoing, 3=both),
     *         or Integer.MIN_VALUE if unrecognized
     */
    protected int getDirection(Scope scope)
    {
        final Configuration config = getConfiguration();
        // The text is lowercased before matching, so Out and OUT both map to 2. Text that matches
        // none of the cases, such as right, gives Integer.MIN_VALUE.
        final String directionsString = SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_REFERENCE_DIRECTION).toLowerCase();
        final int direction;
        switch(directionsString)
        {
        case "1":
        case "incoming":
        case "in":
            direction = 1;
            break;
        case "2":
        case "outgoing":
        case "out":
            direction = 2;
            break;
        case "3":
        case "both":
        case "either":
            direction = 3;
            break;
        default:
            direction = Integer.MIN_VALUE;
        }
        return direction;
    }
}
