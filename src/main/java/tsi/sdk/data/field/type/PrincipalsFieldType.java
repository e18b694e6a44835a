/*
 * Gives every field of this type a PrincipalDataProvider when it is added to a form, and accepts
 * the field without checking its configuration.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * A field type whose data is supplied by a PrincipalDataProvider.
 */
public class PrincipalsFieldType extends FieldType {

    public PrincipalsFieldType(final Configuration config) {
        super(config);
    }

    @Override
    public boolean onFieldAdded(final Context context,
                                final FormDefinition form,
                                final Field field) {
        // A new provider is built for each added field from that field's own context, form and
        // field, so fields never share a provider.
        form.addDataProvider(field,
                             new PrincipalDataProvider(context, form, field));
        return true;
    }
}
