/*
 * Loops over the relationships of the NewEntry in the edit variable, from the skip attribute
 * onward, putting each verb and target into a child scope and evaluating the body once per
 * relationship. Afterwards the none branch gets the loop count, and exceptions are printed rather
 * than passed on.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class EditRelationships extends LoopTag {
    public EditRelationships(Configuration config) {
        super(config);
    }


    public static final String VAR_RELATIONSHIP_VERB = "relationship.verb";
    public static final String VAR_RELATIONSHIP_TARGET = "relationship.target";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            int loopcounter = 0;
            NewEntry ne = (NewEntry)scope.getVariable("edit");
            // Created even when there is no entry, so evalNones always gets a scope.
            Scope s = scope.create(this);
            if (ne != null) {
                List<NewRelationship> relList = ne.getRelationships();
                NewRelationship[] relationships = relList.toArray(
                        new NewRelationship[relList.size()] );
                int max = getMaxAttribute(scope);
                // Because of the && short-circuit, loopcounter grows only while i is in range;
                // with three relationships and skip 1, the second argument is true at i=1 and
                // false at i=2.
                for (int i = getSkipAttribute(scope);
                     i < relationships.length && shouldContinueLoop(loopcounter++, i + 1 < relationships.length, s, max);
                     i++ ) {
                    NewRelationship relationship = relationships[i] ;
                    s.setVariable(VAR_RELATIONSHIP_VERB, relationship.getVerb());
                    s.setVariable(VAR_RELATIONSHIP_TARGET, relationship.getTarget());
                    evalChildren(s,out);
                }
            }
            evalNones(loopcounter, s, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
