/*
 * Field type that gives every field added with it a new PublishOnSubmitDataProvider, bound to that
 * form context, definition and field, and always reports the field as added successfully.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class PublishOnSubmitFieldType extends FieldType {
    
    public PublishOnSubmitFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field) {
        definition.addDataProvider(field, new PublishOnSubmitDataProvider(context, definition, field));
        return true;
    }
}
