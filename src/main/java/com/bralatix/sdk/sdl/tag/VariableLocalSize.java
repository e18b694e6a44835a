/*
 * Prints the size of a named scope variable as text, after VariableLocalGet resolves any "index"
 * attributes: entries of a map or collection, characters of a string, property names, or array
 * length. When the name or the resolved value is absent, the "default" attribute supplies the size
 * instead. A negative result prints nothing.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class VariableLocalSize extends Tag implements RetrievalTag {
    public VariableLocalSize(Configuration config) {
        super(config);
    }


    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // A result of -1 marks a value with no measurable size or a missing default, so nothing is
        // written; a negative default behaves the same way.
        final int size = this.getSize(scope);
        if (size >= 0) {
            out.print(size);
        }
    }

    protected int getSize(final Scope scope) {
        final String name = this.getAttributeValue("name", scope, null);
        if (name == null) {
            return this.getDefaultSize(scope);
        }
        // Passes this tag and the "index" attribute name so that VariableLocalGet resolves indexed
        // lookups before the size is measured.
        final Object value = VariableLocalGet.retrieve(scope, this, name, "index");
        if (value == null) {
            return this.getDefaultSize(scope);
        }
        return VariableLocalSize.getSize(value);
    }

    protected int getDefaultSize(final Scope scope) {
        // Parses the "default" attribute with -1 given as the conversion's fallback, so
        // default="0" yields 0 and prints "0".
        return NativeTypeConversion.stringToInt(this.getAttributeValue("default", scope, null), -1);
    }

    /**
     * Checks run in this order, so a value is measured by its first matching type; e.g. a
     * three-element list yields 3, "abc" yields 3, and an Integer falls through to -1.
     */
    private static final int getSize(final Object object) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).size();
        } else if (object instanceof Collection) {
            return ((Collection<?>) object).size();
        } else if (object instanceof String) {
            return ((String) object).length();
        } else if (object instanceof GetProperty2) {
            final GetProperty2 props = (GetProperty2) object;
            return props.getPropertyNames().size();
        } else if (object.getClass().isArray()) {
            return Array.getLength(object);
        } else {
            return -1;
        }
    }

    @Override
    public Object get(final Scope scope, final String name) {
        return scope.getVariable(name);
    }
}
