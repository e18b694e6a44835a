package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.TransformedAttribute;

/**
 * Compare provider that transforms both A and B values of the provided (e.g. default) DoCompareProvider before performing a
 * comparison. Useful if case and white space should not be considered for String comparison.
 */
@Beta
public abstract class TransformedValueCompareProvider implements CompareProvider {
    
    @Override
    public final String getA(Tag tag, Scope scope) {
        // Only the A value from the wrapped provider is transformed here; the comparison itself is
        // done elsewhere.
        return getTransformedValue(getProvider().getA(tag, scope));
    } /** getA **/

    @Override
    public final Attribute[] getB(Tag tag, Scope scope) {
        // The B attributes are wrapped so each one is transformed by the same function when it is
        // evaluated.
        return TransformedAttribute.createInstances(this::getTransformedValue, getProvider().getB(tag, scope));
    } /** getB **/

    /**
     * Transforms a value.
     * @param value
     * @return the transformed value
     */
    protected abstract String getTransformedValue(String value);

    protected CompareProvider getProvider() {
        // By default this delegates to the shared default provider; override to wrap a different
        // one.
        return CompareTag.getOrLoadDefaultProvider();
    }
}
