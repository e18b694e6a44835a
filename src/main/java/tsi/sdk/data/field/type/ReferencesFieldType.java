package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;

// TODO: Should this differ from ReferenceBucketSelectReferenceFieldType at all? Probably, but not sure exactly what needs to change
public final class ReferencesFieldType extends ReferenceBucketSelectReferenceFieldType {
    
    /**
     * Behaves exactly like ReferenceBucketSelectReferenceFieldType; it only gives the type a
     * separate name.
     */
    public ReferencesFieldType(final Configuration config) {
        super(config);
    }
}
