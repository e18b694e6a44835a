package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

/**
 * Implements an SDL tag for providing entries of the "tasks" type.
 *
 */
public class Tasks extends Entries
{
	public Tasks(Configuration config)
	{
		super(config);
	}

    @Override
	public String getType( Scope scope )
    {
    	// Fixes the entry type used by the inherited Entries behaviour.
    	return "tasks";
    }
}
