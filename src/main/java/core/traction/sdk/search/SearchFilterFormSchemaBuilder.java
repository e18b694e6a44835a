/*
 * Builds the schema for a search filter form from a bootstrap list of entry field names. build
 * assembles an in-memory property map through getSchemaConfiguration and hands it to
 * SimpleConfiguredSchemaBuilder. Each named field gets its own "field" subspace. That subspace is
 * filled from the form factory's per-field configuration, then the entry field's search-filter
 * configuration or the default field properties, then the field's name, then bootstrap values
 * under the same namespace. The form factory's form settings and a schema section listing the
 * elements in bootstrap order complete the map.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.data.schema.SimpleConfiguredSchemaBuilder;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyNamespace;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.config.VirtualConfiguration;

public final class SearchFilterFormSchemaBuilder implements SchemaBuilder
{
	/**
	 * Key in the bootstrap properties whose list value names the entry fields, in display order.
	 */
	private static final String BOOTSTRAP_FORM_PROPERTIES_PROP_NAME_ENTRY_FIELDS = "fields";
   
    private final Context context;
    private final FormFactory formFactory;
    private final GetProperty bootstrapFormProps;
    
    
    public SearchFilterFormSchemaBuilder( final Context context, 
										  final FormFactory formFactory,
                                          final GetProperty bootstrapFormProps )
    {
        this.context = context;
        this.formFactory = formFactory;
        this.bootstrapFormProps = bootstrapFormProps;
    }
    
    
    
    @Override
    public final Schema build() throws ConfigurationException 
    {
    	return SimpleConfiguredSchemaBuilder.createInstance( getSchemaConfiguration() ).build();
    }

    
    
    @Override
    public final boolean hasChangedSince( final Date date ) {
        // Returns false for every date, whatever changes in the bootstrap or factory properties.
        return false;
    }


    
    private final Configuration getSchemaConfiguration() throws ConfigurationException
    {
        final List<String> entryFieldNames = SimpleProperties.loadList( this.bootstrapFormProps, 
        																SearchFilterFormSchemaBuilder.BOOTSTRAP_FORM_PROPERTIES_PROP_NAME_ENTRY_FIELDS );


        // An empty list would yield a schema with no elements, so it is rejected up front.
        if( entryFieldNames.isEmpty() ) {
        	throw new ConfigurationException( "No entry field names." );
        }
        
        
        final Map<String, String> configProps = new HashMap<>();
        final MapPropertyStore configPropsAsStore = new MapPropertyStore( "schema/form properties", configProps );
        final List<String> schemaElementNames = new ArrayList<>();
        
        boolean isFirst = true;
        
        
        for( final String entryFieldName : entryFieldNames )
        {
        	final Configuration fieldConfig;
            final EntryField entryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField( entryFieldName );

            // A name without a registered entry field falls back to the data factory's default
            // field properties instead of failing.
            if( entryField == null )
            {
            	fieldConfig = ServerConfiguration.getInstance().getDataFactory().getDefaultFieldProperties( entryFieldName );
            }
            else
            {
            	fieldConfig = entryField.getFilterSearchFormFieldConfiguration( this.context );
            	
            	// A registered entry field must supply search-form configuration, and a null here
            	// aborts the whole build.
            	if( fieldConfig == null ) {
                    throw new ConfigurationException( "The EntryField " + entryField + " did not supply Configuration for a search filter form Field." );
            	}
            }
            
           
            schemaElementNames.add( entryFieldName );

            // Each field's settings live under its own "field" namespace within the shared map,
            // keyed by the entry field name.
            final PutProperty localFieldConfig = configPropsAsStore.getSubSpace( PropNamespace.ns( "field", entryFieldName ) );
            SimpleProperties.copyProps( localFieldConfig, this.formFactory.getConfiguration().getSubSpaceConfiguration( PropNamespace.ns( "field", entryFieldName ), entryFieldName ) );
            SimpleProperties.copyProps( localFieldConfig, fieldConfig );
            
            SimpleProperties.saveString( localFieldConfig, "entry_field", entryFieldName );
            // Bootstrap properties under the same field namespace are copied last, after the
            // factory, field and entry_field values.
            SimpleProperties.copyProps( localFieldConfig, new GetPropertyNamespace( PropNamespace.ns( "field", entryFieldName ), this.bootstrapFormProps ));
             
            // Only the first field in the list gets focus: with fields "name" then "status", only
            // "name" is focused.
            if( isFirst ) {
                SimpleProperties.saveBoolean(localFieldConfig, "focus", true );
                isFirst = false;
            }
        }
        
        
        SimpleProperties.copyProps( configPropsAsStore.getSubSpace( "form" ),   this.formFactory.getConfiguration().getSubSpaceConfiguration( "form", "" ) );
        
        final PutProperty schemaProps = configPropsAsStore.getSubSpace( "schema" );
        // Element order follows the bootstrap list, so the fields appear in their configured
        // order.
        SimpleProperties.saveList( schemaProps, "elements", schemaElementNames, 1 );
        SimpleProperties.saveBoolean( schemaProps, "cacheable", false );
        
       
        // The identifier and the path embed the field list's string form, so different field lists
        // give distinct configuration names.
        return new VirtualConfiguration( "search_filter:" + entryFieldNames, "config/data/forms/search_filter:"+ entryFieldNames, configProps, null );
    }
}
