/*
 * Iterates over the relationships of the new entry in scope. For each one, it sets the
 * relationship.verb and relationship.target variables for the loop body. When no new entry is
 * present, it logs a warning and returns null instead of a collection.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public class EditRelationships extends SimpleIteratorLoopTag<NewRelationship> {

    public static final String VAR_RELATIONSHIP_VERB = "relationship.verb";
    public static final String VAR_RELATIONSHIP_TARGET = "relationship.target";

    @Override
    protected Iterable<? extends NewRelationship> getValues(final Scope scope, final Scope localScope) {
        final NewContentEntry newEntry = scope.getCurrent(NewContentEntry.class);
        if (newEntry == null) {
            logMissingObjectWarning(scope, NewContentEntry.class);
            return null;
        }
        return newEntry.getRelationships();
    }

    @Override
    protected void modifyScope(final Scope scope, final Iterable<? extends NewRelationship> values,
            final NewRelationship current, final int loopCounter) {

        scope.setVariable(VAR_RELATIONSHIP_VERB, current.getVerb());
        scope.setVariable(VAR_RELATIONSHIP_TARGET, current.getTarget());
    }
}
