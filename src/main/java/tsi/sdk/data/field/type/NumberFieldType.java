package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * A number field does not require anything specific when it is added to a form.
 */
public final class NumberFieldType extends FieldType {
    public NumberFieldType(final Configuration config) {
        super(config);
    }

    /**
     * Always returns true and registers no data provider, whatever the field's configuration.
     */
    @Override
    public final boolean onFieldAdded(@SuppressWarnings("unused") final Context context,
                                      @SuppressWarnings("unused") final FormDefinition form,
                                      @SuppressWarnings("unused") final Field field) {
        // Nothing we need to do.
        return true;
    }
}
