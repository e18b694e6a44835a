package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

public final class SearchFilterBuilderSource extends AbstractDataSource
{
	private static final String SEARCH_FILTER_MODE = "search_filter_mode";

	
	protected SearchFilterBuilderSource( final Context context, 
										 final Configuration sourceFactoryConfig, 
										 final FormDefinition definition ) 
	{
		super( context, sourceFactoryConfig, definition );
	}
	
	
	@Override
	public final void getValues( final Map<String,String> defaultValues, final PropStore2 store ) 
	{
		// No-op.
	}
	
	
	@Override
	public final void setValues( final GetProperty2 values, final PutProperty errors )
	{
		// The result is written back into the form properties as new_url, not returned.
		final PropStore properties = this.definition.getFormProperties();
		
		final String urlSpec = properties.getProperty( "url" );
		
		if( StringUtils.isBlank( urlSpec ) ) {
			errors.putProperty( "_search", "No URL supplied." );
			return;
		}
		
		final TractionUrl tractionUrl = this.context.getSdkFactory().parseUrl( urlSpec, this.context );
		
		final ArrayList<String> filters = new ArrayList<>();
		
		// In none mode every value becomes its own excluded term, for example "-status:open
		// -status:closed".
		boolean isNoneFilter = "none".equals( values.getProperty( SearchFilterBuilderSource.SEARCH_FILTER_MODE ) );
		
		for( final String name : values.getPropertyNames() )
		{
			// The mode field is a control value, not a filter field, so it never becomes a term.
			if( SearchFilterBuilderSource.SEARCH_FILTER_MODE.equals( name ) ) continue;
			
	    	boolean isMultiple = true;
	    	String value = values.getProperty( name );
	    	
	    	final EntryField entryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField( name );
	    	
	    	// Unknown fields still produce a filter, using the raw value and treating it as
	    	// multi-valued.
	    	if( entryField == null ) {
	    		Debug.logWarning("No EntryField '"+ name + "' for this filter.");
	    	}
	    	else 
	    	{
	        	value = entryField.getFilterSearchTermValueFromFormFieldValue( this.context, value );
	    		
	    		isMultiple = entryField.isFilterSearchMultiple();
	    	}
	    	
	    	
	    	if( StringUtils.isBlank( value ) )
	    	{
	    		// A blank value yields an empty term such as "status:".
	    		final String f = createFilter( name, "" );
	    		filters.add( f );
	    	}
	    	else 
	    	{
	    		final ArrayList<String> valueList = new ArrayList<>();
	    		
	    		if( isMultiple ) {
	    			FormUtil.parseCommaSpaceSemicolonSeperatedList( value, valueList, true );
	    		}
	    		else {
	    			valueList.add( value );
	    		}
	    		
	    		if( isNoneFilter ) 
	    		{
	    			for( String singleValue : valueList ) 
	    			{
	    				final String f = createFilter( name, singleValue );
	    				
	    				filters.add( "-"+f );
	    			}
	    		}
	    		else if( valueList.size() > 1 )
	    		{
	    			final ArrayList<String> any = new ArrayList<>();
	    			
	    			for( final String singleValue : valueList ) 
	    			{
	    				final String f = createFilter( name, singleValue );
	    				
	    				any.add( f );
	    			}

	    			// Several values are grouped as one required alternative, for example "+(tag:a
	    			// tag:b)".
	    			filters.add(  "+(" + String.join( " ", any ) + ")" );
	    		}
	        	else if( valueList.size() == 1 )
	        	{
	        		final String f = createFilter( name, valueList.get( 0 ) );
	        		filters.add( f );
	        	}
	        	else
	        	{
	        		final String f = createFilter( name, "" );
		    		filters.add( f );
	        	}
	    	}
		}
		
		String filter = String.join( " ", filters );
		
		String newurl = tractionUrl.getUrlGenerator().addFilter( filter );
				
		properties.putProperty( "new_url", newurl );
	}

	private final String createFilter(final String name, final String value) 
	{
		final StringBuilder filters = new StringBuilder();
		
		
		// The content field is written without a name prefix, so it matches free text.
		if( !"content".equals( name ) ) 
		{
			filters.append( name );
			filters.append( ':' );
		}
	
		// Values containing whitespace are quoted so they stay one term when the filter string is
		// split on spaces.
		if( StringUtils.containsWhitespace( value ) )
		{
			filters.append( '"' );
			filters.append( value );
			filters.append( '"' );
		}
		else {
			filters.append( value );
		}
		
		return filters.toString();
	}


	@Override
	public final String getDraftDisplayTitle(final GetProperty values) {
		return null;
	}

	@Override
	public final PersonalDraftType getDraftType(final GetProperty values) {
		return null;
	}
	
	
	
    @Override
    public final Map<String, String> getUpdatedDependentValues(final GetProperty2 currentValues, final String modifiedKey) {
        return null;
    }
}
