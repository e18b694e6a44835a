/*
 * Field type that always accepts a new field and attaches an attachments-list provider to it. No
 * configuration is consulted.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class AttachmentsFieldType extends FieldType {
  
  public AttachmentsFieldType(Configuration config) {
    super(config);
  }

  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    definition.addDataProvider(field, new AttachmentsListDataProvider(context, definition, field));
    return true;
  }

}
