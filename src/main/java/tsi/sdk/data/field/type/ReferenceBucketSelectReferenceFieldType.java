/*
 * Resolves which ReferenceBucket backs a reference field by trying sources in turn. First it uses
 * the bucket named by reference_bucket on the field's EntryField. Next it uses the bucket named by
 * that same property on the field's own configuration. Failing that, it uses a bucket created on
 * the fly from the field's verb, entrytype and option values. getDefaultReferenceBucket is a final
 * hook for subclasses, reached only when both earlier lookups return null. The context-taking
 * override logs a warning when nothing resolves and passes the null on to its caller.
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
    
    public static final Configuration getReferenceBucketConfiguration(final Field field) {
        final Map<String, String> propertyMap = new HashMap<>();
        final GetPutProperty props = SimpleProperties.asGetPutProperty(propertyMap);
        
        // The verb is copied into the new configuration only when the field sets one.
        final String verb = SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_VERB, null);
        if (verb != null) {
            SimpleProperties.saveString(props, FIELD_PROP_NAME_VERB, verb);
        }
        
        // Unlike verb, entrytype is read with the two-argument loadString; it is still copied only
        // when non-null.
        final String entryType = SimpleProperties.loadString(field.getConfiguration(), "entrytype");
        if (entryType != null) {
            SimpleProperties.saveString(props, "entrytype", entryType);
        }
        
        // A LinkedHashSet keeps option values in child order and drops repeats; for example,
        // children with values a, b, a give [a, b], and children without a value are skipped by
        // addIfNotNull.
        final Set<String> options = new LinkedHashSet<>();
        for (final GetProperty option : field.getChildren(FIELD_CHILD_NAME_OPTION)) {
            CollectionsUtil.addIfNotNull(option.getProperty(FIELD_CHILD_OPTION_PROP_NAME_VALUE), options);
        }
        
        // The options property is written only when at least one value exists, so an empty list is
        // never stored.
        if (!options.isEmpty()) {
            SimpleProperties.saveList(props, "options", options, 1);
        }
        
        // The configuration is named after the field and holds only the properties copied above.
        return ServerConfiguration.getInstance().createConfiguration(field.getName(), propertyMap);
    }
    
    public static final ReferenceBucket getReferenceBucketFromEntryField(final Field field) {
        final EntryField entryField = field.getEntryField();
        // With no EntryField, bucketName stays null and the lookup is made with a null name.
        String bucketName = null;
        if (entryField != null) {
            bucketName = SimpleProperties.loadString(entryField.getConfiguration(), FIELD_PROP_NAME_BUCKET_NAME, null);
        }
        return dataFactory().getReferenceBucket(bucketName);
    }
    
    public static final ReferenceBucket getReferenceBucketFromFieldConfiguration(final Field field) {
        final ReferenceBucket fromNamedBucket = dataFactory().getReferenceBucket(SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_BUCKET_NAME, null));
        // A bucket is built from the field's own properties only when no named bucket is found, so
        // a configured reference_bucket takes precedence over verb, entrytype and options.
        return (fromNamedBucket != null) ? fromNamedBucket : dataFactory().createReferenceBucket(getReferenceBucketConfiguration(field), Debug.forms);
    }
    
    public ReferenceBucketSelectReferenceFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    protected final ReferenceBucket getReferenceBucket(final Context context, final Field field, final FormDefinition definition) {
        final ReferenceBucket bucket = getReferenceBucket(field);
        if (bucket == null) {
            // A null bucket is only logged here; the null is still returned to the caller.
            logWarning(definition, field, "Unable to determine what ReferenceBucket to use for this field.");
        }
        return bucket;
    }
    
    protected final ReferenceBucket getReferenceBucket(final Field field) {
        // The EntryField's bucket wins over anything configured on the field itself.
        final ReferenceBucket fromEntryField = getReferenceBucketFromEntryField(field);
        if (fromEntryField != null) {
            return fromEntryField;
        }
        
        final ReferenceBucket fromField = getReferenceBucketFromFieldConfiguration(field);
        if (fromField != null) {
            return fromField;
        }
        
        final ReferenceBucket defaultBucket = getDefaultReferenceBucket(field);
        if (defaultBucket != null) {
            return defaultBucket;
        }
        
        return null;
    }
    
    /**
     * Called by {@link #getReferenceBucket(Field)} when the ReferenceBucket cannot be
     *  resolved from an EntryField or the field itself.
     * <p>
     * The implementation in this class simply returns null.
     * <p>
     * The argument may be null.  If it is the only way this method will be invoked will
     *  be when this method was explicitly called on subclasses that do not override this
     *  method and actually require a non-null Field reference.
     * 
     * @param field a Field or null
     * @return a ReferenceBucket or null if none could be identified
     */
    protected ReferenceBucket getDefaultReferenceBucket(final Field field) {
        return null;
    }
}
