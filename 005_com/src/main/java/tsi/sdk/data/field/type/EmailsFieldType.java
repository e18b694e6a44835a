/*
 * Accepts every field of this type as added, registering no modifier and adding no companion
 * fields.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class EmailsFieldType extends FieldType {

    @Override
    public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
        return true;
    }

}
