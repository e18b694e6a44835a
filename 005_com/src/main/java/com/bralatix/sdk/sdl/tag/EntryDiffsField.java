package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * The <b>EntryDiffsField</b> SDL tag
 * can be used to display differences between an
 * EntryField's value for consecutive versions of the same Entry.<br>
 * <pre><code>
 *     &lt;tsi:if test="EntryDiffsField"
 *                name="title"/&gt;
 * </code></pre>
 * The <b>name</b> attribute specifies the field's name.
 * If it is blank, the EntryField currently in scope is used.
 * The tag's attributes are passed on to the EntryField when
 * computing the difference.
 *
 * See {@link EntryDiffsTag} for more details.<br>
 *
 */
public final class EntryDiffsField
    extends    EntryDiffsTag
{
    public EntryDiffsField(Configuration config)
    {
        super(config);
    }

    /**
     * Resolves the field from the "name" attribute, or else from the EntryField in scope, then
     * asks that field to diff the two versions.
     */
    @Override
    protected final Difference getDifference ( Scope scope
                                             , Entry cur
                                             , Entry prev
                                             )
    {
        // Defaults to an empty string, so a missing attribute and a blank one take the same
        // scope-lookup path.
        String fieldName = getAttributeValue("name",scope,"");
        EntryField field = null;
        if ( StringUtils.isBlank(fieldName) )
        {
            field = EntryFieldTag.getCurrentEntryField(scope);
            if ( field == null )
            {
                Debug.logWarning("No field name (" +
                        "name" + "=) attribute specified and no EntryField was in scope for the " +
                        getName() + " tag.");
                // Returning null makes the enclosing tag FALSE and leaves current.Difference
                // unset.
                return null;
            }
        }
        else
        {
            // An unknown name makes the enclosing tag FALSE, as a missing field in scope does.
            field = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
            if ( field == null )
            {
                Debug.logWarning("No EntryField named '" + fieldName + "' is known for the " +
                        getName() + " tag.");
                return null;
            }
            // Publishing the field makes it the current EntryField for this tag's children, for
            // example EntryFieldDiffFormat. It also makes the field's configuration the current
            // property source.
            EntryFieldTag.setCurrentEntryField(scope, field);
        }

        // All of the tag's attributes are passed along, so field-specific options written on the
        // tag reach the field's diff logic.
        return field.getDifference( scope.getContext()
                                  , cur
                                  , prev
                                  , getSdlTagUTCDisplayDateFormatter(scope)
                                  , getAttributesAsGetProperty(this,scope)
                                  );
    }
}
