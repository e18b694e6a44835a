package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/*
 * Used to denote a Sections widget. At runtime the server side does nothing when such a field is added.
 */

public final class SectionsFieldType extends FieldType {

	/**
	 * Returning true keeps a Sections widget from failing the form definition.
	 */
	@Override
	public final boolean onFieldAdded( Context context, FormDefinition formDefinition,
									   Field field ) {
		return true;
	}
}
