package tsi.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

/**
 * Returns true if the journal is read-only.
 *
 */
public final class JournalReadOnly extends BooleanTag {
    /**
     * Returns the read-only state of the journal.
     */
    @Override public final boolean isTrue(Scope s) {
        // The scope is not used; the state is server-wide.
        return ServerAdmin.isReadOnlyJournal();
    }
}
