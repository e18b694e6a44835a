package com.bralatix.entry.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.util.log.Debug;

/**
 * Titles & content with # in them get their #'s replaced by &num;.
 */
public class DeHash extends EntryFilter {
    public DeHash ( Configuration config ) {
        super ( config ) ;
    }

    @Override
    public void process ( Context context , NewContentEntry entry ) {
        Debug.entryfilter.println("DeHash") ;
        // replaceAll takes a regex; "[#]" matches a literal #, and "&num;" holds no $ or \, so it
        // is inserted verbatim.
        entry.setTitle ( entry.getTitle().replaceAll ( "[#]" , "&num;" ) ) ;
        // "&num;" contains no #, so running this filter twice changes nothing more.
        entry.setContent ( entry.getContent().replaceAll ( "[#]" , "&num;" ) ) ;
    }
}
