package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a generic, basic facet by name, optional display name, and with {@link #equals(Object)} and {@link #hashCode()} based on case-insensitive {@link Facet#getFieldName()}.
 */
public final class SimpleFacet implements Facet
{
    private final String fieldName;
    private final String displayName;

    /**
     * Constructs an instance for the given {@link Facet#getFieldName() field name}.
     * The {@link Facet#getDisplayName() display name} is dynamically resolved via localization.
     *
     * @param fieldName
     *            The {@link Facet#getFieldName() field name}
     *
     * @see #SimpleFacet(String, String)
     */
    public SimpleFacet(final String fieldName)
    {
        this(fieldName, null);
    }

    /**
     * Constructs an instance for the given {@link Facet#getFieldName() field name} and displayName.
     *
     * @param fieldName
     *            The {@link Facet#getFieldName() field name}
     * @param displayName
     *            The {@link Facet#getDisplayName() display name}; may be null.
     */
    public SimpleFacet(final String fieldName, final String displayName)
    {
        this.fieldName = fieldName;
        this.displayName = displayName;
    }

    @Override
    public final String getFieldName()
    {
        return this.fieldName;
    }

    @Override
    public final String getDisplayName()
    {
        if(this.displayName == null){
            // The display name is looked up on every call while none was given, and the raw field
            // name is the fallback text.
            return i18n.core("extsearch_facet_" + this.fieldName + "_displayname", this.fieldName);
        }
        else{
            return this.displayName;
        }
    }

    @Override
    public final boolean equals(final Object other)
    {
        if(other instanceof Facet){
            // The comparison ignores case and accepts any Facet implementation; the reverse
            // comparison depends on that other class's own equals().
            return StringUtils.equalsIgnoreCase(this.fieldName, ((Facet)other).getFieldName());
        }
        else{
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Lower-cased to stay consistent with the case-insensitive equals()
        return Objects.hash(StringUtils.lowerCase(this.fieldName, Locale.ROOT));
    }

    @Override
    public final String toString()
    {
        // This calls getDisplayName(), so it may trigger a localization lookup.
        return "Facet[" + this.getDisplayName() + " (" + this.fieldName + ")]";
    }
}
