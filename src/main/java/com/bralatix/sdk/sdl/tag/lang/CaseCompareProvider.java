package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.List;
import java.util.stream.Collectors;

/**
 * CompareProvider that is used specifically for the {@link Case} tag.
 * <p>
 * All code for compiling and retrieving the b and A values for this is
 * entirely based on the switch.value scope variable and the runtime available
 * attributes of the {@code <case />} tag.
 * </p>
 */
public class CaseCompareProvider implements CompareProvider {
    /**
     * {@inheritDoc}
     * <p>
     * This implelentation simply gets A from the  <code>switch.value</code> scope variable.
     * </p>
     */
    @Override
    public String getA(final Tag tag, final Scope scope) {
        // String.valueOf turns a missing switch.value into the text "null" rather than null, so A
        // is never null for case tags.
        return String.valueOf(scope.getVariable("switch.value"));
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implelentation simply gets all <code>value</code> attributes of the <code>&lt;case /&gt;</code>
     * tag.
     * </p>
     */
    @Override
    public List<Attribute> getB(Tag tag, Scope scope) {
        // Every attribute whose name SwitchTag accepts as a value attribute counts as a B
        // candidate; a case matches if any one of them matches.
        final List<Attribute> valueAttrs = tag.attributes()
                .filter( attr -> SwitchTag.isValueAttributeName(attr.getName()) )
                .collect( Collectors.toList() );
        // An empty list is reported as null so CompareTag skips the comparison and treats the case
        // as not matching.
        return valueAttrs.isEmpty() ? null : valueAttrs;
    }
}
