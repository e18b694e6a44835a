/*
 * Counts an entry's references in the configured direction, optionally limited to one verb, as an
 * associated quantity field.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;

//not intended for client plugin extension
public final class EntryRelatedEntryCountEntryField extends EntryAssociatedQuantityEntryField
{
	private static final String PROP_NAME_VERB = "verb";
	private static final String PROP_NAME_DIRECTION = "direction";
	
	private final String verb;
	/**
	 * 1 is incoming, 2 outgoing and 3 both, passed unchanged to the reference lookups.
	 */
	private final int direction;
	
	public EntryRelatedEntryCountEntryField(final Configuration config)
	{
		super(config);
		this.verb = SimpleProperties.loadString(config, PROP_NAME_VERB);
		int directionCode;
		// Direction is matched case-insensitively; a missing or unrecognized value means both
		// directions, code 3.
		switch (SimpleProperties.loadString(config, PROP_NAME_DIRECTION, "").toLowerCase())
		{
			case "incoming":
				directionCode = 1;
				break;
				
			case "outgoing":
				directionCode = 2;
				break;
				
			default: //both directions
				directionCode = 3;
				break;
		}
		direction = directionCode;
	}
	
	@Override
	protected final int getCountForEntry(final Entry entry)
	{
		if (verb == null)
		{
			// Without a verb, all significant references in the direction are counted; with one,
			// only references of that verb are.
			return entry.getReferences().getAllSignificantReferences(direction).size();
		}
		else
		{
			return entry.getReferences().getReferences(verb, direction).size();
		}
	}
}
