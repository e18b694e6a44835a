/*
 * Supplies AbstractEntryFieldValueProperty with the whole EntryField.ValueSet in scope, as stored
 * by EntryFieldValues before its loop. It turns the set into the text for the requested
 * PropertyType. Unlike EntryFieldValueProperty, it joins all values for the display and raw types.
 * A missing set logs a warning and returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldValuesProperty extends AbstractEntryFieldValueProperty<EntryField.ValueSet<?>>
{
    @Override
    protected final EntryField.ValueSet<?> getCurrentValue(Scope scope)
    {
        final EntryField.ValueSet<?> values = scope.getCurrent(EntryField.ValueSet.class);

        if (values == null)
        {
            logMissingObjectWarning(scope, EntryField.ValueSet.class);
            return null;
        }

        return values;
    }

    @Override
    protected final String getResult(Scope scope, EntryField.ValueSet<?> values,
            AbstractEntryFieldValueProperty.PropertyType propType)
    {
        final String result;

        switch (propType)
        {
            case DISPLAY_VALUE:
                // All values are formatted together, using the tag's attributes as properties.
                result = values.getFullDisplayValue(scope.getContext(), getAttributesAsGetProperty(scope));
                break;

            case RAW_VALUE:
                result = values.getFullRawValue();
                break;

            case FILTER:
                result = values.getFilter();
                break;

            case URL:
                // The URL type leaves the choice between filter and normal URL to
                // shouldUseFilterUrl.
                result = getUrl(scope, values);
                break;

            case FILTER_URL:
                result = values.getFilterUrl(getUrlGenerator(scope));
                break;

            case NORMAL_URL:
                result = values.getNormalUrl(getUrlGenerator(scope));
                break;

            // An unexpected type logs a warning and yields an empty string.
            default:
                logWarning(scope, new IllegalArgumentException(), "No type set for this EntryFieldValuesProperty tag?");
                result = "";
        }

        return result;
    }

    private final String getUrl(Scope scope, EntryField.ValueSet<?> values)
    {
        return values.getUrl(getUrlGenerator(scope), shouldUseFilterUrl(scope));
    }
}
