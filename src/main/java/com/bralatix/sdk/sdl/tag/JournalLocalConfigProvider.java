package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * The implementation of {@link ConfigProvider} interface for the local journal configuration of the current context.
 *
 * <p>{@link JournalConfigProvider} is the config provider used for global configurations.
 */
public final class JournalLocalConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(final Tag tag, final Scope scope) {
        // Same journal properties as the global provider, narrowed to the local values.
        return scope.getContext().getJournal().getJournalProperties().getLocals();
    }
}
