/*
 * Field-list tag that yields the fields of the current form definition whose names start with the
 * prefix of a configured type, rfc_requester_ or rfc_region_. The constructor reads the type once
 * from the required "type" property. getValues returns an Iterable that rescans the form
 * definition each time it is iterated.
 */
package com.valbetia.grsprfctracker.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.tag.FieldsTag;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Objects;

public final class RFCSearchFiltersFormFields extends FieldsTag {

    private static final String PROP_NAME_TYPE = "type";

    private enum Type {
        REQUESTER("rfc_requester"),
        REGION("rfc_region");

        private final String fieldNamePrefix;

        /**
         * Tries the enum constant name first, with null as the fallback, and only then the
         * aliases. Any other value aborts construction with a ConfigurationException.
         */
        static final Type loadValue(final Configuration c) {
            final String rawVal = ConfiguredElement.getRequiredNonBlankProperty(c, PROP_NAME_TYPE);
            final Type t = ObjectsUtil.enumFromString(Type.class, rawVal, null);
            if (t != null) {
                return t;
            }

            // accept short and plural aliases as well
            final Type t2;
            // Aliases are compared lower-cased, so "Regions" and "REG" both give REGION.
            switch (rawVal.toLowerCase()) {
            case "req":
            case "requesters":
                t2 = REQUESTER;
                break;
            case "reg":
            case "regions":
                t2 = REGION;
                break;
            default:
                throw new ConfigurationException("Unrecognized type " + rawVal);
            }
            return t2;
        }

        /**
         * The stored prefix includes a trailing underscore. REGION therefore matches
         * "rfc_region_code" but not "rfc_regional" or a field named just "rfc_region".
         */
        private Type(final String fieldNamespace) {
            fieldNamePrefix = fieldNamespace + "_";
        }

        public final boolean matches(final Field f) {
            if (f.getName().startsWith(fieldNamePrefix)) {
                return true;
            }
            return false;
        }
    }

    private final Type type;

    public RFCSearchFiltersFormFields(final Configuration c) {
        super(c);
        type = Type.loadValue(c);
    }

    @Override
    protected final Iterable<Field> getValues(final Scope scope, final Scope myScope) {

        final FormDefinition fdef = scope.getCurrent(FormDefinition.class);
        // With no form definition in scope, a warning is logged and an empty list is returned.
        if (fdef == null) {
            logMissingObjectWarning(scope, FormDefinition.class);
            return ImmutableList.of();
        } else {
            // Each call to iterator() takes the definition's first source, or null if it lists
            // none. It resolves that source's field names to Field objects, drops names with no
            // field and keeps those matching the type.
            return () -> {
                // only the first source of the definition is used
                final String source = Iterables.getFirst(fdef.getSourcesInDefinition(), null);

                return fdef.getFields(source)
                        .stream()
                        .map(fdef::getField)
                        .filter(Objects::nonNull)
                        .filter(type::matches)
                        .iterator();
            };
        }
    }
}
