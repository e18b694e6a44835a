package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.PropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Simple {@link ConfigProvider} and {@link PropStoreProvider} implementation that returns the
 * journal properties as configuration and the {@link PropStore} of a new journal settings change.
 */
public final class JournalConfigProvider implements ConfigProvider, PropStoreProvider {
    /**
     * Configuration is read from the current journal's properties on every call.
     */
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        return scope.getContext().getJournal().getJournalProperties();
    }

    @Override
    public final PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
        Context context = scope.getContext();
        return context.getSdkFactory().createJournalSettingsChange().getPropStore();
    }

}
