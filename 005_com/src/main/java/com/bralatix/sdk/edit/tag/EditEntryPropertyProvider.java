/*
 * Returns the properties of the new entry in scope as the configuration source for property tags.
 * When no new entry is present, the missing object is logged through the calling tag and null is
 * returned.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public class EditEntryPropertyProvider implements ConfigProvider {

    @Override
    public GetProperty getConfig(final Tag tag, final Scope scope) {
        final NewContentEntry newEntry = scope.getCurrent(NewContentEntry.class);
        if (newEntry == null) {
            tag.logMissingObjectWarning(scope, NewContentEntry.class);
            return null;
        }
        return newEntry.getProperties();
    }
}
