/*
 * Lists the server configuration's selectable entry classes as the options of the inherited
 * configured-element select.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * Select pulldown of the selectable entry classes.
 */
public final class SelectEntryClass extends SelectConfiguredElement<EntryClass> {
    
    @Override
    protected final List<EntryClass> getConfiguredElements(Scope scope) {
        // Read from the shared server configuration; the scope is not used.
        return ServerConfiguration.getInstance().getEntryClassFactory().getSelectableEntryClasses();
    }
    
}
