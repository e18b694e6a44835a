/*
 * Loops over selected fields of the form definition current in the scope. It reads field names
 * from the tag's "names" attribute, looks each one up in that definition, and lets each field set
 * up the scope for its pass of the loop.
 */
package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;
import java.util.Objects;

/**
 * Iterate fields, inside a form definition.
 */
public class FieldsTag
        extends SimpleIteratorLoopTag<Field>
{
    protected static final String ATTR_NAMES = "names";

    @Override
    protected void modifyScope(Scope scope, Iterable<? extends Field> iterable, Field f, int loop)
    {
        f.modifyScope(scope);
    }

    @Override
    protected Iterable<Field> getValues(Scope scope)
    {
        FormDefinition fdef = scope.getCurrent(FormDefinition.class);
        if (fdef == null)
        {
            logMissingObjectWarning(scope, FormDefinition.class);
            // With no form definition in scope, the loop runs zero times after the warning.
            return ImmutableList.of();
        }

        List<String> fieldNames = SimpleProperties.loadList(getAttributesAsGetProperty(this, scope), ATTR_NAMES);
        // Names with no matching field are skipped, and each iteration builds a fresh stream over
        // the names.
        return () -> fieldNames.stream()
                               .map(fdef::getField)
                               .filter(Objects::nonNull).iterator();
    }
}
