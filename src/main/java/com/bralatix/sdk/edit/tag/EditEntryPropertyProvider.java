package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Implementation of the SDL ConfigProvider interface, to tell the property pack tags where to get the properties
 * from. For edits, that would be at level of the current entry.
 *
 */
public class EditEntryPropertyProvider implements ConfigProvider
{

	@Override
	public GetProperty getConfig(Tag tag, Scope scope)
	{
		NewNormalContentEntry ne = scope.getCurrent(NewNormalContentEntry.class);
		if(ne == null)
		{
			tag.logMissingObjectWarning(scope, NewNormalContentEntry.class);
			return null;
		}

		// Null means the property tags get no property source when there is no current entry.
		return ne.getProperties();
	}
}
