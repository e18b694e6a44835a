/*
 * Registers an attachments list provider for every field of this type and always reports the field
 * as added.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class AttachmentsFieldType extends FieldType {

  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    definition.addDataProvider(field, new AttachmentsListDataProvider(context, definition, field));
    return true;
  }

}
