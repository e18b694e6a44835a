package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

/**
 * Description:
 * <pre>
 * Returns a type of property value from a {@link EntryField.Value} instance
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
 * 		type			(required, string) one of:  displayValue, rawValue, filter, url, filterUrl or normalUrl (case-insensitive)
 * 		name			(optional, string) name of EntryField or handle, e.g. 'someFieldHandle'  NOTE: optional because there may be an active EntryField
 *   					having just come from an EntryFields tag which is providing the EntryField in an active parent tag context
 * 		settings		(optional, string) a comma-delimited string of property=value pairs.  These will be used to form the property getting
 * 						logic for retrieving the value based on a similar name- and value-pair based query or set of values.  If not specified,
 * 						only the type of value will determine what ends up being gotten.
 *      format			(optional boolean) whether or not to use the formatted or raw display value for the value.  Option ignored for non
 *      				display value property types.
 *      booleanFormat	(optional string) format used for boolean values.  If not specified,
 *                      the default rendering of 'true' or 'false' is used
 * 		encode			(optional boolean) whether to URL-encode the value.
 *                      
 *
 * Example(s):
 *       </br>
 *  <@ efDisplayValueProp	name="startDate" 					/@>
 * 	<@ efDisplayValueProp	name="startDate" format	="false" 	/@>
 * 	<@ efDisplayValueProp	name="startDate" />
 * 	<@ efDisplayValueProp	name="startDate" settings="yearShort='2'" /@> 
 * 	<@ efDisplayValueProp 	name="endDate" type="rawValue" /@>
 * 	<@ efDisplayValueProp 	name="endDate" type="filterValue" /@>
 * 	<@ efDisplayValueProp 	type="filterUrl"/@> - because both tags defined below, do not really need name= field, as handle in scope
 * 	<@ efDisplayValueProp 	type="filterUrl"/@>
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
public final class EntryFieldValueProperty
                extends AbstractEntryFieldValueProperty<EntryField.Value<?>>

{

	
	
	
	
	
	public EntryFieldValueProperty( final Configuration config )
	{
		super(config);
	}
	
	
    
    
    
    
    /**
     * Needs an enclosing tag that put an EntryField.Value in scope; it returns null with a warning
     * otherwise.
     */
    protected final EntryField.Value<?> getCurrentValue( final Scope scope )
    {
        final EntryField.Value<?> result = scope.getCurrent( EntryField.Value.class );
        
        if (result == null)
        {
            this.logMissingObjectWarning(scope, EntryField.Value.class);
            return null;
        }
        
        return result;
    }
    
    
    
    
    
    
    /**
     * Maps the requested property type to the matching accessor on the single value. The value is
     * never null here only if the base class skips null values, which is not shown.
     */
    protected final String getResult(final Scope scope, final EntryField.Value<?> value, final PropertyType propType)
    {
    	String result;
    	
    	switch( propType )
    	{
            // Tag attributes are passed as properties, so formatting options such as format and
            // booleanFormat reach the display value.
            case DISPLAY_VALUE:
            {
            	result = value.getDisplayValue( scope.getContext(), this.getAttributesAsGetProperty(scope) );
            	break;
            }

            case RAW_VALUE:
            {
            	result = value.getRawValue();
            	break;
            }

            case FILTER:
            {
            	result = value.getFilter();
            	break;
            }

            // Whether this is the filter or normal URL depends on shouldUseFilterUrl, unlike the
            // explicit FILTER_URL and NORMAL_URL cases.
            case URL:
            {
            	result = this.getUrl( scope, value );
            	break;
            }
            
            // Filter and URL results may be null when the page has no filtering, even if the
            // schema supports it.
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
            	this.logWarning(scope, new IllegalArgumentException(), "No type set for this EntryFieldValueProperty tag?");
            	result = "";
            	break;
            }

    	}

    	return result;

    }



    private final String getUrl( final Scope scope, final EntryField.Value<?> value )
    {
    	return value.getUrl(this.getUrlGenerator(scope), this.shouldUseFilterUrl( scope ));
    }

}
