package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Calls eval on the value specified by var="" if it is an Evaluable.
 *
 */
public final class EvaluateVariableTag extends Tag {
    public EvaluateVariableTag(Configuration config) {
        super(config);
    }


    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Object evaluateMe = VariableTag.getVariableValue(this, scope);
        // Values that are not Evaluable, including null, print nothing.
        if (evaluateMe instanceof Evaluable) {
            ((Evaluable) evaluateMe).eval(this, scope, out);
        }
    }

    /**
     * Something that can be used as eval target of an EvaluateVariableTag.
     *
     */
    public interface Evaluable {
        /**
         * Receives the calling tag so the implementation can read its attributes and children.
         */
        void eval(Tag tag, Scope scope, PrintWriter out) throws IOException;
    }
}
