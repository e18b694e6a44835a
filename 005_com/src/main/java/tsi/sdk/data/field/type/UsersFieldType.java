/*
 * Registers a new UserDataProvider for each added users field, so the client receives the users
 * behind the stored ids, and always reports success.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class UsersFieldType extends FieldType {

    @Override
    public final boolean onFieldAdded( final Context context, final FormDefinition formDefinition, final Field field ) {
        formDefinition.addDataProvider( field, new UserDataProvider( context, formDefinition, field ) );
        return true;
    }

}
