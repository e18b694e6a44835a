/*
 * Supplies the two sides of a comparison tag. The a side comes from the a attribute or else the
 * car attribute, and the b side from every attribute named b or else the cdr attributes.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public class AttributeCompareProvider implements CompareProvider
{
    private static final String A = "a";
    private static final String B = "b";

    @Override
    public String getA(Tag tag, Scope scope) {
        // When a is absent, the car attribute is evaluated instead; if that is also absent, null
        // is returned.
        String ret = tag.getAttributeValue(A, scope);
        if (ret == null) {
            Attribute car = tag.getCarAttribute();
            if (car != null)
                ret = car.eval(scope);
        }
        return ret;
    }

    @Override
    public Attribute[] getB(Tag tag, Scope scope) {
        Attribute[] ret = tag.getAttributesByName(B).toArray(new Attribute[0]);
        // With no b attributes, the cdr attributes are used, so an ordered form works without
        // names.
        if (ret == null || ret.length == 0)
            ret = tag.getCdrAttributes().toArray(new Attribute[0]);
        return ret;
    }
}
