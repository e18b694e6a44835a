package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.TransformedAttribute;

import java.util.List;

/**
 * Base class for transforming nary comparison argument values.
 * <p>
 * Applies a simple String-to-String function to values in {@code getA} and {@code getB}
 * before passing them to a {@link CompareTag} subclass.
 */
@Beta
public abstract class TransformedValueCompareProvider implements CompareProvider {

    @Override
    public final String getA(Tag tag, Scope scope) {
        // Only the value from the underlying provider is transformed; the provider's selection of
        // A is unchanged.
        return getTransformedValue(getProvider().getA(tag,scope));
    }

    @Override
    public final List<Attribute> getB(Tag tag, Scope scope) {
        // Each B attribute is wrapped so that the transformation applies when it is evaluated, not
        // here.
        return TransformedAttribute.createInstances(this::getTransformedValue, getProvider().getB(tag,scope));
    }

    /**
     * Function to apply to getA and getB values before calling handlers in the compare provider.
     *
     * @param value the original parsed value of one of the arguments of an NaryTag
     * @return the updated value that will be passed to the {@link CompareTag} or subclass
     */
    protected abstract String getTransformedValue(String value);

    /**
     * Get the raw value provider, whether the default provider or a customized provider
     *
     * @return the provider of the untransformed values
     */
    protected CompareProvider getProvider() {
        // Defaults to the shared default provider; override to transform values from a custom one.
        return CompareTag.getOrLoadDefaultProvider();
    }
}
