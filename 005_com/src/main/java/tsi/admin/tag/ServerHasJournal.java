package tsi.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

/**
 * Test if the server has a journal that can currently be used.
 *
 */
public final class ServerHasJournal extends BooleanTag {
    @Override public final boolean isTrue(Scope scope) {
        // True only when a journal is current and usable.
        return ServerAdmin.getDbList().hasCurrent();
    }
}
