/*
 * Entry class that limits authoring and editing to super users: canAuthor and canEdit both return
 * TomUtil.isSuperUser for the context and ignore the project and entry id.
 */
package com.bralatix.tom;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

public final class StandardEntryClass extends EntryClass {
    
    public StandardEntryClass(Configuration config) {
        super(config);
    }

    @Override
    public final boolean canAuthor(Context context, Project proj) {
        return TomUtil.isSuperUser(context);
    }

    public final boolean canEdit(Context context, TractionId entryId) {
        return TomUtil.isSuperUser(context);
    }

}
