/*
 * Supplies comparison operands for a switch case. a is the switch.value variable as text, and b is
 * the case's attributes that SwitchTag accepts as value names.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.ArrayList;
import java.util.List;

public class CaseCompareProvider implements CompareProvider {

    @Override
    public String getA(Tag tag, Scope scope) {
        // If getVariable returns null, String.valueOf yields the four-letter text null rather than
        // a null reference.
        return String.valueOf(scope.getVariable("switch.value"));
    }

    @Override
    public Attribute[] getB(Tag tag, Scope scope) {
        // values are defined as attributes
        List<Attribute> valueAttrs = null;
        for (Attribute a : tag.getAttributes()) {
            if (SwitchTag.isValueAttributeName(a.getName())) {
                if (valueAttrs == null) {
                    valueAttrs = new ArrayList<>();
                }
                valueAttrs.add(a);
            }
        }
        // Returns null rather than an empty array when no attribute qualifies; the list is
        // allocated only on the first match.
        if (valueAttrs == null) {
            return null;
        } else {
            final Attribute[] ret = new Attribute[valueAttrs.size()];
            valueAttrs.toArray(ret);
            return ret;
        }
    }

}
