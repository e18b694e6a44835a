/*
 * Accepts every field of this type without registering any data provider or bucket on the form.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public class CheckboxFieldType extends FieldType {
  
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    return true;
  }
  
}
