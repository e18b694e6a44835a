/*
 * Outputs one property of a field's whole set of values, read from the ValueSet that
 * EntryFieldValues places in scope before its loop. getCurrentValue fetches the set and getResult
 * maps the requested PropertyType to a ValueSet call. The display and raw values use the full
 * variants, which cover the whole set rather than one value.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField.ValueSet;

/**
 * A tag that outputs a property of the {@link ValueSet} object in scope: its full display value,
 * full raw value, filter, URL, filter URL or normal URL.
 */
public final class EntryFieldValuesProperty extends AbstractEntryFieldValueProperty<ValueSet<?>> {

    @Override
    protected final ValueSet<?> getCurrentValue(final Scope scope) {
        // Logs a warning and returns null when no ValueSet is in scope, for example outside an
        // EntryFieldValues tag.
        final ValueSet<?> values = scope.getCurrent(ValueSet.class);
        if (values == null) {
            logMissingObjectWarning(scope, ValueSet.class);
            return null;
        }

        return values;
    }

    @Override
    protected final String getResult(
            final Scope scope,
            final ValueSet<?> values,
            final PropertyType propType) {
        switch (propType) {
            case DISPLAY_VALUE:
                // Tag attributes are handed over as properties together with the scope context, so
                // rendering options on the tag apply to the full display value.
                return values.getFullDisplayValue(
                        scope.getContext(),
                        getAttributesAsGetProperty(this, scope));

            case RAW_VALUE:
                return values.getFullRawValue();

            case FILTER:
                return values.getFilter();

            case URL:
                // This leaves the choice of URL to the set's getUrl, passing the flag from
                // shouldUseFilterUrl.
                return getUrl(scope, values);

            case FILTER_URL:
                return values.getFilterUrl(getUrlGenerator(scope));

            case NORMAL_URL:
                return values.getNormalUrl(getUrlGenerator(scope));

            default:
                // Unhandled types log a warning and yield an empty string so that rendering
                // continues.
                logWarning(
                        scope,
                        new IllegalArgumentException(),
                        "No type set for this EntryFieldValuesProperty tag?");
                return "";
        }
    }

    private final String getUrl(
            final Scope scope,
            final ValueSet<?> values) {
        return values.getUrl(
                getUrlGenerator(scope),
                shouldUseFilterUrl(scope));
    }

}
