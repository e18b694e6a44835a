package core.traction.sdk.iter;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Class that wraps another {@link PageNameIterator} and handles the logic
 * for setting up the internal wrapped {@link PageNameIterator} with
 * skip logic that will cause the following iteration to start at
 * some specified starting point. This ensures that any following requests
 * don't need to know the specifics of how this information is embedded
 * in the iterator implementation, but instead they can rely on
 * the returned {@link PageNameIterator} to provide a {@link #next()}
 * element that knows this information.
 */
public final class SkipToStartPageNameIterator extends SkipToStartIterator<PageNameIterator, PageName> implements PageNameIterator {

    /**
     * Function for getting the PageNames as Long instances.
     */
    private static final Function<PageName, Long> PAGENAME_ID = (pageName) -> pageName.getId();

    /**
     * Get a PageNameIterator that will skip the specified number of items after it's first retrieved.
     */
    public static final PageNameIterator getInstanceForOffset(PageNameIterator iter, int offset) {
        // The offset skip runs once, when the first element is retrieved.
        return new SkipToStartPageNameIterator(iter, offsetAdvanceConsumer(offset));
    }

    /**
     * Get an instance that skips past the last returned result id. If the id can't be
     * parsed or is negative, the specified iterator is returned as is.
     */
    public static final PageNameIterator getInstanceForPreviousChunkLastResultId(PageNameIterator iter, String lastResultId) {
        // Text that cannot be parsed becomes Long.MIN_VALUE and is treated like a negative id, so
        // the iterator is returned unwrapped.
        long lastResultNameId = NativeTypeConversion.stringToLong(lastResultId, Long.MIN_VALUE);
        if (lastResultNameId >= 0) {
            // Page names are matched by getId to find the resume point after the previous chunk.
            return new SkipToStartPageNameIterator(iter, lastResultIdConsumer(lastResultNameId, PAGENAME_ID));
        }
        else {
            return iter;
        }
    }

    /**
     * Internal constructor for wrapping the iter in a skipping iterator.
     */
    private SkipToStartPageNameIterator(PageNameIterator iter, Consumer<? super PageNameIterator> skipper) {
        super(iter, skipper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PageNameIterator copy() {
        // The copy gets a copied inner iterator with the same skipper, so it skips on its own
        // first retrieval.
        return new SkipToStartPageNameIterator(iter.copy(), skipper);
    }

}
