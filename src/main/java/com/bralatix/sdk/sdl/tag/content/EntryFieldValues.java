package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:
 * <pre>
 * Iterates over the {@link EntryField.Value} instances for the specified {@link com.bralatix.sdk.token.EntryField}
 * instance within an {@link Entry}.
 * 
 * Parent Tags:
 * 	
 * 	EntryFields - optional, if not used, name= attribute is required
 * 
 * Child Tags:
 * 	
 * 	none
 * 
 * ###################################
 * Attributes:
 * ###################################
 * 
 * 
 * name		
 *          (string) name of EntryField or handle, e.g. 'someFieldHandle'
 *          NOTE: optional because there may be an active EntryField
 *          having just come from an EntryFields tag which is providing the EntryField
 *          in an active parent tag context
 *
 *
 * ###################################    
 * Example(s):
 * ###################################
 * 
 *  <@ efValues name="someEntryFieldHandle" @>
 *        <@ efLabel  @>
 *        <@ efDisplayValue @>
 *  <@ /efValues @>
 *
 * </pre>
 * 
 */
public class EntryFieldValues extends IteratorLoopTag<EntryField.Value<?>,EntryFieldValues.EntryFieldValuesIteratorProvider>
{
	
	

	
	public EntryFieldValues( final Configuration config )
	{
		super( config );
	}








    /**
     * Thin wrapper giving the wildcard value iterator the exact element type the loop tag expects;
     * remove is passed through unchanged.
     */
    public static final class EntryFieldValuesIterator
            implements Iterator<EntryField.Value<?>>
    {

        private final Iterator<? extends EntryField.Value<?>> iter;

        private EntryFieldValuesIterator( final Iterator<? extends EntryField.Value<?>> iter )
        {
            this.iter = iter;
        }


        public final boolean hasNext()
        {
            return this.iter.hasNext();
        }


        public final EntryField.Value<?> next()
        {
            return this.iter.next();
        }


        public final void remove()
        {
            this.iter.remove();
        }

    }
	
	
	
    /**
     * Keeps the ValueSet next to its iterable so onBeforeLoop can put the whole set into scope as
     * well as the single values.
     */
    public static final class EntryFieldValuesIteratorProvider
            implements Iterable<EntryField.Value<?>>
    {
    	
    	private final EntryField.ValueSet<?> values;
    	private final Iterable<? extends EntryField.Value<?>> iterable;
    	

        private EntryFieldValuesIteratorProvider( final EntryField.ValueSet<?> values )
        {
            this.values = values;
            // values.get() is read once at construction; later iterator() calls reuse that same
            // iterable.
            this.iterable = values.get();
        }


        @Override
        public final Iterator<EntryField.Value<?>> iterator()
        {
        	return new EntryFieldValuesIterator( this.iterable.iterator() );
        }
        
        public final EntryField.ValueSet<?> getValues()
        {
        	return this.values;
        }
    	
    	
    }
	


    /**
     * Returning null lets the loop tag skip the body when no entry or field can be resolved.
     */
    public final EntryFieldValuesIteratorProvider getValues(Scope scope, Scope bottom)
    {
        EntryField.ValueSet<?> values = this.getEntryFieldValues(scope);

        if (values == null)
        {
            return null;
        }

        EntryFieldValuesIteratorProvider provider = new EntryFieldValuesIteratorProvider(values);

        return provider;
    }

    

	
	
	/**
	 * Each value is set as the current EntryField.Value before it edits the scope, so nested value
	 * tags see the item being iterated.
	 */
	protected final void modifyScope(Scope scope, EntryFieldValuesIteratorProvider provider, EntryField.Value<?> value, int index)
    {
    	scope.setCurrent(EntryField.Value.class, value);

    	value.modifyScope(scope);
    }

    

    /**
     * The set goes into scope before any single value, so property tags of the set type work
     * inside the loop.
     */
    protected final void onBeforeLoop(Scope scope, EntryFieldValuesIteratorProvider provider)
    {
        final EntryField.ValueSet<?> values = provider.getValues();

        scope.setCurrent(EntryField.ValueSet.class, values);

        values.modifyScope(scope);
    }




    /**
     * A current entry is required. The field comes from the scope first, then from the name=
     * attribute, so a field in scope overrides name=.
     */
    private final EntryField.ValueSet<?> getEntryFieldValues(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        
        //get entry field from current scope
        EntryField entryField = scope.getCurrent(EntryField.class);



        //if not from current scope, then from attributes
        if ((entryField == null))
        {
            entryField = this.getEntryFieldFromAttributes(scope);
        }

        //if not from attributes, then from the renderer of an EntryFields loop
        final EntryFieldRenderer renderer = scope.getCurrent(EntryFieldRenderer.class);
        if ((entryField == null) && (renderer != null))
        {
            entryField = renderer.getEntryField();
        }



        //if all else fails, scope is missing entry field...
        if (entryField == null)
        {
            this.logMissingObjectWarning(scope, new NullPointerException("No EntryField ValueSet or EntryField in scope, and no field name (name=) attribute specified and no EntryFieldRenderer was in scope."));
            return null;
        }

      

        return this.getEntryFieldValues(scope, entry, entryField);
    }
    
    
    
    /**
     * Extension point: subclasses may supply values other than the entry's own values for the
     * field.
     */
    protected EntryField.ValueSet<?> getEntryFieldValues(Scope scope, Entry entry, EntryField entryField)
    {
        return entry.getValues(entryField);
    }
 
    
    
    private final EntryField getEntryFieldFromAttributes(Scope scope)
    {
        final String efName = this.getAttributeValue( EntryFieldTag.ATTR_FIELD_NAME, scope );

        if ( StringUtils.isBlank(efName) )
        {
            return null;
        }

        // May return null for an unknown name; the caller then logs and skips.
        final EntryField result = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(efName);

        return result;
    }

}
