package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.DynamicIncludeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;

/**
 * The <b>EntryFieldDiffFormat</b> SDL tag includes the SDL
 * template specified by the current {@link EntryField}'s
 * {@link EntryField#getDiffFormatSdlTemplateSpecification() diff format template}
 * so that the current Difference, if any, can be rendered as appropriate.
 * <pre><code>
 * &lt;tsi:entryfielddiffformat&gt;</code></pre><br>
 *
 */
public final class EntryFieldDiffFormat
    extends    DynamicIncludeTag
{
    public EntryFieldDiffFormat ()
    {
        // The target pattern names the template per field. The actual target comes from getTarget
        // on each evaluation, because isStaticInclude returns false.
        super(null,"entry-field-diff-format#[field-name]");
    }

    @Override
    protected final boolean isStaticInclude ()
    {
        return false;
    }

    @Override
    protected final String getTarget ( Scope scope
                                     )
    {
        EntryField field = EntryFieldTag.getCurrentEntryField(scope);
        if ( field == null )
        {
            Debug.sdl.println("No EntryField in scope.");
            // Returning null means there is no template to include.
            return null;
        }

        return field.getDiffFormatSdlTemplateSpecification();
    }
}
