/*
 * Loops over the selectable entry classes from the configuration manager, sorted unless
 * sort="false", and the base loop makes each one the current ConfiguredElement; no further scope
 * changes are made per element.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;

import tsi.config.ConfigurationManager;

public final class EntryClassesTag extends ConfiguredElementsTag<EntryClass> {

    public EntryClassesTag(Configuration config) {
        super(config);
    }
    
    @Override
    protected final Iterable<? extends EntryClass> getValues (Scope scope, Scope underlyingScope) {
        return getSorted(scope, ConfigurationManager.getEntryClasses().getSelectableEntryClasses());
    }

    @Override
    protected final void modifyScopeForElement (Scope scope, EntryClass current) {
        // Nothing to do here.
    }
}
