package com.bralatix.gwt.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

/**
 * Provides properties to GetProperty for any SDL that renders a GWT view.
 * Looks up the current {@link ViewActionDisplayWrapper} and returns its
 * GWT action properties.
 */
public final class GwtActionPropertyProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(final Tag tag, final Scope scope) {
        ViewActionDisplayWrapper cur = scope.getCurrent(ViewActionDisplayWrapper.class);
        // Without a current wrapper this logs a warning and supplies no properties.
        if (cur == null) {
            tag.logMissingObjectWarning(scope, ViewActionDisplayWrapper.class);
            return null;
        }
        return cur.getGwtActionProperties();
    }
}
