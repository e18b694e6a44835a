/*
 * Removes one entry from the map returned by the scope's getFunctionMapping, keyed by the
 * evaluated template attribute. With no template attribute the tag does nothing, and it never
 * writes output.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Unmap a previously mapped function.
 */
public class SdlUnmap extends Tag {
    public static final String ATTR_TEMPLATE = "template";

    public SdlUnmap(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        String template = getAttributeValue(ATTR_TEMPLATE, scope, null);
        if (template != null) {
            Map<String,String> mapping = scope.getFunctionMapping();
            // Removing a key that is not in the map leaves the map unchanged.
            mapping.remove(template);
        }
    }
}
