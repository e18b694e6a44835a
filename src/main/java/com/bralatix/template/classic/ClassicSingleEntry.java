package com.bralatix.template.classic;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/** Extension of {@link ClassicEntry} for a single entry view. */
@Deprecated
public class ClassicSingleEntry extends ClassicEntry {

    public ClassicSingleEntry(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final boolean showReferences() {
        return true;
    }

    /**
     * Print anything that needs to be printed after all the entries are printed.  Here we actually print
     * "there are no entries..." messages if there are no entries.
     * @throws IOException if there is an error printing the appropriate message.
     */
    @Override
    public void printAfterEntries() throws IOException {
        // A count above zero prints nothing here, since a single entry view shows no entry total.
        if (numentries <= 0) {
            // Search takes precedence over a permissions conflict when choosing the empty message.
            if (jreq.getSearchActive())
                k.writeNoEntriesBulbMessage(out, i18n.core("authmessage_no_entries_search"));
            else if (jreq.hadPermissionsConflict())
               k.writeNoEntriesBulbMessage(out, i18n.core("authmessage_no_entries_permissions"));
            else
               k.writeNumEntries(out, i18n.core("authmessage_no_entries"));
        }
    }
    
    @Override
    public final boolean showAttachmentSize() {
        return true;
    }
    
    @Override
    public final boolean showAttachmentDesc() {
        return true;
    }
} // END: public class ClassicSingleEntry extends ClassicEntry
