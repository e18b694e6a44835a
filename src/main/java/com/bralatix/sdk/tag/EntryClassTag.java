/*
 * Boolean scope tag that succeeds when the subclass yields an EntryClass and records it twice: as
 * the current configured element and as the scope's current EntryClass.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class EntryClassTag extends BooleanScopeTag {
    public EntryClassTag(Configuration info) {
        super(info);
    }

    protected abstract EntryClass getEntryClass(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        EntryClass entryClass = getEntryClass(scope);
        // Null returns false and leaves both scope slots unchanged.
        if (entryClass == null) {
            return false;
        } else {
            ConfiguredElementsTag.setCurrentConfiguredElement(scope, entryClass);
            scope.setCurrent(EntryClass.class, entryClass);
            return true;
        }

    }

}
