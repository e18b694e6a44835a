/*
 * Supplies the operands for a comparison tag. a comes from the a attribute, or else from the tag's
 * car attribute. b is every attribute named b, or the cdr attributes when there are none.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import org.apache.commons.lang3.ArrayUtils;

public class AttributeCompareProvider implements CompareProvider {

    private static final String A = "a";
    private static final String B = "b";
    
    @Override
    public String getA(Tag tag, Scope scope) {
        String a = tag.getAttributeValue(A, scope);
        if (a != null) {
            return a;
        }
        Attribute car = tag.getCarAttribute();
        if (car != null) {
            return car.eval(scope);
        }
        // Returns null when neither an a attribute nor a car attribute is present.
        return null;
    }

    @Override
    public Attribute[] getB(Tag tag, Scope scope) {
        Attribute[] ret = tag.getAttributesByName(B);
        if (ArrayUtils.isEmpty(ret)) {
            ret = tag.getCdrAttributes();
        }
        return ret;
    }

}
