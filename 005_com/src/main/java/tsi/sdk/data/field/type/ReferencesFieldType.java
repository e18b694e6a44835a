/*
 * Final subtype that reuses the inherited reference bucket lookup without changes.
 */
package tsi.sdk.data.field.type;

public final class ReferencesFieldType extends ReferenceBucketSelectReferenceFieldType {

 
}
