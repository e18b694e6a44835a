/*
 * Registers a new PublishOnSubmitDataProvider for the field in the form definition each time such
 * a field is added, and always reports success.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

public final class PublishOnSubmitFieldType extends FieldType {

	@Override
	public final boolean onFieldAdded( Context context, FormDefinition formDefinition, 
			Field field ) {
		formDefinition.addDataProvider( field, new PublishOnSubmitDataProvider( context, formDefinition, field ) );
		return true;
	}
}
