/*
 * Decodes the serialization attribute into a list of GenericComplexProperty items for the
 * inherited loop to iterate, and can also publish the whole decoded list as a global variable.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

public class ComplexPropertyDecode extends SimpleAbstractForeach<GenericComplexProperty> {

    public static final String ATTR_SERIALIZATION = "serialization";
    public static final String ATTR_GLOBAL = "global";

    @Override
    public final List<GenericComplexProperty> getSource(final Scope s) {
        // A missing serialization attribute is passed to the decoder as an empty string, not as
        // null.
        final String serialization = getAttributeValue(ATTR_SERIALIZATION, s, "");
        return ComplexPropertyList.getListFromSerialization(serialization, GenericComplexProperty.class);
    }

    @Override
    protected final void onBeforeLoop(final Scope s,
            final ForeachData<Iterable<GenericComplexProperty>, GenericComplexProperty> data) {
        // Without a global attribute nothing is stored; with one, the complete decoded list is
        // stored under that name before the first item is visited.
        final String global = getAttributeValue(ATTR_GLOBAL, s, null);
        if (global != null) {
            s.setGlobalVariable(global, data.getSource());
        }
    }

}
