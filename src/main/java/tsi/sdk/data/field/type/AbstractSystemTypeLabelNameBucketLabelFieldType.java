/*
 * Finds the LabelNameBucket for fields whose options depend on an entry type. A bucket named by
 * the field's own entry-field configuration comes first. Without one, the form definition's
 * expected entry class supplies a bucket named by the field's "entrytype" setting. With no entry
 * class at all, a system-type bucket is built from the field's name, display name and that same
 * setting.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;

import tsi.sdk.data.LabelNameBucket_;

public abstract class AbstractSystemTypeLabelNameBucketLabelFieldType extends AbstractLabelNameBucketLabelFieldType {
  
  public final static String FIELD_PROP_NAME_ENTRY_TYPE = "entrytype";

  public AbstractSystemTypeLabelNameBucketLabelFieldType(Configuration config) {
    super(config);
  }
  
  @Override
  public final LabelNameBucket getLabelNameBucket(Context context, FormDefinition definition, Field field) {
    return getLabelNameBucket(context, field, definition.getExpectedEntryClass(context));
  }
  
  public final LabelNameBucket getLabelNameBucket(Context context, Field field, EntryClass entryClass) {
    // a bucket taken from the entry field takes precedence
    LabelNameBucket bucket = LabelNameBucketLabelSelectFieldType.getLabelNameBucketFromEntryField(field);
    if (bucket != null) {
      return bucket;
    }
    // no entry class: fall back to a system-type bucket
    if (entryClass == null) {
      // The system type comes from getLabelNameBucketSystemType, so an override of it changes only
      // this fallback case.
      return LabelNameBucket_.createSystemTypeInstance(field.getName(), field.getDisplayName(), this.getLabelNameBucketSystemType(field));
    }
    // The result can be null when the entry class has no bucket by that name, which makes
    // onFieldAdded reject the field.
    return entryClass.getLabelNameBucket(getLabelNameBucketName(field));
  }


  public String getLabelNameBucketSystemType(Field field) {
    return SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_ENTRY_TYPE);
  }

  /**
   * Reads the same "entrytype" setting as getLabelNameBucketSystemType by default. The two are
   * separate methods, so each can be overridden on its own.
   */
  public String getLabelNameBucketName(Field field) {
    return SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_ENTRY_TYPE);
  }


  protected final FieldType.DataProvider getDefaultDataProvider(Context context, FormDefinition definition, Field field) {
    return new EntryDetailsDataProvider(context, definition, field);
  }


}
