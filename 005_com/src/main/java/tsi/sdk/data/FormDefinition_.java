package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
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

/** An implementation of {@link FormDefinition}. */
public final class FormDefinition_ implements FormDefinition {
    
    /**
     * Scope variable name under which modifyScope() publishes the form factory's name for SDL
     * attributes.
     */
    private static final String VAR_FORM_NAME = "form.name";
    
    /**
     * Contains all the fields defined for this FormDefinition, indexed by the DataSource name.
     */
    private final Map<String, Collection<String>> sourceName2fieldNames = new HashMap<>();
    /** Contains all the fields defined for this FormDefinition, indexed by the field name. */
    private final Map<String, Field> fieldName2field = new HashMap<>();

    /* The following are derived from the fields defined above. */
    private final Map<String, LabelNameBucket> fieldName2labelNameBucket = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so getReferenceBuckets() returns buckets in the order they were added; a
     * later add for the same field name replaces the bucket but keeps its original position.
     */
    private final Map<String, ReferenceBucket> fieldName2referenceBucket = new LinkedHashMap<>();
    /**
     * A field may have several providers; each list is created on first use by addDataProvider()
     * and dropped along with the field in removeSource().
     */
    private final Map<String, Collection<FieldType.DataProvider>> fieldName2dataProviders = new HashMap<>();
    /**
     * The maps below are keyed by field name and only ever receive an entry for a non-null value,
     * so a field with no default, override or cookie has no key at all. removeSource() does not
     * clear them.
     */
    private final Map<String, String> defaultValues = new HashMap<>();
    private final Map<String, String> overrides = new HashMap<>();
    private final Map<String, String> cookieNames = new HashMap<>();
    private final Map<String, String> preferenceNames = new HashMap<>();
    /**
     * At most one modifier per field name; setModifier() decides whether a second one replaces the
     * first.
     */
    private final Map<String, FieldValueModifier> modifiers = new HashMap<>();

    /** The default properties for this instance. */
    private final GetPutProperty formProperties;

    /** The factory used to create instances of this object. */
    private final FormFactory formFactory;

    /**
     * The list of DataSources defined on this FormDefinition. This list is taken from the
     * FormFactory at construction time.
     */
    private final List<String> sourceNames;
    
    /**
     * Kept only for getSchema() and toString(); fields are copied out of it once, in
     * createInstance().
     */
    private final Schema schema;
    
    /**
     * Create a FormDefinition for this schema, after checking the license, and add all the
     * fields of the schema to it.
     */
    public static final FormDefinition_ createInstance(Context context, FormFactory formFactory,
                    GetPutProperty formProperties, Schema schema) throws MessageException {
        // check the license
        ServerConfiguration.getInstance().getServer().getLicenseRules().
                                checkHasRequiredLicenseComponentsX(formFactory.getConfiguration());
        
        // The license check above throws before any definition exists, so no partly built instance
        // escapes when it fails.
        FormDefinition_ definition = new FormDefinition_(formProperties, formFactory, schema);
        
        // default behavior -- put all the fields from the Schema into this instance
        schema.visit(definition.getAddAllFieldsSchemaVisitor(context));
        
        // Any field whose type refused it in onFieldAdded() is simply absent here; the visitor
        // does not report refusals.
        return definition;
    }

    /**
     * Create a FormDefinition with no fields. This is used in testing.
     */
    public static final FormDefinition_ createForTesting(GetPutProperty formProperties, Schema schema) {
        // note that this doesn't need a MessageException in the signature because it does not check
        // the license.
        FormFactory formFactory = ConfigurationManager.getDataFactory().
                                    getFormFactory(formProperties.getProperty("form"));
        // Tests may name a form the data factory doesn't know, so an anonymous empty factory is
        // used instead, which gives an empty source list and therefore the "default" source for
        // every field.
        if (formFactory == null) {
            formFactory = FormFactory.createAnonymousEmptyInstance();
        }
        
        return new FormDefinition_(formProperties, formFactory, schema);
    }

    /**
     * The source list is read from the factory once, here, so sources added to the factory later
     * are not seen by this definition.
     */
    private FormDefinition_(GetPutProperty formProperties, FormFactory formFactory, Schema schema) {
        this.formProperties = formProperties;
        this.formFactory = formFactory;
        this.sourceNames = formFactory.getSources();
        this.schema = schema;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // methods specific to FormDefinition
    
    @Override
    public final GetPutProperty getFormProperties() {
        return formProperties;
    }
    
    @Override
    public final FormFactory getFormFactory() {
        return formFactory;
    }
    
    /**
     * With replace false the first modifier registered for a field wins and later calls are
     * ignored.
     */
    @Override
    public final void setModifier(String fieldName, FieldValueModifier modifier, boolean replace) {
        // don't replace an existing modifier unless asked to
        if (replace || !this.modifiers.containsKey(fieldName)) {
            this.modifiers.put(fieldName, modifier);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // common methods

    @Override
    public final Set<String> getSourcesInDefinition() {
        // Only sources that actually hold a field appear here, which may be fewer than the
        // factory's sources and may include "default" when the factory has none.
        return ImmutableSet.copyOf(this.sourceName2fieldNames.keySet());
    }
    
    @Override
    public final Set<String> getFields(String sourceName) {
        // An unknown source and a source with no fields both give an empty set, never null.
        Collection<String> names = this.sourceName2fieldNames.get(sourceName);
        if (CollectionsUtil.isNullOrEmpty(names)) {
            return ImmutableSet.of();
        }
        return ImmutableSet.copyOf(names);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LabelName Buckets
    
    @Override
    public final void addLabelNameBucket(Field field, LabelNameBucket bucket) {
        this.fieldName2labelNameBucket.put(field.getName(), bucket);
    }
    
    @Override
    public final List<LabelNameBucket> getLabelNameBuckets() {
        return new ArrayList<>(this.fieldName2labelNameBucket.values());
    }
    
    @Override
    public final LabelNameBucket getLabelNameBucketForField(String fieldName) {
        return this.fieldName2labelNameBucket.get(fieldName);
    }
    
    /**
     * Linear search by equals(); if two fields hold equal buckets, the one added first is
     * returned. Returns null both for an unknown bucket and for a bucket whose field has since
     * been removed.
     */
    @Override
    public final Field getFieldForLabelNameBucket(LabelNameBucket bucket) {
        if (bucket == null) {
            return null;
        }
        
        String name = null;
        for (Map.Entry<String, LabelNameBucket> e : this.fieldName2labelNameBucket.entrySet()) {
            if (e.getValue().equals(bucket)) {
                name = e.getKey();
                break;
            }
        }
        if (name == null) {
            return null;
        }
        return this.fieldName2field.get(name);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ReferenceBuckets
    
    @Override
    public final void addReferenceBucket(Field field, ReferenceBucket bucket) {
        this.fieldName2referenceBucket.put(field.getName(), bucket);
    }
    
    @Override
    public final List<ReferenceBucket> getReferenceBuckets() {
        return new ArrayList<>(this.fieldName2referenceBucket.values());
    }
    
    /**
     * Same lookup as for label-name buckets: first equal bucket in insertion order wins, null when
     * nothing matches.
     */
    @Override
    public final Field getFieldForReferenceBucket(ReferenceBucket bucket) {
        if (bucket == null) {
            return null;
        }
        
        String name = null;
        for (Map.Entry<String, ReferenceBucket> e : this.fieldName2referenceBucket.entrySet()) {
            if (e.getValue().equals(bucket)) {
                name = e.getKey();
                break;
            }
        }
        if (name == null) {
            return null;
        }
        return this.fieldName2field.get(name);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DataProviders
    
    @Override
    public final void addDataProvider(Field field, FieldType.DataProvider provider) {
        // A new list is registered the first time a field gets a provider; after that, providers
        // accumulate in call order and duplicates are kept.
        String fieldName = field.getName(); // cache, since we check it twice
        Collection<FieldType.DataProvider> providers = this.fieldName2dataProviders.get(fieldName);
        if (providers == null) {
            providers = new ArrayList<>();
            this.fieldName2dataProviders.put(field.getName(), providers);
        }
        providers.add(provider);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // mapped values from fields
    
    @Override
    public final Map<String, String> getDefaultValues() {
        return new HashMap<>(this.defaultValues);
    }
    
    @Override
    public final Map<String, String> getOverrideValues() {
        return new HashMap<>(this.overrides);
    }

    @Override
    public final Map<String, String> getCookieNames() {
        return new HashMap<>(this.cookieNames);
    }
    
    @Override
    public Map<String, String> getPreferenceNames() {
        return new HashMap<>(this.preferenceNames);
    }

    @Override
    public final Map<String, FieldValueModifier> getModifiers() {
        return new HashMap<>(this.modifiers);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // methods that change the contents of this definition
    
    // Note: generally, do not check that the arguments are correct in these methods. They are
    // assumed to be correct. Clients should check these arguments *before* calling these
    // methods.
    
    @Override
    public final void addField(Context context, Field field) throws ConfigurationException {
        // Fields without a declared source go to the factory's first source, or "default" when it
        // has none.
        String sourceName = field.getDeclaredDataSourceName();
        if (sourceName == null) {
            sourceName = getDefaultDataSourceName();
        }
        
        // field has the right to ask to not be added
        if (!field.getFieldType().onFieldAdded(context, this, field)) {
            // A refused field leaves no trace in any map: not in the source index and without
            // default, override, cookie or preference entries.
            Debug.logWarning("Not adding " + field + " to " + getFormFactory() + ".");
            return;
        }
        
        // Registered before its values are computed, so getDefaultValue() and getOverrideValue()
        // are called with a definition that already contains this field.
        addField(field, sourceName);
        
        String value = field.getDefaultValue(context, this);
        if (value != null) {
            this.defaultValues.put(field.getName(), value);
        }
        
        String override = field.getOverrideValue(context, this);
        if (override != null) {
            this.overrides.put(field.getName(), override);
        }

        String cookie = field.getDefaultValueCookieNames();
        if (cookie != null) {
            this.cookieNames.put(field.getName(), cookie);
        }

        // Unlike the values above, the preference name is stored even when it is null, as long as
        // isPreference() is true.
        if (field.isPreference()) {
            this.preferenceNames.put(field.getName(), field.getPreferenceName());
        }

        // project fields get a provider for the current project
        String fieldName = field.getName();
        // Both spellings of the field name get a provider for the current project; every other
        // name gets none here.
        if ("project".equals(fieldName) || "proj".equals(fieldName)) {
            addDataProvider(field, new CurrentProjectDataProvider(context, this, field, "project-current"));
        }
        
        Debug.forms.println("Added field '", field.getName(),
                        "' to definition (source = ", getEffectiveSourceName(field),
                        ").");
    }
    
    /**
     * Builds a Field from a name and raw key/value settings, falling back to the data factory's
     * default properties for that name.
     */
    @Override
    public final void addField(Context context, String name,
                    Map<String, String> field) throws ConfigurationException {
        // take the configuration 
        Configuration configuration = ConfigurationLocator.getSingleConfigurationOrLocator(
                    new Configuration_(name, field),
                    ConfigurationManager.getDataFactory().getDefaultFieldProperties(name));
        
        // throw an ConfigurationException if the configuration contains anything we don't
        // understand
        ConfiguredElement.testConfiguration(new Field(), configuration);
        
        // Validation ran against a throwaway Field; this fresh one is configured and then checked
        // for its source.
        Field workingField = new Field();
        workingField.setConfiguration(configuration);
        String sourceName = workingField.getDeclaredDataSourceName();
        // A declared source must be one of the factory's sources; when none is declared the
        // default-source rule in addField applies instead.
        if (sourceName != null && !this.sourceNames.contains(sourceName)) {
            throw new ConfigurationException("There is no '" + sourceName + "' DataSource in this FormDefinition.");
        }
        
        addField(context, workingField);
    }
    
    @Override
    public final Field getField(String name) {
        return this.fieldName2field.get(name);
    }
    
    @Override
    public final String toString() {
        return "FormDefinition_ [form:" + getFormFactory() +
                   "; schema:" + this.schema.toString() + "]";
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // other methods
    
    /**
     * Return the Schema object passed in to the constructor.
     */
    public final Schema getSchema() {
        return this.schema;
    }
    
    /** Get a list of DataProviders provided as part of the Fields in this definition. */
    @Override
    public final List<FieldType.DataProvider> getFieldDataProviders() {
        // Flattened in the iteration order of a HashMap, so the order across fields is
        // unspecified; within one field it is the order of addition.
        List<FieldType.DataProvider> providers = new ArrayList<>();
        for (Collection<FieldType.DataProvider> forEachField : this.fieldName2dataProviders.values()) {
            providers.addAll(forEachField);
        }
        return providers;
    }
    
    /** Remove a DataSource, including all Fields belonging to it. */
    public final void removeSource(String sourceName) {
        // Removes the field with its defaults, overrides, cookie names, preference names,
        // modifiers, buckets and providers.
        Collection<String> fieldNames = this.sourceName2fieldNames.remove(sourceName);
        if (fieldNames != null) {
            for (String name : fieldNames) {
                this.fieldName2field.remove(name);
                this.defaultValues.remove(name);
                this.overrides.remove(name);
                this.cookieNames.remove(name);
                this.preferenceNames.remove(name);
                this.modifiers.remove(name);
                this.fieldName2labelNameBucket.remove(name);
                this.fieldName2referenceBucket.remove(name);
                this.fieldName2dataProviders.remove(name);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // utility methods
    
    /** Add a field to this Definition. */
    private final void addField(Field field, String source) {
        // A field re-added under the same name is listed once per source, but its Field object is
        // replaced by the newest one.
        String fieldName = field.getName(); // cache, since we use it twice
        // get the set of fields for this source, creating it if required
        Collection<String> list = this.sourceName2fieldNames.computeIfAbsent(
                                                source, k -> new ArrayList<>());
        // only add the field if it's not already there.
        if (!list.contains(fieldName)) {
            list.add(fieldName);
        }

        this.fieldName2field.put(fieldName, field);
    }
    
    /** 
     * Get an appropriate data source name. This is only used if a Field does not specify one
     * independently: the first DataSource of the form, or "default" if there is none.
     */
    private final String getDefaultDataSourceName() {
        // Must match getEffectiveSourceName() for fields without a declared source.
        if (this.sourceNames.isEmpty()) {
            return "default";
        }
        return this.sourceNames.getFirst();
    }
    
    /** Return a SchemaVisitor that will add all fields to this definition. */
    private final Schema.Visitor getAddAllFieldsSchemaVisitor(Context context) {
        return new Schema.BaseVisitor() {
            @Override public final void onField(Field field) {
                addField(context, field);
            }
        };
    }
    
    /** Return the DataSource name for the given Field. */
    public final String getEffectiveSourceName(Field field) {
        String declared = field.getDeclaredDataSourceName();
        if (declared != null) {
            return declared;
        }
        // With no factory sources this gives "default", where addField() filed the field.
        if (this.sourceNames.isEmpty()) {
            return getDefaultDataSourceName();
        }
        return this.sourceNames.getFirst();
    }
    
    public final boolean containsField(Field field) {
        String sourceName = getEffectiveSourceName(field);
        if (sourceName == null) {
            return false;
        }
        Collection<String> forSource = this.sourceName2fieldNames.get(sourceName);
        if (forSource == null) {
            return false;
        }
        return forSource.contains(field.getName());
    }
    
    @Override
    public final EntryClass getExpectedEntryClass(Context context) {
        return AbstractEntrySource.getExpectedEntryClass(context, this);
    }
    
    @Override
    public final TractionId getExpectedEditTarget(Context context) {
        return AbstractEntrySource.getExpectedEditTarget(context, this);
    }
    
    /** Take actions necessary for the execution of SDL attributes of this definition. */
    @Override
    public final void modifyScope(Scope scope) {
        // Makes this definition the current FormDefinition and its properties the current property
        // source for SDL evaluated inside the scope.
        scope.setCurrent(FormDefinition.class, this);
        scope.setVariable(VAR_FORM_NAME, getFormFactory().getName());
        
        PropertyProvider.setCurrentGetProperty(scope, getFormProperties());
    }

}
