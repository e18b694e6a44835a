package core.traction.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchFilterTerm;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.FormUtil;

import java.util.Arrays;

import tsi.config.ConfigurationManager;

public class SearchFilter_ extends AbstractSearchFilter 
{
	private static final AbstractSearchFilterTerm.CanonicalSearchTermValueProvider getStandardCanonicalSearchTermValueProvider(final Context context) 
	{
		return new AbstractSearchFilterTerm.CanonicalSearchTermValueProvider() 
		{
			@Override
			public final String getCanonicalValue(final String name, final String value) {
				// Quotes are removed after canonicalising, so quoted and unquoted forms of a value
				// give the same canonical value.
				return FormUtil.removeQuotes( getRawCanonicalValue( name, value ), '"' );
			}

			private final String getRawCanonicalValue(final String name, final String value) 
			{
				// With no context the value is used as is, without field-specific
				// canonicalisation.
				if( context == null ) return value;
				
				final EntryField field = ConfigurationManager.getTokenFactory().getEntryField( name );
				
				if(field == null ) return value;
				
                return field.getCanonicalFilterSearchTermValue( context, value );
			}
		};
	}
	
	
	private static final class Term_ extends AbstractSearchFilterTerm 
	{
		public Term_( final String term, final AbstractSearchFilterTerm.CanonicalSearchTermValueProvider canonicalSearchTermValueProvider ) {
			super(term, canonicalSearchTermValueProvider);
		}

		@Override
		public String getFieldDisplayName() 
		{
			final EntryField field = getEntryField();
			
			// Unknown fields fall back to the raw field name for display.
			if( field != null ) return field.getDisplayName();
			
			return getFieldName();
		}

		@Override
		public String getFormattedValue(final Context context) 
		{
			final EntryField field = getEntryField();
			
			if( field != null ) return field.getFilterSearchTermDisplayValue( context, getValue() );
			
			return super.getFormattedValue( context );
		}
		
		private final EntryField getEntryField() {
			// The field is looked up on every call, not cached in the term.
			return ConfigurationManager.getTokenFactory().getEntryField(getName());
		}
	}
	

    public SearchFilter_(final String filter)
    {
        super(filter);
    }

    @Override
    public SearchFilterTerm[] getFilterTerms(final Context context)
    {
        // A new provider is created per term, each bound to the caller's context, which may be
        // null.
        return Arrays.stream( this.terms ).map(t -> new Term_( t, getStandardCanonicalSearchTermValueProvider( context )))
                                          .toArray(sz -> new SearchFilterTerm[sz]);
    }
}
