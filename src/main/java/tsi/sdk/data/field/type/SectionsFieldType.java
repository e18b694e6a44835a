/*
 * Accepts each section field without registering any data provider, so sections never add field
 * data to the form and the field is always reported as added.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class SectionsFieldType extends FieldType {

    public SectionsFieldType(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field) {
        return true; // IMPORTANT: Do not add a FieldDataProvider for sections
    }
}
