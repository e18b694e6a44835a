/*
 * Boolean tag that looks up the rfc_task entry class in the server configuration. It then asks
 * whether the current context may author that class in the only project of the current journal
 * request.
 */
package com.valbetia.grsprfctracker.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * 
 * Returns true if an RFC Task can be authored in the only project of the
 * current journal request.
 * 
 */
public final class RFCTrackerTaskFirstAddOption extends BooleanTag {

    public RFCTrackerTaskFirstAddOption(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        final EntryClass taskClass = ServerConfiguration.getInstance().getEntryClassFactory()
                .getEntryClass("rfc_task");
        // A missing entry class is logged as a configuration error, and the tag reads false rather
        // than throwing.
        if (taskClass == null) {
            Debug.logError(new ConfigurationException("Can't find rfc_task EntryClass."),
                    "This may indicate that this plug-in is damaged");
            return false;
        } else {
            // The answer is whatever canAuthor returns for this context and the project
            // getOnlyProject yields.
            return taskClass.canAuthor(scope.getContext(), scope.getCurrentJournalRequest().getOnlyProject());
        }
    }
}
