/*
 * Outputs one property of the single field value in scope, such as the Value that EntryFieldValues
 * places in scope on each loop iteration. getCurrentValue fetches that Value, and getResult maps
 * the requested PropertyType to the matching Value call, with the URL case routed through getUrl.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField.Value;

/**
 * A tag that outputs a property of the {@link Value} object in scope: its display value, raw
 * value, filter, URL, filter URL or normal URL.
 */
public final class EntryFieldValueProperty extends AbstractEntryFieldValueProperty<Value<?>> {

    @Override
    protected final Value<?> getCurrentValue(final Scope scope) {
        // Logs a warning and returns null when no Value is in scope, for example when the tag is
        // used outside an EntryFieldValues loop.
        final Value<?> value = scope.getCurrent(Value.class);
        if (value == null) {
            logMissingObjectWarning(scope, Value.class);
            return null;
        }

        return value;
    }

    @Override
    protected final String getResult(
            final Scope scope,
            final Value<?> value,
            final PropertyType propType) {
        switch (propType) {
            case DISPLAY_VALUE:
                // The tag's own attributes are passed as a property source, so options written on
                // the tag reach the value's display rendering.
                return value.getDisplayValue(
                        scope.getContext(),
                        getAttributesAsGetProperty(this, scope));

            case RAW_VALUE:
                return value.getRawValue();

            case FILTER:
                return value.getFilter();

            case URL:
                // Unlike FILTER_URL and NORMAL_URL, this leaves the choice of URL to the value,
                // passing the flag from shouldUseFilterUrl.
                return getUrl(scope, value);

            case FILTER_URL:
                return value.getFilterUrl(getUrlGenerator(scope));

            case NORMAL_URL:
                return value.getNormalUrl(getUrlGenerator(scope));

            default:
                // A type not handled above logs a warning and outputs an empty string instead of
                // failing the render.
                logWarning(
                        scope,
                        new IllegalArgumentException(),
                        "No type set for this EntryFieldValueProperty tag?");
                return "";
        }
    }

    private final String getUrl(
            final Scope scope,
            final Value<?> value) {
        return value.getUrl(
                getUrlGenerator(scope),
                shouldUseFilterUrl(scope));
    }

}
