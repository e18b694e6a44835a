package com.bralatix.sdk.data;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * A field type shared by many Fields; per-field data is passed into its methods rather than stored
 * on the type.
 */
public abstract class FieldType extends ConfiguredElement {

	
	/**
	 * Reserved type name for plain text fields.
	 */
	public static final String STANDARD_FIELD_TYPE_NAME_TEXT = "text";
	
	/** Property naming the client side field type */
	public static final String PROP_NAME_CLIENT_FIELD_TYPE = "gwt_type";


	/**
	 * Prefixes the message with the type's class, the form factory name and the field name, e.g.
	 * "[X] myForm:title: bad value".
	 */
	public static final void logWarning(FormDefinition formDefinition, Field field, String errorText) {
		FieldType fld = field.getFieldType();
		String msg = "[" + fld.getClass().getName() + "] " + formDefinition.getFormFactory().getName() + ":" + field.getName() + ": " + errorText;
	
		Debug.logWarning(msg);
	}
	
	
	/**
	 * Configuration of the type itself, separate from any Field that uses it.
	 */
	public FieldType(Configuration config) {
		super(config);
	}
	
	
	/**
	 * Called when a Field of this type is added to a definition; the special type always returns
	 * true.
	 */
	public abstract boolean onFieldAdded(Context context, FormDefinition forDefinition, Field addedToField);
	
	/**
	 * Get the field type name as seen on the client side.
	 * By default this will be the same name, but can be different if configured.
	 * This type will drive how the {@link ViewContent} is created on the client side.
	 * @param context
	 * @param formDefinition
	 * @param field
	 */
	public String getClientFieldType(Context context, FormDefinition formDefinition, Field field) {
		// Defaults to the type's own name when gwt_type is not set.
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_CLIENT_FIELD_TYPE, getName());
	}
	
	/**
	 * Get the other client properties that will be used to construct the {@link ViewContent} that renders to 
	 * the client side element (i.e. as defined by {@link #getClientFieldType(Context, FormDefinition, Field)}.) 
	 */
	public Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition formDefinition, Field field) {
		// Immutable empty map by default; overriding types return their own.
		return Collections.emptyMap();
	}


	
	/**
	 * Provides field data for the contents of form fields.
	 * @param formValues
	 * @param fieldContents
	 */
	public interface DataProvider {
		/**
		 * Fills fieldContents, keyed by field name, with content derived from formValues.
		 */
		void provideFieldData(GetProperty formValues, Map<String, ArrayList<ViewContent>> fieldContents);

	}

	
}
