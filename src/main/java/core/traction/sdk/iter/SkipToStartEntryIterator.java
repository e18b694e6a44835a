package core.traction.sdk.iter;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Class that wraps another {@link EntryIterator} and handles the logic
 * for setting up the internal wrapped {@link EntryIterator} with
 * skip logic that will cause the following iteration to start at
 * some specified starting point. This ensures that any following requests
 * don't need to know the specifics of how this information is embedded
 * in the iterator implementation, but instead they can rely on
 * the returned {@link EntryIterator} to provide a {@link #next()}
 * element that knows this information.
 */
public final class SkipToStartEntryIterator extends SkipToStartIterator<EntryIterator, Entry> implements EntryIterator {

    /**
     * Get an EntryIterator that will skip the specified number of items after it's first retrieved.
     */
    public static final EntryIterator getInstanceForOffset(EntryIterator iter, int offset) {
        // The skip runs when the first element is retrieved, not at construction.
        return new SkipToStartEntryIterator(iter, offsetAdvanceConsumer(offset));
    }

    /**
     * Get an instance that skips past the last returned result id. If the id can't be
     * parsed or is negative, the specified iterator is returned as is.
     */
    public static final EntryIterator getInstanceForPreviousChunkLastResultId(EntryIterator iter, String lastResultId) {
        // A string that cannot be parsed maps to Long.MIN_VALUE, so it falls into the negative
        // case and no skipping happens.
        long lastResultFqid = NativeTypeConversion.stringToLong(lastResultId, Long.MIN_VALUE);
        if (lastResultFqid >= 0) {
            // The skipper advances past the entry whose fqid matches the previous chunk's last
            // result.
            return new SkipToStartEntryIterator(iter, lastResultIdConsumer(lastResultFqid, ENTRY_ID));
        }
        else {
            return iter;
        }
    }

    /**
     * Function for getting the Entries as Long instances.
     */
    private static final Function<Entry, Long> ENTRY_ID = (entry) -> entry.getTractionId().getFqid();

    /**
     * Internal constructor for wrapping the iter in a skipping iterator.
     */
    private SkipToStartEntryIterator(EntryIterator iter, Consumer<? super EntryIterator> skipper) {
        super(iter, skipper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getSortOrder() {
        return iter.getSortOrder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final EntryIterator copy() {
        // The copy reuses the same skipper on a copy of the inner iterator, so the copy applies
        // its skip again by itself.
        return new SkipToStartEntryIterator(iter.copy(), skipper);
    }

}
