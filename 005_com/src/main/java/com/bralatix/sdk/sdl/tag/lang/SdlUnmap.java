package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Remove a function remapping.
 */
public class SdlUnmap extends Tag {
    public static final String ATTR_TEMPLATE = "template";

    /**
     * Removes a remap from the scope's function mapping.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        String template = getAttributeValue(ATTR_TEMPLATE, scope, null);

        if (template != null) {
            // unmap function
            Map<String, String> mapping = scope.getFunctionMapping();
            // Removing an absent key is a no-op, so unmapping a name that was never remapped is
            // harmless.
            mapping.remove(template);
        }
    } /** eval **/

}
