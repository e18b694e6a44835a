/*
 * Supplies AbstractEntryFieldValueProperty with the single EntryField.Value in scope and turns it
 * into the text for the requested PropertyType. If no value is in scope, it logs a warning and
 * returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldValueProperty extends AbstractEntryFieldValueProperty<EntryField.Value<?>>
{
    @Override
    protected final EntryField.Value<?> getCurrentValue(Scope scope)
    {
        final EntryField.Value<?> value = scope.getCurrent(EntryField.Value.class);

        if (value == null)
        {
            logMissingObjectWarning(scope, EntryField.Value.class);
            return null;
        }

        return value;
    }

    @Override
    protected final String getResult(Scope scope, EntryField.Value<?> value,
            AbstractEntryFieldValueProperty.PropertyType propType)
    {
        final String result;

        // Each property type maps to exactly one call on the value.
        switch (propType)
        {
            case DISPLAY_VALUE:
                // Display formatting receives the tag's attributes as properties.
                result = value.getDisplayValue(scope.getContext(), getAttributesAsGetProperty(scope));
                break;

            case RAW_VALUE:
                result = value.getRawValue();
                break;

            case FILTER:
                result = value.getFilter();
                break;

            case URL:
                // The URL type leaves the choice between filter and normal URL to
                // shouldUseFilterUrl.
                result = getUrl(scope, value);
                break;

            case FILTER_URL:
                result = value.getFilterUrl(getUrlGenerator(scope));
                break;

            case NORMAL_URL:
                result = value.getNormalUrl(getUrlGenerator(scope));
                break;

            // An unexpected type logs a warning and yields an empty string instead of failing.
            default:
                logWarning(scope, new IllegalArgumentException(), "No type set for this EntryFieldValueProperty tag?");
                result = "";
        }

        return result;
    }

    private final String getUrl(Scope scope, EntryField.Value<?> value)
    {
        return value.getUrl(getUrlGenerator(scope), shouldUseFilterUrl(scope));
    }
}
