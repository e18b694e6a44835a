package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;

/**
 * Basic SDK implementation of an entry field type.
 * 
 * @see EntryDetailsDataProvider
 */
public class EntryFieldType extends FieldType {

	@Override
	public final boolean onFieldAdded(Context context, FormDefinition form, Field field) {
		final DataProvider dataProvider = getDataProvider(context, form, field);
		if (dataProvider != null) {
			form.addDataProvider(field, dataProvider);
		}
		return true;
	}
	
	/**
	 * Retrieves some kind of suitable data provider instance, or <code>null</code> if sub-class
	 * doesn't want to provide any data for some reason.  By default this returns an
	 * {@link EntryDetailsDataProvider} instance.
	 * 
	 * @param context the context to use
	 * @param form the form for which the field data will be provided
	 * @param field the field for which the field data will be provided
	 * @return an instance to use as a {@link #onFieldAdded(Context, FormDefinition, Field) field added to a form} callback
	 */	
	protected DataProvider getDataProvider(final Context context, final FormDefinition form, final Field field) {
		return new EntryDetailsDataProvider(context, form, field);
	}

}
