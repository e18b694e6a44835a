package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * A convenient default base for building entry-like references.  Derivatives just
 * need to implement their own {@link DataProvider}.
 */
public class EntryFieldType extends FieldType {

    public EntryFieldType(Configuration config) {
        super(config);
    }


    /**
     * Binds this field's {@link DataProvider}, if any, to the form definition.
     */
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field){

        // A null provider means the field has no data provider, but adding the field still
        // succeeds.
        final DataProvider provider = this.getDataProvider(context, definition, field);

        if (provider != null){
            definition.addDataProvider(field, provider);
        }

        return true;
    }


    /**
     * Derivatives can override this to supply a more customized provider!
     */
    protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {
        return new EntryDetailsDataProvider(context, definition, field);
    }
}
