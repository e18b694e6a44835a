package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all Tags that use {@link com.bralatix.sdk.token.EntryField} objects,
 * specifically when they must support using the renderer set of the current journal request to locate
 * an EntryField instance.
 * <p>
 * This alternate route is required when using virtual entries, which do not follow the
 * normal pattern of using an Entry to directly fetch an EntryFieldRenderer.
 *
 */
public class EntryFieldTag extends BooleanScopeTag
{

	/**
	 * Contains a constant for the name of the relevant tag attribute for EntryFieldName.
	 */
	protected static final String ATTR_FIELD_NAME = "name";





    /**
     * Checks to see if the current entry has the specified field (set up for Virtual entry, because the
     * entry does not itself contain fields, the corresponding entry class does - this is the only way to
     * handle things when dealing with a Virtual entry version of an entry class other than the entry class
     * of the current journal request AND you have to do it via Inject anyway).
     *
     * @return The EntryFieldRenderer from the current entry if available, else the EntryFieldRenderer from the
     *         renderer set of the current journal request; null if the field name is blank.
     */
    public static final EntryFieldRenderer getEntryFieldRendererForCurrentEntryOrTokenRendererSet(final String fieldNameRaw, final Scope scope )
    {
        // A blank or null name short-circuits before any scope access, so callers get null and not
        // a lookup by empty name.
        if (StringUtils.isBlank(fieldNameRaw))
        {
            return null;
        }
    	final Entry anyEntry = scope.getCurrentEntry();

    	//without a current entry, look the field up through the request's renderer set (virtual entries)
    	if (anyEntry != null)
    	{
    		// When a current entry exists, only its renderers are consulted. The request renderer
    		// set is used only when there is no entry, which is the virtual entry case.
    		return anyEntry.getFieldRenderer( fieldNameRaw );
    	}
    	else
    	{
    		// Assumes a current journal request with a renderer set whenever no entry is in scope.
    		return scope.getCurrentJournalRequest().getRendererSet().getFieldRenderer( fieldNameRaw );
    	}
    }




    public EntryFieldTag( final Configuration config )
    {
        super( config );
    }


    /**
     * Please do not override.
     */
    public final boolean isTrue(Scope scope)
    {
        final EntryFieldRenderer er = getEntryFieldRenderer(scope);

        if (er == null)
        {
            return false;
        }

        er.modifyScope( scope );

        final EntryField entryField = er.getEntryField();

        final Entry possibleEntry = scope.getCurrentEntry();

        // The field gets the entry as well when one exists, so entry-specific state can be set;
        // virtual entries take the field-only form.
        if (possibleEntry == null)
        {
            entryField.modifyScope( scope );
        }
        else
        {
            entryField.modifyScope( scope, possibleEntry );
        }

        return true;

    }


    /**
     * Uses the static lookup defined in this class with the name attribute.
     */
    protected EntryFieldRenderer getEntryFieldRenderer(Scope scope)
    {
    	return EntryFieldTag.getEntryFieldRendererForCurrentEntryOrTokenRendererSet( getAttributeValue( ATTR_FIELD_NAME, scope ), scope );
    }
    
    
}
