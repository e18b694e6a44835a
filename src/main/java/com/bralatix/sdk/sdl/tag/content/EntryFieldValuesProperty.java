package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

/**
 * Description:
 * <pre>
 * Returns a type of property value from a {@link EntryField.ValueSet} instance
 * held in the current SDL scope (requires an enclosing tag which provides said
 * scope instance).
 * 
 * NOTE:  The availability of url- and filter-related values is dependent
 * on the current rendering scenario, and may return null in cases where
 * a schema supports filtering, but actual page content does not.  This
 * behavior may be different for HTML vs. Flash
 * 
 * 
 * Parent Tags:
 * 	
 * 	EntryFields - optional, if not used, name= attribute is required
 * 
 * Child Tags:
 * 	
 * 	none
 * 
 * 
 *  Attributes:
 * 		type		(required, string) one of:  displayValue, rawValue, filter, url, filterUrl or normalUrl (case-insensitive)
 * 		name		(optional, string) name of EntryField or handle, e.g. 'someFieldHandle'  NOTE: optional because there may be an active EntryField
 *   				having just come from an EntryFields tag which is providing the EntryField in an active parent tag context
 *      format			(optional boolean) whether or not to use the formatted or raw display value for the value.  Option ignored for non
 *      				display value property types.
 *      booleanFormat	(optional string) format used for boolean values.  If not specified,
 *                      the default rendering of 'true' or 'false' is used
 * 		encode			(optional boolean) whether to URL-encode the value.
 *
 * Example(s):
 *        </br>
 * 	<@ efValuesDisplayValueProp name="startDate"/@>
 * 	
 * <br /><br />
 * 	<@ efValuesDisplayValueProp name="startDate" format="false"/@>
 * 	<@ efValuesDisplayValueProp  type="rawValue" format="false"/@>
 * 	
 * <br /><br />
 * 	<@ efValuesDisplayValueProp  type="filter"/@>
 * 	<@ efValuesDisplayValueProp 	type="filterUrl"/@> - because both tags defined below, do not really need name= field, as handle in scope
 * 	<@ efValuesDisplayValueProp 	type="filterUrl"/@>
 * 
 * <br /><br />
 * 	<@ efValuesDisplayValueProp name="startDate" booleanFormat="666" /@>
 * 	<@ efValuesDisplayValueProp name="startDate" booleanFormat="666" format="false" /@>
 * 
 * 
 * Notes:
 * Various types of EntryFieldValues is due to different raw/display
 * values being available depending on the field type.  This becomes
 * more complicated depending on the presence or absence of one or
 * more filters.
 * 
 * Currently, only display value, raw value, filter, filter url, and
 * normal url are supported.
 * 
 * </pre>
 * 
 */
public final class EntryFieldValuesProperty
                extends AbstractEntryFieldValueProperty<EntryField.ValueSet<?>>

{

	
	
	
	
	
	public EntryFieldValuesProperty( final Configuration config )
	{
		super(config);
	}
	
	
    
    
    
    
    /**
     * Needs an enclosing tag, such as efValues, that put the ValueSet in scope; it returns null
     * with a warning otherwise.
     */
    protected final EntryField.ValueSet<?> getCurrentValue( final Scope scope )
    {
        final EntryField.ValueSet<?> result = scope.getCurrent( EntryField.ValueSet.class );
        
        if (result == null)
        {
            this.logMissingObjectWarning(scope, EntryField.ValueSet.class);
            return null;
        }
        
        return result;
    }
    
    
    
    
    
    
    /**
     * Same mapping as the single-value property but on the whole set; display and raw values are
     * the "full" joined forms.
     */
    protected final String getResult(final Scope scope, final EntryField.ValueSet<?> value, final PropertyType propType)
    {
    	String result;
    	
    	switch( propType )
    	{
            case DISPLAY_VALUE:
            {
            	result = value.getFullDisplayValue( scope.getContext(), this.getAttributesAsGetProperty(scope) );
            	break;
            }

            case RAW_VALUE:
            {
            	result = value.getFullRawValue();
            	break;
            }

            case FILTER:
            {
            	result = value.getFilter();
            	break;
            }

            // The choice between filter and normal URL is made by shouldUseFilterUrl from the base
            // class.
            case URL:
            {
            	result = this.getUrl( scope, value );
            	break;
            }
            
            case FILTER_URL:
            {
            	result = value.getFilterUrl(this.getUrlGenerator( scope ));
            	break;
            }

            case NORMAL_URL:
            {
            	result = value.getNormalUrl(this.getUrlGenerator( scope ));
            	break;
            }

            // Any type not listed gives empty text with a warning rather than throwing.
            default:
            {
            	this.logWarning(scope, new IllegalArgumentException(), "No type set for this EntryFieldValuesProperty tag?");
            	result = "";
            	break;
            }

    	}

    	return result;

    }



    private final String getUrl( final Scope scope, final EntryField.ValueSet<?> value )
    {
    	return value.getUrl(this.getUrlGenerator(scope), this.shouldUseFilterUrl( scope ));
    }



}
