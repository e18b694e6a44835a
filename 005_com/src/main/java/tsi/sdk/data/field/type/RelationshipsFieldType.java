package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/*
 * At runtime this FieldType does nothing when its field is added.
 */
public final class RelationshipsFieldType extends FieldType {

	
	/**
	 * Always reports success, so such a field never blocks form definition setup.
	 */
	@Override
	public final boolean onFieldAdded( Context context, FormDefinition formDefinition, Field field) {
		return true;
	}
}
