/*
 * Supplies a tag's configuration by taking it from the EntryField the scope currently holds, or
 * yields null when the scope holds none.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldConfigProvider implements ConfigProvider {
	@Override
	public final GetProperty getConfig(final Tag tag, final Scope scope) {
		// The tag argument is never read, so every tag resolved under the same current EntryField
		// gets that field's configuration.
		final EntryField entryField = scope.getCurrent(EntryField.class);
		if (entryField == null)
			return null;
		return entryField.getConfiguration();
	}
}
