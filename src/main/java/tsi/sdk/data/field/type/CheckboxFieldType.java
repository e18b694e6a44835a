/*
 * Field type that accepts every new field without registering a data provider or a bucket, so the
 * form gets no option data for it.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public class CheckboxFieldType extends FieldType {
  
  public CheckboxFieldType(Configuration config) {
    super(config);
  }

  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    return true;
  }
  
}
