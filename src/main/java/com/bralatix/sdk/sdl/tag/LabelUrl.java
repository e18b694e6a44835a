/*
 * Prints the URL that the scope's current URL generator builds for the current label. Nothing is
 * printed when there is no label or the URL is null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the URL of the current Label.
 *
 */
public class LabelUrl extends Tag {
    public LabelUrl(Configuration config) {
        super(config);
    }

    
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Label label = getLabel(scope);
        if (label == null) {
            return;
        }
        String url = getUrl(scope, label);
        if (url != null) {
            out.print(url);
        }
    }
    
    /**
     * Subclasses can override this and getUrl to print the URL of another label or a URL built
     * another way.
     */
    protected Label getLabel(Scope scope) {
        return scope.getCurrentLabel();
    }
    
    protected String getUrl(Scope scope, Label label) {
        return scope.getCurrentUrlGenerator().label(label);
    }
}
