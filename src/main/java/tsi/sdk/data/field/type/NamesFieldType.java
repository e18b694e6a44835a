/*
 * Attaches a NamesDataProvider to every field of this type that is added to a form, so the field's
 * data comes from that provider's link-by-names values.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class NamesFieldType extends FieldType {
    public NamesFieldType(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean onFieldAdded(final Context context,
                                      final FormDefinition form,
                                      final Field field) {
        form.addDataProvider(field,
                             new NamesDataProvider(context, form, field));
        // No configuration is checked, so the field is accepted unconditionally.
        return true;
    }
}
