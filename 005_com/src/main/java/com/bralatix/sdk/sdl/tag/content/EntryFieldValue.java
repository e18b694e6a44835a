/*
 * Prints the value of an entry field as text. A single EntryField.Value already current in scope,
 * such as one set by a values loop, is used first. Otherwise a field is found from scope, from the
 * name attribute or from a current EntryFieldRenderer, and all of its values are read from the
 * current entry. A configuration flag picks display or raw text. A null value, or a blank one when
 * defaultOnBlank is true, is replaced by the default attribute. A missing field or entry logs a
 * warning and prints an empty string.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class EntryFieldValue extends Tag
{
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_DEFAULT_ON_BLANK = "defaultOnBlank";

    private static final String PROP_NAME_USE_DISPLAY_VALUE = "use_display_value";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        out.print(getValue(scope));
    }

    private final String getValue(final Scope scope)
    {
        // A current Value takes priority over any name attribute, so inside a values loop each
        // pass prints only its own value.
        final EntryField.Value<?> valueObj = scope.getCurrent(EntryField.Value.class);

        if (valueObj != null)
        {
            final String value;

            if (useDisplayValue(scope))
            {
                // The tag's attributes are passed as properties, so formatting options set on the
                // tag reach the display rendering.
                value = valueObj.getDisplayValue(scope.getContext(), getAttributesAsGetProperty(scope));
            }
            else
            {
                value = valueObj.getRawValue();
            }

            if (isUndefinedValue(scope, value))
            {
                return getDefaultValue(scope);
            }
            else
            {
                return value;
            }
        }

        // The field is looked up in order: the current EntryField, then the name attribute, then
        // the current renderer's field.
        EntryField entryField = scope.getCurrent(EntryField.class);

        if (entryField == null)
        {
            entryField = getEntryFieldFromAttributes(scope);
        }

        // Without a name, the field of the renderer an entry fields loop made current is taken.
        final EntryFieldRenderer renderer = scope.getCurrent(EntryFieldRenderer.class);
        if (entryField == null && renderer != null)
        {
            entryField = renderer.getEntryField();
        }

        if (entryField == null)
        {
            logMissingObjectWarning(
                scope,
                new MissingObjectException(
                    "No EntryField Value or EntryField in scope, and no field name (name=) attribute " +
                    "specified and no EntryFieldRenderer was in scope."
                )
            );
            return "";
        }

        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, new MissingObjectException("No EntryField.Value or Entry in scope."));
            return "";
        }

        // Here the whole value set of the field is turned into one string, not a single value.
        final EntryField.ValueSet<?> values = entry.getValues(entryField);

        final String value;

        if (useDisplayValue(scope))
        {
            value = values.getFullDisplayValue(scope.getContext(), getAttributesAsGetProperty(scope));
        }
        else
        {
            value = values.getFullRawValue();
        }

        if (isUndefinedValue(scope, value))
        {
            return getDefaultValue(scope);
        }
        else
        {
            return value;
        }
    }

    private final EntryField getEntryFieldFromAttributes(Scope scope)
    {
        // A blank or absent name gives null, which lets the renderer fallback or the warning take
        // over.
        final String fieldName = getAttributeValue("name", scope);

        if (StringUtils.isBlank(fieldName))
        {
            return null;
        }

        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
    }

    /**
     * Null always counts as undefined. A blank value counts only when defaultOnBlank is true. For
     * example, "  " with defaultOnBlank="true" gives the default, while with the attribute absent
     * the boolean falls back to false and "  " is printed.
     */
    private final boolean isUndefinedValue(final Scope scope, final String value)
    {
        if (value == null)
        {
            return true;
        }

        else if (StringUtils.isBlank(value) && useDefaultOnBlank(scope))
        {
            return true;
        }

        else
        {
            return false;
        }
    }

    private final String getDefaultValue(final Scope scope)
    {
        // With no default attribute, an undefined value prints as "".
        return getAttributeValue(ATTR_DEFAULT, scope, "");
    }

    private final boolean useDefaultOnBlank(final Scope scope)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DEFAULT_ON_BLANK, scope), false);
    }

    private final boolean useDisplayValue(final Scope scope)
    {
        // The flag comes from the tag's configuration, not from its attributes, so one use of the
        // tag can't switch between raw and display.
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_USE_DISPLAY_VALUE);
    }
}
