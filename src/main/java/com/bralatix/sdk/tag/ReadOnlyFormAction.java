package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Simple tag to generate the FORM tag action for read only forms.
 * 
 */
public final class ReadOnlyFormAction extends Tag {

    /**
     * Constructs the tag
     * @param config The configuration
     */
    public ReadOnlyFormAction(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // The action URL depends on the current URL generator, so the output follows the scope's
        // URL context.
        out.print(TractionUrlGenerator.getReadOnlyFormAction(scope.getCurrentUrlGenerator()));
    }
}
