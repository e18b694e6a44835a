/*
 * Gives the properties of the scope's current entry as configuration; the tag argument is unused.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class EntryPropertyProvider implements ConfigProvider {

    public final GetProperty getConfig(Tag tag, Scope scope) {
        Entry e = scope.getCurrentEntry();
        // With no current entry there are no properties, so null is returned.
        if (e == null)
            return null;
        return e.getProperties();
    }

}
