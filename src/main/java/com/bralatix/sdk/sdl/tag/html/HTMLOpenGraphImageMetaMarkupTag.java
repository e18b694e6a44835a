package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.OpenGraphHtmlImageMetadata;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the necessary &lt;meta&gt; tags for the open graph protocol for including an
 * image from a URL, given some metadata.
 * 
 * @see OpenGraphHtmlImageMetadata
 */
@Beta
public abstract class HTMLOpenGraphImageMetaMarkupTag extends Tag {

    protected HTMLOpenGraphImageMetaMarkupTag(Configuration config) {
        super(config);
    }

    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // A null metadata writes nothing and logs nothing.
        OpenGraphHtmlImageMetadata metadata = getMetadata(scope);
        if (metadata != null) {
            metadata.printOpenGraphImageMetaMarkupTag(out, scope.getCurrentUrlGenerator());
        }
    }
    
    /**
     * Returns the metadata for constructing the markup for this tag.
     * 
     * @param scope the scope to use
     * @return the metadata
     */
    protected abstract OpenGraphHtmlImageMetadata getMetadata(Scope scope);

}
