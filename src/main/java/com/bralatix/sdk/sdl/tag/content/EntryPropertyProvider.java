package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * A ConfigProvider that returns the Properties of the current Entry.
 * <P>
 * If no current Entry is available a warning is logged and null is
 * returned.
 */
public final class EntryPropertyProvider implements ConfigProvider
{
    public EntryPropertyProvider()
    {
    }

	/**
	 * Returns the current Entry's properties, or null after logging through the calling tag.
	 */
	@Override
	public final GetProperty getConfig(Tag tag, Scope scope)
	{
		Entry entry = scope.getCurrentEntry();
		if (entry == null)
        {
            tag.logMissingObjectWarning(scope, Entry.class);
            return null;
        }
		return entry.getProperties();
	}
}
