/*
 * Attaches a new PrincipalDataProvider to each added field of this type. Unlike the final field
 * types beside it, its onFieldAdded can be overridden.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public class PrincipalsFieldType extends FieldType
    {
    @Override
    public boolean onFieldAdded(final Context context,
                                final FormDefinition definition,
                                final Field field)
        {
        definition.addDataProvider(field, new PrincipalDataProvider(context, definition, field));
        return true;
        }
    }
