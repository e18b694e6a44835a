package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlModify extends Tag {

    /**
     * Constructor.
     *
     * @param config the configuration
     */
    public UrlModify(
            Configuration      config) {
        super(config);
    }


    /**
     * Outputs the tag's contents.
     *
     * The contents are evaluated in a child scope with the new URL created
     * from the current url and the tag attributes, which is also set as the
     * context URL for the duration of the evaluation.
     *
     * @param scope the current scope
     * @param out the writer for the output
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Context             context;

        // Get the current context.  We need it to be able to update the
        // context's URL.
        context = scope.getContext();

        // Save the current context URL.
        CTractionUrl oldUrl = context.getUrl();

        // Create a new URL based on the current context URL and this tag's
        // attributes.
        CTractionUrl newUrl = getModifiedUrl(scope);

        // Create a new scope for our contents.
        Scope childScope = scope.create(this);
        childScope.setCurrentUrlGenerator(newUrl.getUrlGenerator());

        // Set the new URL in the context.
        context.setUrl(newUrl);

        try {
            // Evaluate our contents.
            evalChildren(childScope, out);
        } finally {
            // Restore old URL.
            context.setUrl(oldUrl);
        }
    }


    /**
     * Builds the modified URL: each attribute sets the URL parameter of the
     * same name, or removes it if the attribute yields null.
     *
     * @param scope the current scope
     * @return the modified copy of the current URL
     */
    protected CTractionUrl getModifiedUrl(Scope scope) {
        //
        // We'll work with a copied version of current URL.
        //
        TractionUrl currentUrlCopy = getCurrentUrl(scope).copy();

        //
        // Iterate over all attributes and set the URL parameters
        //
        for (Attribute attr : getAttributes()) {
            String name = attr.getName();
            String value = attr.eval(scope);

            if (value != null) {
                currentUrlCopy.setParameter(name, value);
            } else {
                currentUrlCopy.removeParameter(name);
            }
        }

        return currentUrlCopy;
    }

    /**
     * Returns the URL of the scope's current URL generator.
     *
     * @param scope the current scope
     * @return the current URL
     */
    protected final CTractionUrl getCurrentUrl(Scope scope) {
        return (scope.getCurrentUrlGenerator()
            .getUrl(scope.getContext()));
    }
}
