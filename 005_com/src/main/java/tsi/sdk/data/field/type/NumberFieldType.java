package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * Field type for number fields; it adds no DataProvider.
 */
public final class NumberFieldType extends FieldType
    {
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field)
        {
        // Accepts the field with no provider; number values need no server-side data.
        return true;
        }
    }
