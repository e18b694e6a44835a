/*
 * Keeps a schema element's properties in a public string map and exposes them as a GetProperty
 * built by ParseProperty; the debug string is the runtime class name.
 */
package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

public abstract class AbstractSchemaElement implements SchemaElement {
    public HashMap<String,String> props;

    @Override
    public final GetProperty getProperties() {
        return ParseProperty.asGetProperty(props);
    }

    public String toDebugString() {
        return getClass().getName();
    }
}
