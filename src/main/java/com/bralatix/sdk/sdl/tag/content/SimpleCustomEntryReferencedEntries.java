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
 * Basic EntryIterator tag implementation for custom (extended) entries that allows the
 * iterator to iterate over the entries referenced by the current entry.
 * <p/>
 * The value of the {@link #PROP_NAME_REFERENCE_VERB_NAME reference_verb_name} property
 * indicates the verb that defines the relationship between the current entry and the
 * iterated entries. If no verb name is specified, a warning is logged and the iterator
 * has no entries.
 * <p/>
 * The {@link #PROP_NAME_REFERENCE_DIRECTION reference_direction} property defines the
 * direction of the relationship. The possible values are "in", "out" and "both" (or
 * their synonyms); any other value logs a warning and the iterator has no entries.
 */
@Beta
public class SimpleCustomEntryReferencedEntries extends SimpleCustomEntryRelatedEntries {

    /**
     * Configuration property name for {@link #getVerbName(Scope)} to optionally hard code
     * a reference verb name.
     */
    public static final String PROP_NAME_REFERENCE_VERB_NAME = "reference_verb_name";
    /**
     * Configuration property name for {@link #getDirection(Scope)} to set the direction of
     * the relationship between the source entry and the entries loaded by the iterator.
     */
    public static final String PROP_NAME_REFERENCE_DIRECTION = "reference_direction";

    /**
     * The constructor.
     * 
     * @param config configuration to lock this tag in to the given configuration of
     *            properties
     */
    public SimpleCustomEntryReferencedEntries(final Configuration config) {
        super(config);
    }

    /**
     * Loads references for the current entry and return the related entries.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected final EntryIterator getRelatedEntryIterator(final Scope scope,
            final Entry currentEntry, final CJournalRequest localjreq) {
        final String verbName = getVerbName(scope);
        // A blank verb, including spaces only, is treated as missing.
        if (StringUtils.isBlank(verbName)) {
            logMissingObjectWarning(scope, new ConfigurationException("verb " +
                    "(missing " + PROP_NAME_REFERENCE_VERB_NAME + "= configuration property?)"));

            // does not consume the local JReq
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        final int direction = getDirection(scope);
        // Only 1, 2 and 3 are accepted; Integer.MIN_VALUE from getDirection and any overridden
        // value lands here.
        if (direction != 1 && direction != 2 &&
                direction != 3) {
            logWarning(scope,
                    new ConfigurationException(
                            "direction invalid (missing " +
                                    PROP_NAME_REFERENCE_DIRECTION +
                                    "= configuration property?)"),
                    "unexpected reference direction value " + direction);

            // does not consume the local JReq
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // The local journal request is used only on this path, when building the entry iterator.
        return currentEntry.getReferences().getReferences(verbName, direction)
                .toEntryIterator(localjreq);
    }

    /**
     * Gets the verb name to use for identifying entries related to the current entry.
     * <p/>
     * The default implementation reads the property
     * {@value #PROP_NAME_REFERENCE_VERB_NAME}. Subclasses may implement this method to
     * compute the verb name for the current scope instead.
     * <p/>
     * Make sure that {@link #getDirection(Scope)} specifies the right direction.
     * 
     * @param scope current scope when the tag is evaluated
     * @return the verb name to use to query {@link Entry#getReferences()}, or null if no
     *         verb name is defined
     */
    protected String getVerbName(final Scope scope) {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REFERENCE_VERB_NAME);
    }

    /**
     * Gets the direction to use to identify current entry relationships.
     * <p/>
     * The default implementation reads the property
     * {@value #PROP_NAME_REFERENCE_DIRECTION}. Subclasses may implement this method to
     * compute the direction for the current scope instead.
     * <p/>
     * Make sure that {@link #getVerbName(Scope)} specifies a verb with the right direction.
     * 
     * @param scope current scope when the tag is evaluated
     * @return 1 for incoming, 2 for outgoing, 3 for both, or {@link Integer#MIN_VALUE}
     *         for an unknown value
     */
    protected int getDirection(final Scope scope) {
        final int direction;
        // Trimmed and lower-cased before matching, so " OUT " matches "out"; an unset property
        // becomes the empty string and falls to the default.
        switch (SimpleProperties.loadTrimmedOrEmpty(getConfiguration(),
                PROP_NAME_REFERENCE_DIRECTION).toLowerCase()) {
        case "1":
        case "incoming":
        case "in":
            direction = 1;
            break;

        case "2":
        case "out":
        case "outgoing":
            direction = 2;
            break;

        case "3":
        case "both":
        case "either":
            direction = 3;
            break;

        default:
            // This is an error condition by intention.
            direction = Integer.MIN_VALUE;
        }

        return direction;
    }
}
