package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * The implementation of {@link ConfigProvider} interface for the journal configuration of the current context.
 * 
 * <p>{@link JournalLocalConfigProvider} is the implementation used for local configurations.
 */
public final class JournalConfigProvider implements ConfigProvider, PropStoreProvider {

    @Override
    public final GetProperty getConfig(final Tag tag, final Scope scope) {
        return scope.getContext().getJournal().getJournalProperties();
    }

    @Override
    public final PropStore getPropertyStore(final Tag tag, final Scope scope) throws AuthenticationException {
        final Context c = scope.getContext();
        // Creating the settings-change object may throw AuthenticationException, which propagates
        // to the caller.
        return c.getSdkFactory().createJournalSettingsChange(c).getPropStore();
    }
}
