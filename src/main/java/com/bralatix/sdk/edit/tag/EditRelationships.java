package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Tag that repeats over a list of relationships for the edit entry. Each iteration creates the following scoped properties:
 * - The relationship target id
 * - The relationship verb
 * 
 */
public class EditRelationships extends SimpleIteratorLoopTag<NewRelationship>
{
	// Scope variable names
	public static final String VAR_RELATIONSHIP_VERB = "relationship.verb";
	public static final String VAR_RELATIONSHIP_TARGET = "relationship.target";

	public EditRelationships(Configuration config)
	{
		super(config);
	}

	@Override
	protected Iterable<? extends NewRelationship> getValues(Scope scope, Scope localScope)
	{
		NewNormalContentEntry newEntry = scope.getCurrent(NewNormalContentEntry.class);
		if(newEntry == null)
		{
			this.logMissingObjectWarning(scope, NewNormalContentEntry.class);
			return null;
		}

		// The relationships are iterated as returned, so their order sets the output order.
		return newEntry.getRelationships();
	}

	@Override
	protected void modifyScope(Scope scope, Iterable<? extends NewRelationship> values, NewRelationship relationship, int loopCounter)
	{
		// The verb and target are overwritten on each iteration, so after the loop they hold the
		// last relationship.
		scope.setVariable(VAR_RELATIONSHIP_VERB, relationship.getVerb());
		scope.setVariable(VAR_RELATIONSHIP_TARGET, relationship.getTarget());
	}
}
