/*
 * Tests whether the current entry's task milestone for the current journal request is unlocked; if
 * the lookup fails the condition is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The SDL tag for rendering an Entry Task Milestone 'unlocked' attribute.
 *
 */
public final class Entry_TaskMilestone_Unlocked
extends BooleanTag {

public final boolean isTrue( Scope scope )
    {
    try {
	return( scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).isUnlocked());
    }
    catch (NullPointerException  error) {
	// A null in the chain is logged as a missing object.
	logMissingObjectWarning( scope, error );
	return( false );
    }
    catch (RuntimeException  error) {
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return( false );
	}
    }
}
