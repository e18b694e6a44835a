/*
 * Renders one entry field value as text. A single EntryField.Value in scope is used directly.
 * Otherwise the field comes from the EntryField in scope, then from the name= attribute through
 * the entry field factory, then from the EntryFieldRenderer in scope, and is read from the current
 * entry's value set. The use_display_value configuration property picks display or raw text. A
 * null result, or a blank one when defaultOnBlank is true, is replaced by the default attribute; a
 * missing field or entry logs a warning and prints an empty string.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:
 * <pre>
 * Displays a single entry field value.
 * 
 * Parent Tags:
 * 	
 * 	none
 * 
 * Child Tags:
 * 	
 * 	none
 * 
 * 
 * Example(s):
 * 	
 *  <@ efValue name="endDate" default="wot" @>
 *
 * </pre>
 * 
 */
public final class EntryFieldValue extends Tag
{
	
	public static final String ATTR_DEFAULT = "default";
	public static final String ATTR_DEFAULT_ON_BLANK = "defaultOnBlank";
	
	
	/**
	 * Read from the tag configuration, not from attributes, so every evaluation of one tag
	 * instance makes the same display-or-raw choice.
	 */
	private static final String PROP_NAME_USE_DISPLAY_VALUE = "use_display_value";
	
    
	public EntryFieldValue( final Configuration config )
    {
        super( config );
    }
    
    
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
    	out.print( this.getValue(scope) );
    }
    
    /**
     * Order of lookup: a single EntryField.Value in scope wins. Next comes the EntryField in
     * scope, then the name= attribute, then the field of the EntryFieldRenderer in scope; the last
     * three read the full value set of the current entry.
     */
    private final String getValue( final Scope scope )
    {
    	// EntryFieldValues sets this value for each pass of its loop, so inside such a loop the
    	// tag prints that one value, not the whole set.
    	final EntryField.Value<?> value = scope.getCurrent( EntryField.Value.class );
    	
    	String valueStr;
    	
    	if (value != null)
    	{
    		if (this.useDisplayValue( scope ) )
    		{
    			valueStr = value.getDisplayValue( scope.getContext(), this.getAttributesAsGetProperty(scope) );
    		}
    		else
    		{
    			valueStr = value.getRawValue();
    		}
    		
    		// Null always counts as undefined; blank counts only with defaultOnBlank. Example: raw
    		// value "  " with default="wot" prints "wot" when defaultOnBlank="true", and "  "
    		// otherwise.
    		if (this.isUndefinedValue( scope, valueStr ))
    		{
    			return this.getDefaultValue(scope);
    		}

    		return valueStr;
    	}
    	else
    	{
	    	EntryField entryField = scope.getCurrent( EntryField.class );
	    	
	    	if ( entryField == null )
	    	{
	    		entryField = this.getEntryFieldFromAttributes(scope);
	    	}
	    	
	    	//if not from attributes, then from the renderer of an EntryFields loop
	    	final EntryFieldRenderer renderer = scope.getCurrent( EntryFieldRenderer.class );
	    	// The renderer is fetched unconditionally but used only when neither the scope nor the
	    	// name= attribute gave a field.
	    	if ( entryField == null && renderer != null )
	    	{
	    		entryField = renderer.getEntryField();
	    	}
	    	
	    	if ( entryField == null )
	    	{
	    		// The default attribute is not used here; a missing field always prints an empty
	    		// string.
	    		this.logMissingObjectWarning(scope, new MissingObjectException("No EntryField Value or EntryField in scope, and no field name (name=) attribute specified and no EntryFieldRenderer was in scope."));
	    		return "";
	    	}
    		
	    	final Entry entry = scope.getCurrentEntry();
	    	
	    	if ( entry == null )
	    	{
	    		this.logMissingObjectWarning(scope, new MissingObjectException("No EntryField.Value or Entry in scope."));
	    		return "";
	    	}
	    	
	    	// Reads the whole value set of the field for this entry, not a single value.
	    	final EntryField.ValueSet<?> valueSet = entry.getValues( entryField );
			if (this.useDisplayValue( scope ) )
			{
				valueStr = valueSet.getFullDisplayValue( scope.getContext(), this.getAttributesAsGetProperty(scope) );
			}
			else
			{
				valueStr = valueSet.getFullRawValue();
			}
			
    		if (this.isUndefinedValue( scope, valueStr ))
    		{
    			return this.getDefaultValue(scope);
    		}
			
			return valueStr;
    	}
    }



    
    private final EntryField getEntryFieldFromAttributes( final Scope scope )
    {
        final String efName = this.getAttributeValue( EntryFieldTag.ATTR_FIELD_NAME, scope );

        // A blank name returns null so the caller goes on to the renderer fallback.
        if ( StringUtils.isBlank(efName) )
        {
            return null;
        }

        // An unknown name yields null here, which also leads to the renderer fallback.
        final EntryField result = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(efName);

        return result;
    }
    
    
    private final boolean isUndefinedValue( final Scope scope, final String value )
    {
    	if (value == null)
    	{
    		return true;
    	}
    	else if ( StringUtils.isBlank(value) && this.useDefaultOnBlank(scope) )
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    private final String getDefaultValue( final Scope scope)
    {
    	// The third argument makes an absent default attribute print as an empty string.
    	return this.getAttributeValue( EntryFieldValue.ATTR_DEFAULT, scope, "" );
    }
    
    private final boolean useDefaultOnBlank( final Scope scope)
    {
    	// Falls back to false when the attribute is missing, so blank values are printed as they
    	// are by default.
    	return NativeTypeConversion.stringToBoolean( this.getAttributeValue( EntryFieldValue.ATTR_DEFAULT_ON_BLANK, scope), false );
    }

    private final boolean useDisplayValue( final Scope scope )
    {
    	return SimpleProperties.loadBoolean( this.getConfiguration(), EntryFieldValue.PROP_NAME_USE_DISPLAY_VALUE);
    }


}
