/*
 * Accepts a plain text field as it is: no data provider is registered, and adding the field always
 * reports success.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class TextFieldType extends FieldType {
    @Override
    public final boolean onFieldAdded( Context context, FormDefinition formDefinition,
                                       Field field ) {

        return true;
    }
}
