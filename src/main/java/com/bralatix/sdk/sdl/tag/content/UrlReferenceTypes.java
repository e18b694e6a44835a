/*
 * Loops over the reference types carried by the current URL. Each type is bound in a child scope
 * as current.ReferenceType, and the child content is evaluated once per type, between the skip and
 * max limits.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loop through the reference types given by the current URL.
 */
public class UrlReferenceTypes extends LoopTag {
    public UrlReferenceTypes(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        final Scope scopecr = scope.create(this);
        final ReferenceType[] types = scope.getContext().getUrl().getReferenceTypes().toArray(new ReferenceType[0]);
        if(types.length > 0) {
            final int max = this.getMaxAttribute(scope);
            // The loop starts at the skip index, and shouldContinueLoop receives the
            // post-incremented counter and whether another type follows; with 3 types and skip 1
            // it sees counts 0 and 1.
            for (int i = this.getSkipAttribute(scope); i < types.length && this.shouldContinueLoop(loopcounter++, (i + 1 < types.length), scopecr, max); ++i) {
                scopecr.setVariable("current.ReferenceType", types[i]);
                this.evalChildren(scopecr, out);
            }
        }
        // This also runs when the URL has no types, and then loopcounter stays 0.
        this.evalNones(loopcounter, scopecr, out);
    }
}
