package com.bralatix.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertySpecificValuesFilter;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.token.EntryField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * A form field defined by configuration; almost every getter reads the configuration again on each
 * call, so configuration changes show up without rebuilding the Field.
 */
public final class Field extends ConfiguredElement {
	/**
	 * The user preference prefix used for any preference a Form Field can store.<br>
	 * These user preferences will be prefixed with this value, while the preference name
	 * (see {@link #getPreferenceName()}) will be appended to this value for that Field's 
	 * preference name.
	 */
	public static final String USER_PREFERENCE_PREFIX = "form_field_";
	
	
	/** Field property that stores the name of the {@link DataSource} that is the source for this 
	 * field on a {@link FormDefinition}.
	 */
	public static final String PROP_NAME_SOURCE = "source";
	/** Field property name that holds the type of field (i.e. text) */
	public static final String PROP_NAME_TYPE = "type";

	/**
	 * Field property name that holds the default value for this field
	 */
	public static final String PROP_NAME_DEFAULT_VALUE = "value";
	/**
	 * Explicit label text; takes priority over the EntryField's short display name in getLabel.
	 */
	public static final String PROP_NAME_LABEL = "label";
	
	
	/**
	 * Field property name for getting the default value specified dynamically by Server Data Language(SDL)<br>
	 * <p>This has lower precedence than {@link #PROP_NAME_DEFAULT_VALUE}.
	 */
	public static final String PROP_NAME_DEFAULT_VALUE_SDL = PROP_NAME_DEFAULT_VALUE + "_sdl";
	
	/**
	 * Field property name for getting the "override" value for the Form Field
	 */
	public static final String PROP_NAME_OVERRIDE_VALUE = "override";
	
	/**
	 * Field property name for getting the "override" value for the Form Field by SDL
	 * @see #PROP_NAME_OVERRIDE_VALUE
	 */
	public static final String PROP_NAME_OVERRIDE_VALUE_SDL = PROP_NAME_OVERRIDE_VALUE + "_sdl";
	/**
	 * Field property name that holds the cookie name(s) that may supply the default value for this field
	 */
	public static final String PROP_NAME_COOKIE = "cookie";
	/**
	 * Read as a boolean by isRequired.
	 */
	public static final String PROP_NAME_REQUIRED = "required";
	/**
	 * Read by getRequestedTabIndex, which returns -1 when it is absent.
	 */
	public static final String PROP_NAME_TAB_INDEX = "tabindex";
	/**
	 * Namespace holding either static text or a store_type and property_name pair; see
	 * getPlaceholderText.
	 */
	public static final String PROP_NAME_PLACEHOLDER_TEXT = "placeholder_text";
	
	/**
	 * Child entries such as drop box options are loaded from this namespace.
	 */
	public static final String PROP_NAMESPACE_CHILD = "child";
	public static final String PROP_NAME_CHILD_TEXT = "text";
	
	/**
	 * The property storing the name of the {@link EntryField} (if any) this <code>Field</code>
	 * is mapped to on the submitted Entry.
	 */
	public static final String PROP_NAME_ENTRY_FIELD_NAME = "entry_field";
	
	/**
	* The property storing a <code>Boolean</code> value
	*  determining if the Form value for this Field should be saved to the user's preferences
	*/
	public static final String PROP_NAME_PREFERENCE = "preference";
	/**
	 * The property storing the preference name (if any) which should be used when storing
	 * a preferenced value when {@link #PROP_NAME_PREFERENCE} is <code>true</code>.<br>
	 * If not present, the {@link #getName() name}
	 * is used.
	 * @see #getPreferenceName()
	 */
	public static final String PROP_NAME_PREFERENCE_NAME = "preference_name";
		
	/**
	 * Variable name for accessing the <code>Field</code> name in SDL scopes.
	 */
	public static final String VAR_FIELD_NAME = "field.name";
	/**
	 * Set to an empty string when there is no label, so SDL never sees null here.
	 */
	public static final String VAR_FIELD_LABEL = "field.label";
	/**
	 * Set to an empty string when there is no description, so SDL never sees null here.
	 */
	public static final String VAR_FIELD_DESCRIPTION = "field.description";

	/** 
	 * "Special" <code>Fields</code> have {@link #getName() names} starting and ending with "-".
	 * They get {@link #SPECIAL_FIELD_TYPE} instead of a configured {@link FieldType},
	 * so that they do not cause a {@link ConfigurationException}.
	 */
	private static final boolean isSpecialFieldName(String fieldName) {
		// Both ends must be "-": "-x-" is special, "-x" and "x-" are not. Null is never special.
		return fieldName != null && fieldName.startsWith("-") && fieldName.endsWith("-");
	}

	/** Used for special Fields configured as such via their name */
	public static final FieldType SPECIAL_FIELD_TYPE = new FieldType(SimpleProperties.getEmptyConfiguration("-special-")) {
		// Accepts every field, so special fields never need a configured type.
		@Override
		public final boolean onFieldAdded(Context context, FormDefinition forDefinition, Field addedToField) {
			return true;
		}
	};
	/**
	 * A single shared supplier, since the special type holds no per-field state.
	 */
	private static final Supplier<? extends FieldType> SPECIAL_FIELD_TYPE_PROVIDER = () -> SPECIAL_FIELD_TYPE;

	/**
	 * Resolves the <code>FieldType</code> named by this Field's {@link #PROP_NAME_TYPE} property.
	 */
	private final class DefaultFieldTypeProvider implements Supplier<FieldType> {
		@Override
		public final String toString() {
			return "default FieldType provider for " + Field.this;
		}

		/**
		 * Looked up again on every call, so a changed type property or registry takes effect; an
		 * unknown or blank type throws ConfigurationException.
		 */
		@Override
		public final FieldType get() {
			// The FieldType to use is defined in this Fields Configuration!
			Configuration config = Field.this.getConfiguration();

			// A missing and a blank type name are both rejected below.
			String typeName = SimpleProperties.loadString(config, PROP_NAME_TYPE);
			if(StringUtils.isBlank(typeName)) {
				throw new ConfigurationException(config.getName() + " field's " + PROP_NAME_TYPE + " property was missing or empty.");
			}
			FieldType type = ServerConfiguration.getInstance().getDataFactory().getFieldType(typeName);
			if(type == null) {
				throw new ConfigurationException(config.getName() + " field's " + PROP_NAME_TYPE + " property referred to unknown FieldType '" + typeName + "'.");
			}

			return type;
		}
	}

	/** provider used to get the <code>FieldType</code> upon request */
	private final Supplier<? extends FieldType> fieldTypeProvider;

	/**
	 * Throws ConfigurationException during construction when a non-special field has a missing or
	 * unknown type, rather than on first use.
	 */
	public Field(Configuration config) {
		super(config);
		// Our FieldType provider depends on whether we should be special-cased since we have "special" field name or not
		this.fieldTypeProvider = isSpecialFieldName(config.getName()) ? SPECIAL_FIELD_TYPE_PROVIDER : new DefaultFieldTypeProvider();
		// fail early if the provider does not return a FieldType
		if(this.fieldTypeProvider.get() == null) {
			// Reached only if the type lookup returns null without throwing; the special provider
			// never does.
			throw new ConfigurationException(config.getName() + " Field: no FieldType returned by provider.");
		}
	}

	/**
	 * Includes the full configuration, so the output can be long.
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append(getName());
		
			ret.append(": [");
			ret.append(getConfiguration());
			ret.append("]");
		
		return ret.toString();
	}
	
	/**
	 * @see ConfiguredElement#getDisplayName()
	 * Overridden to fall back to the {@link EntryField}'s display name if configured,
	 * and then to the Field's name.
	 */
	@Override
	public String getDisplayName() {
		// Order is the configured display name, then the EntryField's display name, then the field
		// name, so the result is never null.
		return getDisplayNameFromConfigurationOrOther(this::getDisplayNameFromEntryField);
	}
	
	/**
	 * Overrides super to ask the {@link EntryField} instead, if properties are absent...
	 * @see ConfiguredElement#getDescription()
	 */
	@Override
	public String getDescription() {
		// Only null falls through; a blank configured description is returned as it is.
		String fromConfig = super.getDescription();
		
		if(fromConfig != null) {
			return fromConfig;
		}
		
		EntryField entryField = getEntryField();
		
		if(entryField != null) {
			String fromEntryField = entryField.getDescription();
			
			if(!StringUtils.isBlank(fromEntryField)) {
				return fromEntryField;
			}
		}
		
		// Unlike the display name, there is no fallback to the name, so callers must handle null.
		return null;
	}
	
	/**
	 * @return the {@link FieldType} of this <code>Field</code>
	 */
	public final FieldType getFieldType() {
		// Not cached; each call resolves the type again through the provider.
		return this.fieldTypeProvider.get();
	}
	
	/**
	 * @return The {@link EntryField} this <code>Field</code>
	 * maps to on the Entry being edited, created, etc.<br>
	 * This may be <code>null</code> if no {@link EntryField} is 
	 * defined for this <code>Field</code>, or the mapped {@link EntryField} was not found by name
	 */
	public final EntryField getEntryField() {
		// A missing property defaults to "", so the blank check below covers both cases.
		String entryFieldName = SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_FIELD_NAME, "");

		if(StringUtils.isBlank(entryFieldName)) {
			return null;
		}

		// May still return null if no EntryField of that name exists.
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(entryFieldName);
	}
	
	/**
	 * Gets the name of the <code>DataSource</code> that should contain values for this
	 * Field on the {@link FormDefinition} this <code>Field</code> was defined on.
	 */
	public String getDeclaredDataSourceName() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_SOURCE);
	}
	
	
	/**
	 * A missing property reads as false, as loadBoolean's default.
	 */
	public boolean isRequired() {
		return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_REQUIRED);
	}

	
	/**
	 * Retrieve the label text associated with this <code>Field</code>.<br>
	 * Uses the configured 'label' property, else the {@link EntryField}'s short display name,
	 * else this <code>Field</code>'s short display name.
	 * @return label (i.e. just display text!) for this <code>Field</code>.
	 */
	public String getLabel() {
		// A null check only: an empty label set in configuration is returned, not replaced.
		String fromConfig = SimpleProperties.loadString(getConfiguration(), PROP_NAME_LABEL);
		
		if(fromConfig != null) {
			return fromConfig;
		}
		
		EntryField entryField = getEntryField();
		
		if(entryField != null) {
			String fromEntryField = entryField.getShortDisplayName();
			
			if(!StringUtils.isBlank(fromEntryField)) {
				return fromEntryField;
			}
		}
		
		return getShortDisplayName();
	}
	
	/**
	 * @param context the currently executing context
	 * @param definition the {@link FormDefinition} that the default value
	 * 					will be requested for (it may modify the SDL scope)
	 * @return the default value for this <code>Field</code> (if any) or <code>null</code>
	 */
	public String getDefaultValue(Context context, FormDefinition definition) {
		// The literal value takes priority over value_sdl; an empty string counts as set and is
		// returned.
		String resolvedValue = SimpleProperties.loadString(getConfiguration(), PROP_NAME_DEFAULT_VALUE);
		
		if(resolvedValue != null) {
			return resolvedValue;
		}
		
		// try SDL
		String sdl = SimpleProperties.loadString(getConfiguration(), PROP_NAME_DEFAULT_VALUE_SDL);
		
		if(sdl == null) {
			return null;
		}
		
		// the evaluator is bound to the given context, so it is created per call
		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdl);
		
		// Invalid SDL returns null quietly rather than throwing.
		if(evaluator.isValid()) {
			Scope scope = evaluator.getScope();			
			
			// The definition's scope changes are applied first, so the field's own variables
			// overwrite any with the same name.
			definition.modifyScope(scope);
			modifyScope(scope);
			
			resolvedValue = evaluator.eval();
		}
		
		return resolvedValue;
	}
	
	/**
	 * @param context the currently executing context
	 * @param definition the {@link FormDefinition} that the override value
	 * 					will be requested for (it may modify the SDL scope)
	 * @return the override value for this <code>Field</code> (if any) or <code>null</code>
	 */
	public String getOverrideValue(Context context, FormDefinition definition) {
		// Same priority order as getDefaultValue: literal override first, then override_sdl.
		String resolvedValue = SimpleProperties.loadString(getConfiguration(), PROP_NAME_OVERRIDE_VALUE);

		if(resolvedValue != null) {
			return resolvedValue;
		}
		
		// try SDL
		String sdl = SimpleProperties.loadString(getConfiguration(), PROP_NAME_OVERRIDE_VALUE_SDL);
		
		if(sdl == null) {
			return null;
		}
		
		// the evaluator is bound to the given context, so it is created per call
		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdl);
		
		// Invalid SDL yields null, which means no override.
		if(evaluator.isValid()) {
			Scope scope = evaluator.getScope();			
			
			definition.modifyScope(scope);
			modifyScope(scope);
			
			resolvedValue = evaluator.eval();
		}
			
		return resolvedValue;
	}	
	
	/**
	 * @return the cookie name(s) that may supply the default value for this <code>Field</code>
	 */
	public String getDefaultValueCookieNames() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_COOKIE);
	}
	
	/**
	 * @return <code>true</code> if the value of this <code>Field</code> on a submitted form
	 * should be saved to the user's preferences.
	 */
	public boolean isPreference() {
		return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_PREFERENCE);
	}
	
	/**
	 * @return the preference name that should be used (when {@link #isPreference()} is <code>true</code>)
	 * for storing this <code>Field</code>'s value in this user's preferences
	 */
	public String getPreferenceName() {
		// For example, preference_name "color" gives "form_field_color"; with no preference_name
		// the field name is used.
		return USER_PREFERENCE_PREFIX + SimpleProperties.loadString(getConfiguration(), PROP_NAME_PREFERENCE_NAME, getName());
	}
	
	/** 
	 * @return desired tabindex value for {@link Field}, or -1 if none.
	 */
	public int getRequestedTabIndex() {
		// -1 means no tab index was requested.
		return SimpleProperties.loadInt(getConfiguration(), PROP_NAME_TAB_INDEX, -1);
	}
	
	/**
	 * Get the child {@link GetProperty GetProperties} defined for this
	 * <code>Field</code>, if any.
	 */
	public final List<? extends GetProperty> getChildren() {
		// A new list each call, so callers may change it without affecting the configuration.
		List<GenericComplexProperty> list = new ArrayList<>();
		
		ComplexPropertyList.loadList(PROP_NAMESPACE_CHILD, getConfiguration(), GenericComplexProperty.class, list);

		return list;
	}
	
	/**
	 * <code>Field</code> children are expected to have unique names, these are typically
	 * "items" that may be used to help render the Field's content (i.e. options in a drop
	 * box for the Field).<br>
	 * @param childName the name of the child to find or <code>null</code> to return all children
	 * @return the defined children with the given name (there should be at most one), or
	 * all defined children if <code>childName</code> is <code>null</code> in
	 * the order they were defined. This may return an empty <code>Iterable</code>.
	 */
	public Iterable<? extends GetProperty> getChildren(String childName) {
		// A null name returns every child; a name that matches nothing gives an empty list.
		List<? extends GetProperty> all = getChildren();
		
		if(childName == null) {
			return all;
		}

		// The filter keeps only children whose "name" property equals childName.
		return all.stream().filter(new GetPropertySpecificValuesFilter("name", Collections.singleton(childName), true)).toList();
	}
	
	/**
	 * Gets the placeholder text, if any, associated with this {@link Field}.<br>
	 * Note this cannot be cached as separate requests may receive different text values.
	 * @param context the calling context
	 * @return the resolved placeholder text or <code>null</code> if none was defined or
	 * no value was resolved for the defined property.
	 */
	public final String getPlaceholderText(Context context) {
		// Resolved on every call because the requested object properties can differ between
		// requests.
		Configuration placeholderTextConfig = getConfiguration().getNamespace(PROP_NAME_PLACEHOLDER_TEXT);
		
		// static text defined directly on the namespace
		String staticText = SimpleProperties.loadString(placeholderTextConfig, null);
		
		// Static text takes priority; blank static text falls through to the store lookup.
		if(!StringUtils.isBlank(staticText)) {
			return staticText;
		}

		// else, we attempt to source this text from the requested object properties of the given store type
		String storeType = SimpleProperties.loadString(placeholderTextConfig, "store_type");

		if(StringUtils.isBlank(storeType)) {
			return null;
		}

		String propName = SimpleProperties.loadString(placeholderTextConfig, "property_name");
		
		if(StringUtils.isBlank(propName)) {
			return null;
		}
		
		// Both store_type and property_name must be non-blank to reach this lookup.
		return SimpleProperties.loadString(SimpleProperties.getRequestedObjectProperties(context, storeType), propName);
	}
	
	
	/**
	 * Registers this Field and its name, label and description as SDL variables, so expressions
	 * can refer to the current field.
	 */
	public final void modifyScope(Scope scope) {
		scope.setCurrent(Field.class, this);
		scope.setVariable(VAR_FIELD_NAME, getName());
		scope.setVariable(VAR_FIELD_LABEL, StringUtils.defaultString(getLabel()));
		scope.setVariable(VAR_FIELD_DESCRIPTION, StringUtils.defaultString(getDescription()));
	}

	/**
	 * The final fallback is the field name, so this never returns null for a named field.
	 */
	private final String getDisplayNameFromEntryField() {
		EntryField entryField = getEntryField();
		
		if(entryField != null) {
			String fromEntryField = entryField.getDisplayName();
			
			if(!StringUtils.isBlank(fromEntryField)) {
				return fromEntryField;
			}
		}
		
		return getName();	
	}
	
}
