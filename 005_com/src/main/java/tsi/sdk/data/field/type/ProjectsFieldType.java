/*
 * Registers a ProjectsDataProvider for each added field. The method is final, so subclasses keep
 * this registration and its return of true.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public class ProjectsFieldType extends FieldType
    {
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field)
        {
        definition.addDataProvider(field, new ProjectsDataProvider(context, definition, field));
        return true;
        }
    }
