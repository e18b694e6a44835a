/*
 * Resolves the label name bucket for fields whose bucket depends on an entry type. A bucket taken
 * from the field itself wins first. Failing that, a form with no expected entry class gets a
 * system-type bucket named after the field; otherwise the entry class's bucket of the configured
 * name is used.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;

import tsi.sdk.data.LabelNameBucket_;

public abstract class AbstractSystemTypeLabelNameBucketLabelFieldType extends AbstractLabelNameBucketLabelFieldType {
  
  /**
   * Field configuration key that is read both as the system type and as the bucket name.
   */
  public static final String FIELD_PROP_NAME_ENTRY_TYPE = "entrytype";
  
  @Override
  public final LabelNameBucket getLabelNameBucket(Context context, FormDefinition definition, Field field) {
    return getLabelNameBucket(context, field, definition.getExpectedEntryClass(context));
  }
  
  public final LabelNameBucket getLabelNameBucket(Context context, Field field, EntryClass entryClass) {
    LabelNameBucket fromEntryField = LabelNameBucketLabelSelectFieldType.getLabelNameBucketFromEntryField(field);
    if (fromEntryField != null) {
      return fromEntryField;
    } else if (entryClass == null) {
      return LabelNameBucket_.createSystemTypeInstance(field.getName(), field.getDisplayName(), getLabelNameBucketSystemType(field));
    } else {
      return entryClass.getLabelNameBucket(getLabelNameBucketName(field));
    }
  }
  
  /**
   * By default both this lookup and getLabelNameBucketName return the same "entrytype" value;
   * subclasses can override either one so they differ.
   */
  public String getLabelNameBucketSystemType(Field field) {
    return SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_ENTRY_TYPE);
  }

  public String getLabelNameBucketName(Field field) {
    return SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_ENTRY_TYPE);
  }
  
  protected final FieldType.DataProvider getDefaultDataProvider(Context context, FormDefinition definition, Field field) {
    return new EntryDetailsDataProvider(context, definition, field);
  }
  
}
