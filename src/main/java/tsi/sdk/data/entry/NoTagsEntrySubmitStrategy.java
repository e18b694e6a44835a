package tsi.sdk.data.entry;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;

/**
 * Implement the {@link SubmitStrategy} that just submits the entry without
 * applying any tags.
 * 
 */
public final class NoTagsEntrySubmitStrategy implements SubmitStrategy {

    @Override
    public final void submit(NewContentEntry newEntry)
            throws AuthenticationException, SubmitException {
        // Submits the entry as is; no label changes follow.
        newEntry.submit();
    }
}
