package tsi.sdk.data.field.type;

/**
 * An entry class type backed reference select field using a personal label type backed by a
 * reference bucket.
 * 
 * @deprecated use the {@link ReferenceBucketSelectReferenceFieldType} instead
 */
@Deprecated
public final class EntryClassReferenceSelectFieldType
        extends ReferenceBucketSelectReferenceFieldType {
}
