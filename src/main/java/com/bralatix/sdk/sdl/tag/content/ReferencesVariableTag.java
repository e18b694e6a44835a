package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

/**
 * {@link ConfigurableReferencesTag} that iterates over the references held by a variable
 * in the given {@link Scope}.
 * <p/>
 * The variable is a {@link ReferenceIterator}, an {@link Iterable} or an array of
 * {@link Reference}s. Other values are handed to {@link #getIteratorFromOtherObject(Object)}.
 */
public class ReferencesVariableTag extends ConfigurableReferencesTag {

    /**
     * Resolved once from the configuration at construction; the scope may still supply a different
     * name at evaluation time.
     */
    private final String configVariableName;

    public ReferencesVariableTag(Configuration configuration) {
        super(configuration);

        configVariableName = VariableTag.getConfiguredVariableName(configuration);
    }

    @Override
    protected final ReferenceIterator getTractionIterator(Scope scope, Scope localScope) {

        // The variable value is looked up under the name resolved for this scope, falling back to
        // the configured name.
        Object object = VariableUtil.getValueFromVariable(this, scope, VariableTag.getVariableName(this, scope, configVariableName), "index");
        // Case order matters: a value that is both a ReferenceIterator and an Iterable is returned
        // as is, not rewrapped.
        return switch (object) {
            case ReferenceIterator iter -> iter;
            case Iterable<?> coll -> getIteratorFromCollection(coll);
            // Arrays.asList wraps the array without copying, so the iterator walks the array
            // itself.
            case Reference[] arr -> getIteratorFromCollection(Arrays.asList(arr));
            case null, default -> getIteratorFromOtherObject(object);
        };
    }

    protected ReferenceIterator getIteratorFromCollection(Iterable<?> collection) {

        // Unchecked cast: elements are not checked here, so a non-Reference element fails only
        // when iterated.
        return new CollectionReferenceIterator((Iterable<Reference>) collection);
    }

    protected ReferenceIterator getIteratorFromOtherObject(Object val) {

        // Returns null for any unsupported value, including a missing variable; subclasses
        // override to accept other types.
        return null;
    }
}
