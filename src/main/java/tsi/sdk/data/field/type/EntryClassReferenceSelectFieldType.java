/*
 * A subclass that adds nothing to ReferenceBucketSelectReferenceFieldType; it passes its
 * configuration straight through.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;

/**
 * Obsolete in favor of {@link ReferenceBucketSelectReferenceFieldType}.
 */
@Deprecated
public final class EntryClassReferenceSelectFieldType extends ReferenceBucketSelectReferenceFieldType {


    public EntryClassReferenceSelectFieldType(Configuration config) {
        super(config);
    }
}
