/*
 * Evaluates the children once per iteration, counting from the skip attribute up to the times
 * count. shouldContinueLoop from LoopTag applies max, and evalNones gets the number of passes
 * made.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

public class RepeatTag extends LoopTag {

    public final void eval(final Scope scope, final PrintWriter out) throws IOException {

        final int iterationCount = getIterationCount(scope);
        // One child scope is created and reused by every iteration.
        final Scope loopScope = scope.create(this);
        int loopCount = 0;
        final int skip = getSkipAttribute(scope);
        final int max = getMaxAttribute(scope);

        // skip=2 with times=5 runs i=2, 3 and 4.
        for (int i = skip; i < iterationCount; i++) {

            // loopCount++ passes the old value, so the first check receives 0; the second argument
            // is false on the last pass.
            if (shouldContinueLoop(loopCount++, i + 1 < iterationCount, loopScope, max)) {

                evalChildren(loopScope, out);
            }
        }
        evalNones(loopCount, loopScope, out);
    }

    /**
     * Subclasses may override this; an absent times attribute falls back to 0, so the loop body
     * never runs.
     */
    protected int getIterationCount(final Scope scope) {

        return NativeTypeConversion.string2int(getAttributeValue("times", scope), 0);
    }
}
