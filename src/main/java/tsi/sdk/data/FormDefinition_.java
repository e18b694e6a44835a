/*
 * Collects a form's fields grouped by data source, along with per-field defaults, overrides,
 * cookie names, preference names, modifiers, buckets and data providers. createInstance checks
 * license components for the form factory, then visits the schema so every field goes through
 * addField(Context, Field), where the field type can veto it before the maps are filled. A field
 * without a declared source is stored under the factory's first source, or "default" when it lists
 * none, and getFields and containsField read back under that same name. Map getters return copies,
 * and removeSource drops all per-field data for a source's names.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FieldValueModifier;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.props.ConfigurationLocator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.config.Configuration_;
import tsi.sdk.data.field.type.CurrentProjectDataProvider;

/**
 * Holds the fields of a form, grouped by the data source each field belongs to.
 */
public final class FormDefinition_ implements FormDefinition {

	/**
	 * Scope variable that modifyScope sets to the form factory's name.
	 */
	private static final String VAR_FORM_NAME = "form.name";
	
	/**
	 * Source name to field names in add order; a name appears at most once per source but may
	 * appear under several sources.
	 */
	private final Map<String, Collection<String>> sourceName2fieldNames = new HashMap<String, Collection<String>>();
	/**
	 * One Field per name across all sources; a later add with the same name replaces the earlier
	 * Field.
	 */
	private final Map<String, Field> fieldName2field = new HashMap<String, Field>();
	/**
	 * LinkedHashMap keeps buckets in the order their field names were first put, which is the
	 * order getLabelNameBuckets returns; putting a name again keeps its original position.
	 */
	private final Map<String, LabelNameBucket> fieldName2labelNameBucket = new LinkedHashMap<String, LabelNameBucket>();
	private final Map<String, ReferenceBucket> fieldName2referenceBucket = new LinkedHashMap<String, ReferenceBucket>();
	
	/**
	 * Each field name keeps every provider added for it, in add order.
	 */
	private final Map<String, Collection<FieldType.DataProvider>> fieldName2dataProviders = new HashMap<String, Collection<FieldType.DataProvider>>();
	
	
	/**
	 * These maps are keyed by field name, filled by addField only when the field yields a non-null
	 * value, and cleared per name by removeSource.
	 */
	private final Map<String, String> defaultValues = new HashMap<String, String>();
	private final Map<String, String> overrides = new HashMap<String, String>();
	private final Map<String, String> cookieNames = new HashMap<String, String>();
	private final Map<String, String> preferenceNames = new HashMap<String, String>();
	private final Map<String, FieldValueModifier> modifiers = new HashMap<String, FieldValueModifier>();
	
	
	private final GetPutProperty formProperties;
	private final FormFactory formFactory;
	/**
	 * Read once from the form factory in the constructor; the first name is the default source for
	 * undeclared fields, and the Map overload of addField rejects declared names outside this
	 * list.
	 */
	private final List<String> sourceNames;
	private final Schema schema;
	
	
	public static final FormDefinition_ createInstance(
			Context ctx, 
			FormFactory formFactory,
			GetPutProperty formProperties,
			Schema schema) throws MessageException {
		
		ServerConfiguration server = ServerConfiguration.getInstance();
		// The license check on the form factory's configuration runs before the definition is
		// built or any field is visited.
		server.getServer().getLicenseRules().checkHasRequiredLicenseComponentsX(formFactory.getConfiguration());
		
		FormDefinition_ newDefinition = new FormDefinition_(formProperties, formFactory, schema);
		// visit all field nodes in order... this ensures fields are "added" in
		// their configured order
		schema.visit(newDefinition.getAddAllFieldsSchemaVisitor(ctx));
		// done
		return newDefinition;
	}

	
	/**
	 * Unlike createInstance, no license check runs and the schema is not visited, so the result
	 * starts with no fields; the form factory is looked up by the "form" property and replaced by
	 * an anonymous empty factory when the lookup returns null.
	 */
	public static final FormDefinition_ createForTesting(GetPutProperty formProperties,
			Schema schema) {
		
		FormFactory formFactory = ConfigurationManager.getDataFactory().getFormFactory(
				formProperties.getProperty("form"));
		if (formFactory==null) {
			formFactory = FormFactory.createAnonymousEmptyInstance();
		}
		return new FormDefinition_(formProperties, formFactory, schema);
	}
	
	
	/**
	 * Private, so instances come only from createInstance or createForTesting; sourceNames is read
	 * from the factory here and not refreshed afterwards.
	 */
	private FormDefinition_(GetPutProperty formProperties,
			FormFactory formFactory,
			Schema schema) {
		this.formProperties = formProperties;
		this.formFactory = formFactory;
		this.sourceNames = formFactory.getSources();
		this.schema = schema;
	}


	@Override
	public final GetPutProperty getFormProperties() {
		return formProperties;
	}


	@Override
	public final FormFactory getFormFactory() {
		return formFactory;
	}


	@Override
	public final void setModifier(String name, FieldValueModifier modifier, boolean replace) {
		// With replace false the first modifier stays: setModifier("title", a, false) then
		// setModifier("title", b, false) keeps a, while a call with replace true stores b.
		if (replace || !modifiers.containsKey(name)) {
			modifiers.put(name, modifier);
		}
	}
	
	
	@Override
	public final Set<String> getSourcesInDefinition() {
		// Immutable snapshot of the source names that have field names recorded, which can differ
		// from sourceNames.
		return ImmutableSet.copyOf(sourceName2fieldNames.keySet());
	}
	
	
	@Override
	public final Set<String> getFields(String effectiveSourceName) {
		Collection<String> names = sourceName2fieldNames.get(effectiveSourceName);
		// An unknown source and a source with no names both give an empty set rather than null.
		if (CollectionsUtil.isNullOrEmpty(names)) {
			return ImmutableSet.of();
		}
		else {
			return ImmutableSet.copyOf(names);
		}
	}


	@Override
	public final void addLabelNameBucket(Field field, LabelNameBucket bucket) {
		fieldName2labelNameBucket.put(field.getName(), bucket);
	}
	
	
	@Override
	public final List<LabelNameBucket> getLabelNameBuckets() {
		return new ArrayList<LabelNameBucket>(fieldName2labelNameBucket.values());
	}
	
	
	@Override
	public final LabelNameBucket getLabelNameBucketForField(String fieldName) {
		return fieldName2labelNameBucket.get(fieldName);
	}
	
	
	@Override
	public final Field getFieldForLabelNameBucket(LabelNameBucket bucket) {
		if (bucket == null) {
			return null;
		}
		else {
			String fieldName = null;
			// Linear scan in insertion order using equals; if two field names hold equal buckets,
			// the one put first wins, and its name is then mapped back to the Field.
			for (Map.Entry<String, LabelNameBucket> e : fieldName2labelNameBucket.entrySet()) {
				if (e.getValue().equals(bucket)) {
					fieldName = e.getKey();
					break;
				}
			}
			if (fieldName == null) {
				return null;
			}
			else {
				return fieldName2field.get(fieldName);
			}
		}
	}
	
	
	@Override
	public final void addReferenceBucket(Field field, ReferenceBucket bucket) {
		fieldName2referenceBucket.put(field.getName(), bucket);
	}
	
	
	@Override
	public final List<ReferenceBucket> getReferenceBuckets() {
		return new ArrayList<ReferenceBucket>(fieldName2referenceBucket.values());
	}
	
	
	@Override
	public final Field getFieldForReferenceBucket(ReferenceBucket bucket) {
		if (bucket == null) {
			return null;
		}
		else {
			String fieldName = null;
			// Same scan as for label-name buckets, over the reference buckets.
			for (Map.Entry<String, ReferenceBucket> e : fieldName2referenceBucket.entrySet()) {
				if (e.getValue().equals(bucket)) {
					fieldName = e.getKey();
					break;
				}
			}
			if (fieldName == null) {
				return null;
			}
			else {
				return fieldName2field.get(fieldName);
			}
		}
	}
	
	
	@Override
	public final void addDataProvider(Field field, FieldType.DataProvider provider) {
		String fieldName = field.getName();
		// The list is created on a field's first provider, so getFieldDataProviders only sees
		// fields that have providers.
		Collection<FieldType.DataProvider> providers = fieldName2dataProviders.get(fieldName);
		if (providers == null) {
			providers = new ArrayList<FieldType.DataProvider>();
			fieldName2dataProviders.put(field.getName(), providers);
		}
		providers.add(provider);
	}


	@Override
	public final Map<String, String> getDefaultValues() {
		// Returns a copy, as do the other map getters below, so callers can change the result
		// without touching the definition.
		return new HashMap<String, String>(defaultValues);
	}


	@Override
	public final Map<String, String> getOverrideValues() {
		return new HashMap<String, String>(overrides);
	}
	
	
	@Override
	public final Map<String, String> getCookieNames() {
		return new HashMap<String, String>(cookieNames);
	}
	
	
	@Override
	public Map<String, String> getPreferenceNames()
	{
		return new HashMap<String, String>( preferenceNames );
	}


	@Override
	public final Map<String, FieldValueModifier> getModifiers() {
		return new HashMap<String, FieldValueModifier>(modifiers);
	}


	@Override
	public final void addField(
			Context ctx, 
			Field field) 
			throws ConfigurationException {
			
		// Resolution here matches getEffectiveSourceName, so the name stored in
		// sourceName2fieldNames is the one containsField later looks up.
		String sourceName = field.getDeclaredDataSourceName();
		if (sourceName == null) {
			sourceName = getDefaultDataSourceName();
		}

		// ask the field-type for permission... calling this method may also
		// have side-effects on the definition
		if (!field.getFieldType().onFieldAdded(ctx, this, field)) {
			// can't add it
			Debug.logWarning("Not adding " + field + " to " + getFormFactory() + ".");
			// A vetoed field gets no source entry, default, override, cookie, preference or
			// project provider.
			return;
		}
		else {
			// add it
			addField(field, sourceName);
		}
		
		// Each value is recorded only when non-null, so a field without a default keeps no key and
		// getDefaultValues omits it.
		String value = field.getDefaultValue(ctx, this);
		if (value != null) {
			defaultValues.put(field.getName(), value);
		}
		
		value = field.getOverrideValue(ctx, this);
		if (value != null) {
			overrides.put(field.getName(), value);
		}

		value = field.getDefaultValueCookieNames();
		if (value != null) {
			cookieNames.put(field.getName(), value);
		}
		
		if ( field.isPreference() )
			preferenceNames.put( field.getName(), field.getPreferenceName() );
		
		// project fields get a provider for the current project
		String fieldName = field.getName();
		// Matching is exact and case-sensitive: "project" and "proj" get the provider, "Project"
		// does not.
		if ("project".equals(fieldName) || "proj".equals(fieldName) ) {
			addDataProvider(field, new CurrentProjectDataProvider(ctx, this, field, "project-current"));
		}
		
		Debug.forms.println("Added field '", 
				field.getName(), 
				"' to definition (source = ", 
				getEffectiveSourceName(field), ").");
	}
	
	
	/**
	 * Creates a new Field with the given name and Field type properties and
	 * adds it to this entry source definition. If the field declares a data
	 * source that is not part of this definition then a
	 * ConfigurationException is thrown.
	 */
	@Override
	public final void addField(
			Context ctx, 
			String fieldName, 
			Map<String, String> fieldProperties) 
			throws ConfigurationException {
		
		// Create field to validate it
		Configuration config = new Configuration_(fieldName, fieldProperties);
		// The field's own configuration and the data factory's default properties for that name
		// both go to ConfigurationLocator, whose result configures the Field.
		config = ConfigurationLocator.getSingleConfigurationOrLocator(fieldName,
				config, ConfigurationManager.getDataFactory().getDefaultFieldProperties(fieldName));
		Field field = new Field(config);
		
		// Ensure it is valid for this data source
		String declaredSourceName = field.getDeclaredDataSourceName();
		// Only this overload checks a declared source against sourceNames; fields arriving through
		// the schema visitor or addField(Context, Field) are recorded under whatever source they
		// declare, and a null source passes here and falls back to the default later.
		if (declaredSourceName != null && !sourceNames.contains(declaredSourceName)) {
			throw new ConfigurationException(
					"There is no '" 
					+ declaredSourceName 
					+ "' DataSource in this FormDefinition.");
		}
		// Add it to the definition
		addField(ctx, field);
	}
	

	@Override
	public final Field getField(String fieldName) {
		return fieldName2field.get(fieldName);
	}
	
	
	@Override
	public final String toString() {
		return "FormDefinition_ [form:" + getFormFactory() + "; schema:" + schema.toString() + "]";
	}

	
	public final Schema getSchema() {
		return schema;
	}
	

	@Override
	public final List<FieldType.DataProvider> getFieldDataProviders() {
		// Flattens the per-field lists; order across fields follows HashMap iteration, while
		// within one field it is add order.
		List<FieldType.DataProvider> providers = new ArrayList<FieldType.DataProvider>();
		for (Collection<FieldType.DataProvider> forEachField : fieldName2dataProviders.values()) {
			providers.addAll(forEachField);
		}
		return providers;
	}

	
	
	/**
	 * Removes all fields for the given source name.
	 */
	public final void removeSource(String sourceName) {
		// Only field data goes; sourceNames is unchanged, so the name still counts as the default
		// or as a valid declared source. A field name also listed under another source loses its
		// Field and per-field entries too, since those maps are keyed by name alone.
		Collection<String> fieldNames = sourceName2fieldNames.remove(sourceName);
		if (fieldNames != null) {
			for (String fieldName : fieldNames) {
				// remove field-related data
				fieldName2field.remove(fieldName);
				defaultValues.remove(fieldName);
				overrides.remove(fieldName);
				cookieNames.remove(fieldName);
				preferenceNames.remove(fieldName);
				modifiers.remove(fieldName);
				fieldName2labelNameBucket.remove(fieldName);
				fieldName2referenceBucket.remove(fieldName);
				fieldName2dataProviders.remove(fieldName);
			}
		}
	}
		
	
	/**
	 * Raw add method that records the field under the given data source name.
	 */
	private final void addField(Field field, String sourceName) {
		String fieldName = field.getName();
		// A repeated name under one source is listed once, but fieldName2field takes the latest
		// Field.
		Collection<String> list = sourceName2fieldNames.computeIfAbsent(sourceName, k -> new ArrayList<>());
		if (!list.contains(fieldName)) {
			list.add(fieldName);
		}
		// the fields (by name) are shared across all sources
		fieldName2field.put(fieldName, field);
	}
	
	
	private final String getDefaultDataSourceName() {
		if (sourceNames.isEmpty()) {
			// getEffectiveSourceName returns this same name, so containsField finds fields stored
			// under "default".
			return "default";
		}
		else {
			// Example: sources ["entry", "user"] give "entry"; an empty list gives "default".
			return sourceNames.getFirst();
		}
	}
	
	
	/** Factory method -- this method leaks "this" -- careful */
	private final Schema.Visitor getAddAllFieldsSchemaVisitor(final Context ctx) {
		// The visitor calls back into the outer instance; createInstance runs it only after the
		// constructor has finished, so all maps exist by then.
		return new Schema.BaseVisitor() {
			@Override
			public final void onField(Field field) {
				// add this field to this definition
				FormDefinition_.this.addField(ctx, field);
			}
		};
	}
	
	
	public final String getEffectiveSourceName(Field field) {
		String declaredSourceName = field.getDeclaredDataSourceName();
		// A declared name is returned as is, even when it is not among sourceNames.
		if (declaredSourceName != null) {
			return declaredSourceName;
		}
		else {
			// fall back to the first source, or "default" when there is none
			return getDefaultDataSourceName();
		}
	}
	
	
	/** Checks to see if the field is either explicitly, through its data source
	 * name or implicitly, through the default data source, included in
	 * this definition. No other matching is done. */
	public final boolean containsField(Field field) {
		String effectiveSourceName = getEffectiveSourceName(field);
		// Undeclared fields fall back to the default source name, so a null source is not expected.
		if (effectiveSourceName == null) {
			return false;
		}
		else {
			// Membership is by name under the field's effective source only: a field named "title"
			// that declares "user" gives false when "title" was recorded only under "entry".
			Collection<String> forSource = sourceName2fieldNames.get(effectiveSourceName);
			if (forSource == null) {
				return false;
			}
			else {
				return forSource.contains(field.getName());
			}
		}
	}
	
	/**
	 * Delegates to {@link AbstractEntrySource#getExpectedEntryClass(Context, FormDefinition)}.
	 */
	@Override
	public final EntryClass getExpectedEntryClass(Context ctx) {
		return AbstractEntrySource.getExpectedEntryClass(ctx, this);
	}
	
	/**
	 * @see #getExpectedEntryClass(Context)
	 */
	@Override
	public final TractionId getExpectedEditTarget(Context ctx) {
		return AbstractEntrySource.getExpectedEditTarget(ctx, this);
	}
	
	
	@Override
	public final void modifyScope(Scope scope) {
		// All three settings go to the same scope; the form name comes from the form factory, not
		// from the form properties.
		scope.setCurrent(FormDefinition.class,this);
		scope.setVariable(VAR_FORM_NAME,getFormFactory().getName());
		
		PropertyProvider.setCurrentGetProperty( scope, getFormProperties() );
		
	}

}
