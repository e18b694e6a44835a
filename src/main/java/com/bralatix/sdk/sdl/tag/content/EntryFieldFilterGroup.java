package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.token.EntryField;

/**
 * Description:
 * <pre>
 * Sets the current getProperty to the current EntryField's filter group.
 * 
 * Parent Tags:
 * 
 * 	Any tag implementing PropertyProvider tag, e.g. 
 *	LetTag,
 *	EntryFields, 
 *	EntryFieldValues, 
 *	EntryRequestParams, 
 *	etc:
 * 
 * Child Tags:
 *	PropertyValueBoolean,
 *	PropertyValueNotBlank,
 *	PropertyValue,
 *  PropertyExists,
 *  PropertyEquals,
 *  PropertyNotEquals,
 *  PropertyContains,
 *  PropertyValueStartsWith
 * 
 * 
 * Example(s):
 * 	         
 * <@ efFilterGroup @>
 *      <@ propExists name="demo" @>
 *          ...field has filter with group property named 'demo', do something
 *      <@ /propExists @>
 *
 * <@ /efFilterGroup @>
 * 
 * </pre>
 * 
 */
public final class EntryFieldFilterGroup extends BooleanScopeTag
{


    public EntryFieldFilterGroup( final Configuration config )
    {
        super( config );
    }




    /**
     * Acts as a condition: the body runs only when an EntryField is in scope and it has a filter
     * group. Child property tags then read from that group.
     */
    public final boolean isTrue(Scope scope)
    {

        //get current entry field
        final EntryField entryField = scope.getCurrent(EntryField.class);

        if (entryField == null)
        {
            logMissingObjectWarning(scope, EntryField.class);
            return false;
        }

        //get filter group (as configuration to make it a get-property provider)
        final Configuration filterGroup = entryField.getFilterGroup();

        // A field without a filter group is not logged; it is treated as a plain false.
        if (filterGroup == null)
        {
            return false;
        }

        //set as current getProperty
        PropertyProvider.setCurrentGetProperty(scope, filterGroup);

        return true;
    }


}
