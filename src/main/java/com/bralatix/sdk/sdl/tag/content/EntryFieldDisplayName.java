package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:
 * <pre>
 * Fetches entry field display name.
 * 
 * 
 * Attributes:
 *  name= (optional) name of the entry field.  If omitted, the current EntryField
 *  		will be used if it is present in the scope.
 *
 * Configuration properties:
 *  short= (optional, boolean, default false) whether or not to use the short display name.
 *  		  
 *
 *
 * 
 * Parent Tags:
 * 	N/A
 * 
 * Child Tags:
 * 	N/A
 * 
 * Tag Classes:
 * 	Tag
 * 	
 * Used In:
 * 	TagContainer
 *
 * 
 * Example(s):
 * 	
 *  <@ efDisplayName name='productTypeEntryFieldHandle' /@>
 *  
 * <@ efDisplayName /@> - NOTE:  this tag is used most commonly like this:  IN AN EntryFields TAG
 *                                   with an IfEntryFieldNameIs child tag.  This will render the name of the given
 *                                   EntryField, using its configurd alternate display name (if defined).
 *
 *
 * </pre>
 * 
 */
public final class EntryFieldDisplayName extends Tag
{
	
	/**
	 * Configuration property key read once in the constructor; it selects the short display name
	 * over the default one.
	 */
	private static final String PROP_NAME_SHORT = "short";
	
    
    /**
     * Fixed at construction from the tag configuration, so every evaluation of this tag instance
     * uses the same choice.
     */
    private volatile boolean useShort = false;
    
    
    public EntryFieldDisplayName( final Configuration config )
    {
        super( config );
        this.useShort = config.getBooleanProperty(PROP_NAME_SHORT,false);
    }
    
    
    public final void eval(Scope scope, final PrintWriter out)
        throws IOException
    {
        // Nothing is printed when no entry field can be resolved; the tag renders as empty rather
        // than printing "null".
        final String displayName = getDisplayName(scope);

        
        if (displayName != null)
        {
            out.print(displayName);
        }
    }


    
    /**
     * Returns null only when no entry field is found; otherwise it returns whatever the field
     * gives for the chosen name variant.
     */
    private final String getDisplayName(final Scope scope)
    {
        final EntryField entryField = getEntryField(scope);

        if (entryField == null)
        {
            return null;
        }
        
        if (useShort)
        {
        	//get alternative display name
        	return entryField.getShortDisplayName();
        }
        else
        {
        	//get default display name
        	return entryField.getDisplayName();
        }
    }


    
    /**
     * A non-blank name= attribute takes precedence over the EntryField in scope. An unknown name
     * falls back to the scope rather than failing.
     */
    private final EntryField getEntryField( final Scope scope )
    {
    	//get entry field name handle via name attribute
        final String efName = getAttributeValue("name", scope );
        
        
        //if name not null, try to get entry field from factory
        if ( StringUtils.isNotBlank(efName ) )
        {
            final EntryField result = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(efName);

            if (result != null)
            {
                return result;
            }
        }

        //try to get entry field from scope
        final EntryField result = scope.getCurrent( EntryField.class );

        // The warning is logged only after both lookups fail, so an unresolvable name attribute
        // with a field in scope stays silent.
        if (result == null)
        {
            logMissingObjectWarning( scope, EntryField.class);
        }

        return result;
    }


}
