/*
 * A field type whose onFieldAdded accepts every field without binding a data provider or doing
 * other setup.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class EmailsFieldType extends FieldType {

    public EmailsFieldType(Configuration config) {
        super(config);
    }

    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field){
        return true;
    }
}
