package com.bralatix.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.data.schema.Sdl2XmlSchemaBuilder;
import com.bralatix.sdk.data.schema.SimpleConfiguredSchemaBuilder;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds forms and schemas from configuration; it may redirect draft and in-place edits to other
 * factories.
 */
public class FormFactory extends ConfiguredElement {
	
	/**
	 * Configuration namespace for schema settings.
	 */
	public static final String PROP_NAMESPACE_SCHEMA = "schema";
	/**
	 * Configuration namespace for form settings.
	 */
	public static final String PROP_NAMESPACE_FORM = "form";

	/** Namespace that may be used to define other Forms to display after this Form has been processed **/
	public static final String PROP_NAMESPACE_SETUP_FORM_NEXT = "next";

	/**
	 * The name of another {@link FormFactory} (if any) that should be used if an Entry
	 * is being edited from a personal Draft instead of this {@link FormFactory}.
	 * @see #getFormFactoryForDraft()
	 */
	private static final String PROP_NAME_LOAD_DRAFT_FORM = "load_draft_form";

	/**
	 * The {@link FormFactory} name (if any) to use when editing an Entry "in place".
	 * @see #getFormFactoryForInPlaceEdit()
	 */	
	private static final String PROP_NAME_IN_PLACE_EDIT_FORM = "in_place_edit_form";
	
	/**
	 * A factory with empty configuration, with no sources and no alternative factories.
	 */
	public static final FormFactory createAnonymousEmptyInstance() {
		return new FormFactory(SimpleProperties.emptyConfiguration());
	}
	
	
	/**
	 * Looked up on every call rather than cached, so it always uses the current server
	 * configuration.
	 */
	protected static final DataFactory dataFactory() {
		return ServerConfiguration.getInstance().getDataFactory();
	}
	
	public FormFactory(Configuration config) {
		super(config);
	}

	
	/**
	 * @param context
	 * @param bootstrapFormProperties
	 * @param edit
	 */
	public SchemaBuilder getSchemaBuilder(Context context, GetProperty bootstrapFormProperties, User edit) {
		// Subclasses may override this; the default tries SDL first, then plain configuration.
		return getDefaultSchemaBuilder(context, bootstrapFormProperties, edit);
	}
	
	
	
	/*--- default implementation of SchemaBuilder constructs ---*/
	/**
	 * Attempt to create an appropriate <code>Sdl2XmlSchemaBuilder</code> for this
	 * FormFactory.  This will fall back to a <code>SimpleConfiguredSchemaBuilder</code>
	 */
	protected final SchemaBuilder getDefaultSchemaBuilder(Context context, GetProperty bootstrapFormProperties, User edit) {
		// A null result means the SDL builder does not apply here, so the configured fallback is
		// used.
		SchemaBuilder builder = Sdl2XmlSchemaBuilder.createInstance(context, this, bootstrapFormProperties, edit);
		
		if(builder != null) {
			return builder;
		}
		
		return SimpleConfiguredSchemaBuilder.createInstance(getConfiguration());
	}
	
	
	
	/**
	 * A new Form for each call; nothing is cached on the factory.
	 */
	public Form createForm(Context context, FormDefinition schema) {
		return new Form(context, schema);
	}
	
	/**
	 * Names of the DataSources for this form, in configured order, in a new list on each call.
	 */
	public List<String> getSources() {
		List<String> ret = new ArrayList<>();
		
		SimpleProperties.loadList(getConfiguration(), "sources", ret, 1);
		
		return ret;
	}	
	
	
	/**
	 * If this <code>FormFactory</code> has the property {@link #PROP_NAME_LOAD_DRAFT_FORM},
	 * the {@link FormFactory} of that name is returned.  Otherwise, this instance is returned.
	 */
	public FormFactory getFormFactoryForDraft() {
		return getAlternativeFormFactoryFromPropertyOrThis(PROP_NAME_LOAD_DRAFT_FORM);
	}

	/**
	 * Unlike the draft lookup, this returns null when no alternative is configured, not this
	 * factory.
	 */
	public FormFactory getFormFactoryForInPlaceEdit() {
		return getAlternativeFormFactoryFromProperty(PROP_NAME_IN_PLACE_EDIT_FORM);
	}
	
	
	protected final FormFactory getAlternativeFormFactoryFromPropertyOrThis(String propertyName) {
		FormFactory altFormFactory = getAlternativeFormFactoryFromProperty(propertyName);

		if(altFormFactory == null) {
			return this;
		}

		return altFormFactory;
	}

	protected final FormFactory getAlternativeFormFactoryFromProperty(String propertyName) {
		// A null default, so only an absent property means none; a blank name is still looked up.
		String formFactoryName = SimpleProperties.loadString(getConfiguration(), propertyName, null);

		if(formFactoryName == null) {
			return null;
		}

		// May return null if no factory of that name is registered.
		return dataFactory().getFormFactory(formFactoryName);
	}
	
	// Returns whether the Definition or Layout has been modified since the given date.
	public boolean isModifiedSince(Context context, Date date) {
		// Short-circuits: the layout is checked only when the definition has not changed.
		DataFactory data = dataFactory();
		return data.definitionHasChangedSince(context, this, date) || data.layoutHasChangedSince(context, this, date);
	}
	
}
