package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * a tag that is used to evaluate a variable containing a template and paste it
 * into the output.
 * <p>
 *
 *
 */
public final class EvaluateVariableTag extends Tag {

    public EvaluateVariableTag() {}

    /**
     * evaluates the text inside the template
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
    	Template template = VariableTag.getVariableValue(this, scope, Template.class);
    	// A missing or non-Template variable logs a warning and writes nothing.
    	if (template == null) {
    		logMissingObjectWarning(scope, Template.class);
    		return;
    	}

        // evaluate the template in a new scope created for this tag
        scope = scope.create(this);
        template.eval(scope, out);
    }

} /* EvaluateVariableTag */
