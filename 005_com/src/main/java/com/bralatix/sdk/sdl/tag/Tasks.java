package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Implements an SDL tag for providing entries of the "tasks" type.
 *
 */
public class Tasks extends Entries
{
    @Override
	public String getType( Scope scope )
    {
    	// Fixes the entry type used by the inherited Entries behaviour.
    	return "tasks";
    }
}
