package tsi.sdk.data.entry;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;

/**
 * The SubmitStrategy interface specifies a strategy for submitting an edit or related action.
 */

public interface SubmitStrategy {

    /**
     * Submits the entry as is, with no label handling.
     */
    public static final SubmitStrategy PLAIN_SUBMIT = new SubmitStrategy() {

        @Override
        public final void submit(NewContentEntry entry) throws AuthenticationException, SubmitException {
            entry.submit();
        }
    };

    public abstract void submit(NewContentEntry entry) throws AuthenticationException, SubmitException;
}
