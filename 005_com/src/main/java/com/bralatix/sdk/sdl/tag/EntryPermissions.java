package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ContextMenu;

import java.io.IOException;
import java.io.PrintWriter;

public final class EntryPermissions extends Tag {

    public EntryPermissions() {
    }
    
    /**
     * Gets a string with the set of permissions on a particular entry.
     * Delegates to a ContextMenu instance to do the work.
     */
    public static final String getEntryPermissions(Scope scope, Entry entry) 
    {
        // No entry gives an empty string, as a failure does.
        if (entry == null)
            return "";
        
        try {
            return ContextMenu.getOrCreateInstance(scope).getPermissions(entry);
        } catch (RuntimeException ex) {
            Debug.logWarning(Debug.sdl, ex, "Failed to compute entry permissions for "+entry);
            return "";
        }
    }


    public final void eval(Scope scope, PrintWriter out) 
    throws IOException {
        out.print(getEntryPermissions(scope, scope.getCurrentEntry()));
    }

}
