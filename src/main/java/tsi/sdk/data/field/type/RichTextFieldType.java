/*
 * Field type that accepts every rich text field added with it and attaches no data provider, so
 * such fields contribute no field data.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class RichTextFieldType extends FieldType {
    
    public RichTextFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field) {
        return true;
    }
}
