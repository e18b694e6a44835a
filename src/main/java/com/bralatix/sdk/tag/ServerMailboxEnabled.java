package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * A tag for testing if the mailbox feature is enabled.
 */
public final class ServerMailboxEnabled extends BooleanTag {
    
    public ServerMailboxEnabled(
            Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return scope.getContext().getJournal().getJournalProperties().getMailboxEnabled();
    }

}
