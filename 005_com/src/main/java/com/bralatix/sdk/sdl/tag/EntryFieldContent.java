package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The <b>EntryFieldContent</b> SDL tag
 * renders the current Entry's field given by the <b>name</b> attribute.
 * If no <b>name</b> attribute is given, the {@link EntryFieldRenderer}
 * currently in scope is used.
 *
 * All other attributes are set as variables in a child scope, which
 * is made current while the field output is being generated.
 *
 */
public final class EntryFieldContent
    extends    Tag
{
    public EntryFieldContent(Configuration config)
    {
        super(config);
    }

    @Override
    public final void eval ( Scope scope
                            , PrintWriter out
                         )
    throws IOException
    {
        Entry currentEntry = scope.getCurrentEntry();
        if ( currentEntry == null )
        {
            Debug.logWarning("No entry was in scope for the " +
                    getName() + " tag.");
            return;
        }

        Scope childScope = scope.create(this);
        String fieldName = null;
        // Only the first "name" attribute is taken as the field name. Any later "name" attribute
        // is copied into the child scope like every other attribute.
        for ( Attribute attribute : getAttributes() )
        {
            String name = attribute.getName();
            // Attributes are evaluated against the outer scope, so their values cannot refer to
            // variables set earlier in this loop.
            String value = attribute.eval(scope);
            if ( fieldName == null && "name".equals(name) )
            {
                fieldName = value;
                continue;
            }
            childScope.setVariable(name,value);
        }

        EntryFieldRenderer renderer = null;
        // An empty name counts as a name and is passed to renderField. Only an absent name
        // attribute falls back to the renderer in scope.
        if ( fieldName == null )
        {
            renderer = EntryFieldTag.getCurrentEntryFieldRenderer(scope);
            if ( renderer == null )
            {
                Debug.logWarning("No field name (" +
                        "name" + "=) attribute specified and no EntryFieldRenderer was in scope for the " +
                        getName() + " tag.");
                return;
            }
        }

        Context context = childScope.getContext();
        // The child scope is made current so that rendering code sees the attribute variables. The
        // finally block restores the previous scope even when rendering throws.
        Scope oldscope = setCurrentScope(context,childScope);
        try
        {
            if ( renderer == null )
            {
                currentEntry.renderField(fieldName,out);
            }
            else
            {
                currentEntry.renderField(renderer,out);
            }
        }
        finally
        {
            setCurrentScope(context,oldscope);
        }
    }
}
