/*
 * Supplies the two sides of a case comparison. Side A is the switch.value scope variable as text.
 * Side B is every attribute of the case tag that SwitchTag.isValueAttributeName accepts, kept in
 * attribute order.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SwitchTag;
import com.bralatix.sdk.sdl.Tag;

import java.util.ArrayList;
import java.util.List;

public class CaseCompareProvider implements CompareProvider {
    @Override
    public String getA (Tag tag, Scope scope) {
        // String.valueOf turns an unset (null) variable into the text "null", so side A is never a
        // null reference.
        return String.valueOf(scope.getVariable("switch.value"));
    }

    @Override
    public Attribute[] getB (Tag tag, Scope scope) {
        List<Attribute> valueAttrs = new ArrayList<Attribute>();
        for (Attribute attribute : tag.getAttributes()) {
            if (SwitchTag.isValueAttributeName(attribute.getName())) {
                valueAttrs.add(attribute);
            }
        }

        // Null rather than an empty array is returned when the tag has no value attributes.
        if (valueAttrs.isEmpty()){ return null ;}

        Attribute[] ret = new Attribute[valueAttrs.size()];
        valueAttrs.toArray(ret);

        return ret;
    }
}
