/*
 * Template boolean tag that ignores the scope and is true when ServerAdmin's journal list reports
 * a current journal.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

public final class ServerHasJournal extends BooleanTag {
    public ServerHasJournal(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return ServerAdmin.getDbList().hasCurrent();
    }
}
