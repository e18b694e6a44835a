/*
 * Resolves which ReferenceBucket backs a reference field by trying sources in order. First comes a
 * bucket named by the reference_bucket property of the field's entry field. Next comes a bucket
 * named by the same property in the field's own configuration or, failing that, a bucket created
 * on the fly from the field configuration. Last comes the getDefaultReferenceBucket hook. The
 * form-facing override logs a warning and returns null when every source comes back empty. The
 * static helpers keep no state, so they can be called on their own for any Field.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceBucketSelectReferenceFieldType extends AbstractReferenceBucketReferenceFieldType {
    
    public static final String FIELD_PROP_NAME_BUCKET_NAME = "reference_bucket";
    public static final String FIELD_PROP_NAME_VERB = "verb";
    
    public static final String FIELD_CHILD_NAME_OPTION = "option";
    public static final String FIELD_CHILD_OPTION_PROP_NAME_VALUE = "value";
    
    /**
     * Copies verb, entrytype and the option children's value properties from the field
     * configuration into a fresh property map and wraps it as a Configuration named after the
     * field; keys that are absent are left out of the map.
     */
    public static final Configuration getReferenceBucketConfiguration( final Field field ){
        
        final Map< String, String > propertyMap = new HashMap<>();
        
        final GetPutProperty props = SimpleProperties.asGetPutProperty( propertyMap );
        
        final String verb = SimpleProperties.loadString( field.getConfiguration(), FIELD_PROP_NAME_VERB, null );
        if( verb != null ){
            SimpleProperties.saveString( props, "verb", verb );
        }
        
        final String entryType =  SimpleProperties.loadString( field.getConfiguration(), "entrytype" );
        if( entryType != null ){
            SimpleProperties.saveString( props, "entrytype", entryType );
        }
        
        {
            // A LinkedHashSet keeps the options in child order and drops repeats, so values a, b,
            // a plus a child without a value give the list a, b.
            final Set< String > options = new LinkedHashSet<>();
            for( final GetProperty option : field.getChildren( FIELD_CHILD_NAME_OPTION ) ){
                CollectionsUtil.addIfNotNull( option.getProperty( FIELD_CHILD_OPTION_PROP_NAME_VALUE ), options );
            }
            // The options key is written only when at least one value was found.
            if( !options.isEmpty() ){
                SimpleProperties.saveList( props, "options", options, 1 );
            }
        }
        
        return ServerConfiguration.getInstance().createConfiguration( field.getName(), propertyMap );
    }
    
    public static final ReferenceBucket getReferenceBucketFromEntryField( final Field field ){
        
        final EntryField entryField =   field.getEntryField();
        
        // A field without an entry field passes a null bucket name to the data factory lookup.
        final String bucketName; if( entryField != null ){
            bucketName = SimpleProperties.loadString( entryField.getConfiguration(), FIELD_PROP_NAME_BUCKET_NAME, null );
        }else{
            bucketName = null;
        }
        
        return dataFactory().getReferenceBucket( bucketName );
    }
    
    public static final ReferenceBucket getReferenceBucketFromFieldConfiguration( final Field field ){
        final ReferenceBucket fromNamedBucket = dataFactory().getReferenceBucket( SimpleProperties.loadString( field.getConfiguration(), FIELD_PROP_NAME_BUCKET_NAME, null ) );
        if( fromNamedBucket != null ){
            return fromNamedBucket;
        }else{
            // When no bucket of that name is found, a bucket is built from the field's own verb,
            // entrytype and options through getReferenceBucketConfiguration.
            return dataFactory().createReferenceBucket( getReferenceBucketConfiguration( field ), Debug.forms );
        }
    }
    
    
    @Override
    protected final ReferenceBucket getReferenceBucket( final Context context, final Field field, final FormDefinition fd ){
        final ReferenceBucket referenceBucket =   getReferenceBucket( field );
        if( referenceBucket != null ){
            return referenceBucket;
        }else{
            logWarning( fd, field, "Unable to determine what ReferenceBucket to use for this field." );
            return null;
        }
    }
    
    /**
     * Earlier sources win: an entry-field bucket hides the field configuration, and the default
     * hook is consulted only when both earlier lookups return null.
     */
    protected final ReferenceBucket getReferenceBucket( final Field field ) {

        final ReferenceBucket bucketFromEntryField = getReferenceBucketFromEntryField( field );
        if( bucketFromEntryField != null ){
            return bucketFromEntryField;
        }
        
        final ReferenceBucket bucketFromFieldConfiguration = getReferenceBucketFromFieldConfiguration( field );
        if( bucketFromFieldConfiguration != null ){
            return bucketFromFieldConfiguration;
        }
        
        final ReferenceBucket bucketFromDefault = getDefaultReferenceBucket( field );
        if( bucketFromDefault != null ){
            return bucketFromDefault;
        }
        
        return null;
    }
    
    /*
     * A subclass can override this hook method to supply a default ReferenceBucket.
     * The value returned by this method is used only if nothing is returned by getReferenceBucketFromEntryField( final Field field )
     * and getReferenceBucketFromFieldConfiguration( final Field field ) 
     */
    protected ReferenceBucket getDefaultReferenceBucket( final Field field ){
        return null;
    }

}
