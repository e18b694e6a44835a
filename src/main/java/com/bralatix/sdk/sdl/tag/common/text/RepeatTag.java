package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A tag that repeats its contents a given number of times.
 * <h2>Attributes</h2>
 * <ul>
 * <li>times
 * </ul>
 * 
 *
 */
public class RepeatTag extends LoopTag{

    public RepeatTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope parentScope, PrintWriter out) throws IOException {

        // A missing or unparsable times attribute gives 0, so the body never runs.
        final int iterationCount = getIterationCount(parentScope);

        Scope scope = parentScope.create(this);

        final int skip = getSkipAttribute(parentScope);
        int emitCount = 0;
        final int max = getMaxAttribute(parentScope);
        
        // Starting at skip drops the first iterations entirely; they are not counted in emitCount.
        for(int i = skip ; i < iterationCount ; i++) {

            // The second argument tells the loop whether this is the last iteration; max limits
            // how many bodies are emitted.
            if(shouldContinueLoop(emitCount++, (i + 1) < iterationCount, scope, max)) {
                evalChildren(scope, out);
            }
        }
        // Runs after the loop with the number of iterations attempted, so it can emit fallback
        // content when none ran.
        evalNones(emitCount, scope, out);
    }

    /**
     * @param scope scope
     * @return how many times this tag should go around in its loop
     */
    protected int getIterationCount(Scope scope) {
        return NativeTypeConversion.string2int(getAttributeValue("times", scope), 0); //$NON-NLS-1$
    }
}
