/*
 * Accepts a daterange field when it is added to a form, doing no setup, registering no modifier
 * and always returning true.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * Implements a 'daterange' field
 */
public final class DateRangeFieldType extends FieldType
{


    public DateRangeFieldType(Configuration config) {
        super(config);
    }

	@Override
    public final boolean onFieldAdded(Context context, FormDefinition parent, Field field) {
		return true;
    }

}
