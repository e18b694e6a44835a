/*
 * Registers a new NamesDataProvider for each field of this type as the field is added to a form
 * definition, and always accepts the field by returning true.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * Field type that attaches a {@link NamesDataProvider} to its field.
 */
public final class NamesFieldType extends FieldType
    {

    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field)
        {
        definition.addDataProvider(field, new NamesDataProvider(context, definition, field));
        return true;
        }
    }
