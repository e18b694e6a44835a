/*
 * Base for tags that build JSON through one writer shared through the scope. The two-argument eval
 * reuses the writer an enclosing JSON tag stored as current in the scope. With no stored writer,
 * or when root is true, it creates a writer over the output, indented by the indent attribute, and
 * stores it in a child scope for this tag and its children. It then delegates to the
 * three-argument eval that subclasses implement.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.TractionJsonWriter;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class JsonTag extends Tag {
    
    /**
     * Subclasses write their JSON here, using the writer chosen by the two-argument eval.
     */
    public abstract void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException;

    /**
     * Emits a member name only when the name attribute is set, so array elements and top-level
     * values can simply leave it off.
     */
    public void name(Scope scope, TractionJsonWriter json) throws IOException {
        final String name = getAttributeValue("name", scope);
        if (name != null) {
            json.name(name);
        }
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        TractionJsonWriter json = scope.getCurrent(TractionJsonWriter.class);
        if (json == null || isRoot(scope)) {
            json = new TractionJsonWriter(out);
            String indent = getAttributeValue("indent", scope, "");
            json.setIndent(indent);
            // If root="true" is set we create a new scope so that this tag
            // and its children use a new TractionJsonWriter
            scope = scope.create(this);
            scope.setCurrent(TractionJsonWriter.class, json);
        }
        try {
            eval(scope, out, json);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Debug.logError(e, "JSON generation failed");
        }
    }

    /**
     * root is read with the default false, so a missing attribute keeps the shared writer.
     */
    private boolean isRoot(Scope scope) {
        String root = getAttributeValue("root", scope);
        return NativeTypeConversion.string2boolean(root, false);
    }

}
