/*
 * Prints the display name of an entry field, using the short form when the configuration property
 * short is true. The field is looked up by the name attribute through the server's entry field
 * factory, with the EntryField in scope as the fallback. If neither yields a field, a warning is
 * logged and nothing is printed.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class EntryFieldDisplayName extends Tag
{
    private static final String PROP_NAME_SHORT = "short";

    /**
     * Set in setConfiguration and read during eval; the default is the full display name.
     */
    private volatile boolean useShort = false;

    @Override
    public final void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);
        this.useShort = config.getBooleanProperty(PROP_NAME_SHORT, false);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        final String displayName = getDisplayName(scope);

        if (displayName != null)
        {
            out.print(displayName);
        }
    }

    private final String getDisplayName(Scope scope)
    {
        final EntryField entryField = getEntryField(scope);

        if (entryField == null)
        {
            return null;
        }

        if (useShort)
        {
            return entryField.getShortDisplayName();
        }
        else
        {
            return entryField.getDisplayName();
        }
    }

    private final EntryField getEntryField(Scope scope)
    {
        final String fieldName = getAttributeValue("name", scope);

        // A blank name skips the lookup, and an unknown name falls through to the scope instead of
        // failing.
        if (StringUtils.isNotBlank(fieldName))
        {
            final EntryField fromAttr =
                    ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);

            if (fromAttr != null)
            {
                return fromAttr;
            }
        }

        final EntryField fromScope = scope.getCurrent(EntryField.class);

        // The warning is logged only when both the attribute lookup and the scope fail.
        if (fromScope == null)
        {
            logMissingObjectWarning(scope, EntryField.class);
            return null;
        }

        return fromScope;
    }
}
