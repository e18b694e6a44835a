/*
 * Field type that attaches a new UserDataProvider to every field added with it, so the field's
 * user ids are resolved into user view data.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class UsersFieldType extends FieldType {
    
    public UsersFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field) {
        definition.addDataProvider(field, new UserDataProvider(context, definition, field));
        // Always reports the field as added.
        return true;
    }
}
