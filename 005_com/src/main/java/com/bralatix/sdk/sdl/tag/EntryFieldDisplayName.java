package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * The <b>EntryFieldDisplayName</b> SDL tag
 * displays the display name of an {@link EntryField}.
 * For example:<br>
 * <pre><code>
 *     &lt;tsi:entryfielddisplayname name="entry_fieldname"&gt;
 * </code></pre><br>
 *
 * The field is looked up by the <b>name</b> attribute; if it is blank
 * or no such field exists, the EntryField in scope is used.
 * If no field can be resolved or it has no display name, nothing is printed.
 *
 */
public class EntryFieldDisplayName
    extends Tag
{
    public EntryFieldDisplayName(Configuration config)
    {
        super(config);
    }

    @Override
    public final void eval ( Scope scope
                           , PrintWriter out
                           )
    throws IOException
    {
        String displayName = getDisplayName(scope);
        if ( displayName != null )
        {
            out.print(displayName);
        }
    }

    private final String getDisplayName ( Scope scope
                                        )
    {
        EntryField entryField = getEntryField(scope);
        if ( entryField == null )
        {
            return null;
        }
        return entryField.getDisplayName();
    }

    /**
     * The attribute takes precedence over the scope. An unknown name quietly falls back to the
     * field in scope instead of printing nothing.
     */
    protected EntryField getEntryField (Scope scope)
    {
        String fieldName = getAttributeValue("name", scope, null );
        if ( !StringUtils.isBlank( fieldName ) )
        {
            EntryField fromAttr = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField( fieldName );
            if ( fromAttr != null )
            {
                return fromAttr;
            }
        }

        EntryField fromScope = EntryFieldTag.getCurrentEntryField( scope );
        if ( fromScope != null )
        {
            return fromScope;
        }

        Debug.logWarning( "No EntryField could be resolved for the " + getName() + " tag." );
        return null;
    }


}
