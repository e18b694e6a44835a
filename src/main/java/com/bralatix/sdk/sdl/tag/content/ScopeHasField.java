package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a Field exists in the
 * current Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasField>
 * <hasFieldTrueAction></hasFieldTrueAction> </scopeHasField>} or
 * this in .sdl code: {@code <scopeHasGeneric type="field"> <true>
 * <!-- The current scope has a field, so do stuff here. --> </true>
 * </scopeHasGeneric>}
 */
public final class ScopeHasField extends ScopeHasCurrent<Field> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasField(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current field.
        super(configuration);
    }

    /**
     * Get the current {@link Field} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     *
     * @return {@link Field} referenced by system variable in {@link Scope}
     *         or null, if there is none.
     */
    @Override
    protected final Field getCurrent(final Scope scope) {
        // Looked up by class, because the scope has no dedicated accessor for fields.
        return scope.getCurrent(Field.class);
    }
}
