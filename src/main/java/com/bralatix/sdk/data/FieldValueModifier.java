package com.bralatix.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Map;

/**
 * Per-field hook around reading and writing field values.
 */
public interface FieldValueModifier
{
    /**
     * Called after values are read, letting the modifier change them in place.
     */
    void onAfterGetValues(Context context, FormDefinition formDef, String fieldName, GetPutProperty fieldValues);

    /**
     * @param fieldValuesToModifyAndNewFieldValues has data to set -- you can remove those or add other ones
     */
    void onBeforeSetValues(Context context, FormDefinition formDef, String fieldName, Map<String, String> fieldValuesToModifyAndNewFieldValues);
}
