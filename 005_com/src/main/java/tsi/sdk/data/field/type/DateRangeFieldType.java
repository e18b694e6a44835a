/*
 * Field type for date ranges that accepts any field on add and reports success without changing
 * the form.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
* Field type daterange.
*
*/
public final class DateRangeFieldType extends FieldType
  {
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition form, Field field)
    {
    return true;
    }
  }
