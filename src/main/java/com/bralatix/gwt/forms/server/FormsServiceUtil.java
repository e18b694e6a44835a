package com.bralatix.gwt.forms.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FieldGroupDefinition;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.SpecialConfigurationProperty;
import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.ClassicEntrySource;
import tsi.sdk.data.EntryFormFactory;
import tsi.sdk.data.FormDefinition_;

/**
 * Various utilities shared by the forms service.
 */
public final class FormsServiceUtil {


    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FormsServiceUtil() {}


    /**
     * Turns the SDK schema into the client schema. Groups are kept on a stack, so a field lands in
     * the innermost open group and each onEndGroup must match an earlier onStartGroup.
     */
    private static final class RpcSchemaTransformationVisitor implements com.bralatix.sdk.data.schema.Schema.Visitor {

        private final Context context;
        private final com.bralatix.gwt.forms.client.Schema schema;
        private final FormDefinition_ definition;
        private final Stack<FieldGroupDefinition> groups = new Stack<FieldGroupDefinition>();

        private RpcSchemaTransformationVisitor(final Context context, final com.bralatix.gwt.forms.client.Schema schema, final FormDefinition_ definition)
        {
            this.context = context;
            this.schema = schema;
            this.definition = definition;
        }

        /**
         * Creates and adds the {@link com.bralatix.gwt.forms.client.FieldDefinition field
         * definition} to {@link com.bralatix.gwt.forms.client.Schema#elements}, or to the
         * {@link com.bralatix.gwt.forms.client.FieldGroupDefinition#fields} of the
         * {@link #groups top item on the group stack}.
         *
         * @see com.bralatix.sdk.data.schema.Schema.Visitor#onField(com.bralatix.sdk.data.Field)
         */
        @Override
        public final void onField(final Field field) {

            // Fields the schema lists but the definition does not contain are left out of the
            // client schema.
            if (!definition.containsField(field)) {
                Debug.forms.println("Ignoring field ", field.getName(), " because it is not in the form definition (source = ", definition.getEffectiveSourceName(field), ").");
                return;
            }

            final FieldDefinition fieldDef = new FieldDefinition();
            fieldDef.props = new HashMap<>();

            // Copy the field configuration, except for the inherits property
            field.getConfiguration().copyTo(fieldDef.props, ImmutableSet.of(SpecialConfigurationProperty.INHERITS.key));

            // Name
            fieldDef.props.put("name", field.getName());

            // Client type and any other client properties supplied by the field type.
            final FieldType type = field.getFieldType();
            // These are written after the copied configuration, so the type and the field type's
            // extra properties replace any configured keys with the same names.
            fieldDef.props.put("type", type.getClientFieldType(context, definition, field));
            fieldDef.props.putAll(type.getOtherClientFieldProperties(context, definition, field));

            // A null label or description leaves the key out rather than storing null.
            final String label = field.getLabel();
            if (label != null) {
                fieldDef.props.put("label", label);
            }

            final String desc = field.getDescription();
            if (desc != null) {
                fieldDef.props.put("desc", desc);
            }

            // Handle required.
            final boolean required = field.isRequired();
            // Required is always sent, as the string "true" or "false".
            fieldDef.props.put("required", String.valueOf(required));

            fieldDef.children = new ArrayList<>();

            // Placeholder text.
            final String placeholderText = field.getPlaceholderText(context);
            // Blank placeholder text, including whitespace only, is treated as absent.
            if (!StringUtils.isBlank(placeholderText)) {
                fieldDef.props.put("placeholder_text", placeholderText);
            }

            // Add all the children.
            for (final GetProperty child : field.getChildren())
            {
                // Each child becomes a ViewData named by the child's name and carrying all of the
                // child's properties.
                final ViewData data = new ViewData(SimpleProperties.getName(child));
                RpcFactory.fromPutProperty(data).putAllProperties(child);
                fieldDef.children.add(data);
            }

            // Add the field to the right place.
            if (groups.isEmpty()) {
                schema.elements.add(fieldDef);

            } else {
                groups.peek().fields.add(fieldDef);
            }
        }

        @Override
        public final void onStartGroup(final Configuration groupConfig) {
            final FieldGroupDefinition group = new FieldGroupDefinition();
            group.fields = new ArrayList<>();
            // This name is read from groupConfig.
            group.name = groupConfig.getName();

            group.props = new HashMap<>();
            // The label falls back from "label" to "display_name" to the configuration's name.
            final String label = SimpleProperties.loadString(groupConfig, "label", SimpleProperties.loadString(groupConfig, "display_name", groupConfig.getName()));
            if (label != null) {
                group.props.put("label", label);
            }

            // The configuration is copied after the label is set, so a configured "label" property
            // is written again here.
            groupConfig.copyTo(group.props, ImmutableSet.of(SpecialConfigurationProperty.INHERITS.key));

            groups.push(group);
        }

        /**
         * Adds the finished group to the schema unless it has no fields.
         */
        @Override
        public final void onEndGroup() {
            // A group with no fields is dropped. Its fields were never added anywhere else, so
            // nothing from it reaches the schema.
            final FieldGroupDefinition group = groups.pop();
            if (!group.fields.isEmpty()) {
                schema.elements.add(group);
            }
        }
    }

    /**
     * Invokes {@link FieldType.DataProvider#provideFieldData(GetProperty, HashMap)}
     * on all {@link FormDefinition#getFieldDataProviders() data providers} in the given
     * {@link FormDefinition definition}.
     *
     * @param context The {@link Context Traction context} for the current request.
     * @param formValues The form values passed to the data providers.
     * @param data A map of field names to lists of child views, filled in by the
     *      data providers.
     * @param definition The {@link FormDefinition form definition} containing the
     *      data providers.
     *
     * @see FormDefinition#getFieldDataProviders()
     */
    public static final void applyDataProviders(final Context context, final GetProperty formValues,
            final HashMap<String, ArrayList<ViewContent>> data, final FormDefinition definition){

        // Providers run in the order the definition returns them, and a later provider can
        // overwrite entries made by an earlier one in the shared map.
        for (final FieldType.DataProvider dp : definition.getFieldDataProviders()) {
            dp.provideFieldData(formValues, data);
        }
    }

    /**
     * Copies the given attribute of each child view into the map, keyed by the child's name.
     *
     * @param html non-null
     * @param attributeName like "value" or "override"
     * @param map the destination
     *
     * @see #applyDefaultValues(ViewData, HashMap)
     */
    public static final void copyFieldAttributes(final ViewData html, final String attributeName, final Map<String, String> map) {
        final List<ViewContent> views = html.getContent();
        if (views != null) {
            for (ViewContent child : views) {
                // Every child of the html is cast to ViewData, so another kind of ViewContent
                // fails with a ClassCastException.
                final ViewData data = (ViewData) child;
                final String name = data.getProperty("name");
                final String value = data.getProperty(attributeName);
                // Children without the attribute are skipped; a child without a name is stored
                // under a null key.
                if (value != null) {
                    map.put(name, value);
                }
            }
        }
    }

    /**
     * @param source cannot be null
     * @param namespace only copy values with this name as a namespace
     * @param defaultFormValues cannot be null
     */
    public static final void copyNamespacedProperties(final ViewData source, final String namespace, final HashMap<String, String> defaultFormValues) {
        final GetProperty nsProps = RpcFactory.fromGetProperty(source).getNamespace(namespace);
        for (final String name : nsProps.getPropertyNames()) {
            final String value = nsProps.getProperty(name);
            // Null values are skipped, so an existing entry in the destination map is never
            // cleared by an absent value.
            if (value == null) {
                continue;
            }
            defaultFormValues.put(name, value);
        }
    }

    /**
     * Evaluates the SDL named by the "sdl" property in the configuration of the
     * form factory of the given {@link FormDefinition_ definition}, if such a property
     * is configured.
     *
     * @param context the active traction context
     * @param definition the definition - its form factory may have an "sdl" property
     *      that refers to an SDL template that generates the HTML layout.
     * @return The "HtmlForm" child of the root generated by the template, or <code>null</code>
     *          if no "sdl" property was configured.
     *
     * @throws ConfigurationException If the form factory specified an <tt>sdl</tt> property
     *      but the SDL layout could not be generated.
     */
    public static final ViewData renderHtmlForm(final Context context, final GetProperty properties, final FormDefinition_ definition, final GetProperty currentFormValues)
    {
        // Without an "sdl" property on the form factory there is no HTML layout, and callers
        // receive null.
        final Configuration config = definition.getFormFactory().getConfiguration();
        final String sdlSpec = SimpleProperties.loadTrimmedOrNull(config, "sdl");
        if (sdlSpec == null) {
            return null;
        }
        final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, sdlSpec);
        if (!eval.isValid()) {
            throw new ConfigurationException("The " + config.getName() + " form refers to the SDL template or function " + sdlSpec + " for its HTML layout, but no such template could be found.");
        }
        // The definition adjusts the scope before formValues is set, so the template always sees
        // the current values under that name.
        final Scope scope = eval.newScope();
        definition.modifyScope(scope);
        
        // Lets the SDL template reference the current form values.
        scope.setVariable("formValues", currentFormValues); 
        
        try {
            // The template's output text is discarded; only the ViewData it leaves as the current
            // global is used.
            eval.evalIgoringOutput();
        } catch (final IOException e) {
            Debug.logError(e, "Failed to generate HTML layout for the " + config.getName() + " form");
            throw new ConfigurationException("Unexpected failure attempting to generate the layout for the requested form.");
        }
        final ViewData root = scope.getCurrentGlobal(ViewData.class);
        if (root == null) {
            throw new ConfigurationException("The SDL template " + sdlSpec + " for the HTML layout of the form " + config.getName() + " did not seem to generate a root ViewData."
                    + " Did you forget to use <gwt.rpc.form name=\"" + config.getName() + "\">?");
        }
        // This may still be null if the root has no "HtmlForm" child.
        return root.getChildByName("HtmlForm");
    }

    /**
     * Copies {@link FormDefinition#getOverrideValues()} into the given store.
     *
     * @param definition non-null
     * @param formStore a place to put the values
     */
    public static final void applyOverrideValues(final FormDefinition definition, final GetPutProperty formStore) {
        // Each override is written straight into the store, replacing any value already there.
        definition.getOverrideValues().forEach(formStore::putProperty);
    }

    /**
     * Applies <i>form.html</i> <tt>override</tt> properties, first <tt>namespaced</tt> values and
     * <tt>field attributes</tt> second (so field attributes "win" if both are defined).
     *
     * @param html from {@link #renderHtmlForm(Context, GetProperty, FormDefinition_, GetProperty)}; may be <tt>null</tt>
     */
    public static final void applyOverrideValues(final ViewData html, final GetPutProperty formStore) {
        if (html == null) {
            return;  // html is null when the form has no sdl property
        }
        final HashMap<String, String> overrides = new HashMap<>();
        // Namespaced overrides are copied first, so a field's "override" attribute replaces a
        // namespaced value for the same name.
        copyNamespacedProperties(html, "override", overrides);
        copyFieldAttributes(html, "override", overrides);
        overrides.forEach(formStore::putProperty);
    }

    /**
     * Copies {@link FormDefinition#getDefaultValues()} into the given map of form values.
     *
     * @param definition non-null
     * @param defaultFormValues If <tt>null</tt> and the definition's default values map
     *      is non-empty, a new map is allocated to hold the <i>defaults</i>, otherwise the
     *      passed-in map is returned.
     * @return <tt>defaultFormValues</tt>
     */
    public static final HashMap<String, String> applyDefaultValues(final FormDefinition definition, HashMap<String, String> defaultFormValues) {
        // When the definition has no defaults, the passed map is returned unchanged, even if it is
        // null.
        final Map<String, String> definitionDefaults = definition.getDefaultValues();
        if (!definitionDefaults.isEmpty()) {
            if (defaultFormValues == null) {
                defaultFormValues = new HashMap<>();
            }
            defaultFormValues.putAll(definitionDefaults);
        }
        return defaultFormValues;
    }

    /**
     * Applies <i>form.html</i> <tt>default</tt> properties, first <tt>namespaced</tt> values and
     * <tt>value</tt> field attributes second (so field attributes "win" if both are defined).
     *
     * @param html from {@link #renderHtmlForm(Context, GetProperty, FormDefinition_, GetProperty)}; may be <tt>null</tt>
     */
    public static final HashMap<String, String> applyDefaultValues(final ViewData html, HashMap<String, String> defaultFormValues) {
        if (html == null) {
            return defaultFormValues;  // html is null when the form has no sdl property
        }
        // A map is always returned once html is present, even if no defaults are found.
        if (defaultFormValues == null) {
            defaultFormValues = new HashMap<>();
        }
        // Namespaced defaults are copied first and "value" attributes second, so a field's value
        // wins for the same name.
        copyNamespacedProperties(html, "default", defaultFormValues);
        copyFieldAttributes(html, "value", defaultFormValues);
        return defaultFormValues;
    }

    /**
     * Deletes the given personal draft after the form data was set successfully. Failures
     * are logged, not thrown.
     *
     * @param draft the draft to delete; may be <tt>null</tt>, in which case nothing is done.
     */
    public static final void deleteDraftOnSuccessfulSetFormData(final Context context, final PersonalDraft draft) {
        if (draft == null) {
            return;
        }

        try {
            // A false result is only logged; the caller always continues.
            final boolean deleted = context.getPersonal().getPersonalDrafts().deleteDraft(draft.id);
            if (deleted) {
                Debug.forms.println("Successfully deleted ", draft.id, " on successful completion of setFormData");
            } else {
                Debug.forms.println("Deletion of ", draft.id, " on successful completion of setFormData failed; ", "was it already deleted?");
            }
        } catch (final Exception e) {
            Debug.logError(e, "Failed to delete the personal draft " + draft.id);

        }
    }

    public static final void modifyFormPropertiesForLoadedDraft(final Map<String, String> formProperties) {
        final String formFactoryName = formProperties.get("form");
        if (formFactoryName == null) {
            return;
        }

        // Try to find a special formFactory to use when a draft is loaded.
        final FormFactory formFactory = ConfigurationManager.getDataFactory().getFormFactory(formFactoryName);
        final FormFactory loadDraftFormFactory = formFactory.getFormFactoryForDraft();

        if (loadDraftFormFactory == null) {
            return;
        }

        // The form is replaced only when a draft-specific factory is configured; otherwise "form"
        // is left as it was.
        formProperties.put("form", loadDraftFormFactory.getName());
    }

    /**
     * Runs a {@link GetFormDataFormOperation} and returns its form data.
     *
     * @param context The current context.
     * @param formProperties The properties configured for the form.
     * @param defaultFormValues Default form values; may be extended by the form's defaults.
     * @param formValues Existing form values.
     */
    public static final FormData getFormData(final Context context, final HashMap<String, String> formProperties,
            final HashMap<String, String> defaultFormValues, final HashMap<String,String> formValues)
        throws FormOperationException
    {
        final GetFormDataFormOperation operation = new GetFormDataFormOperation(context, formProperties, defaultFormValues, formValues);
        operation.run();
        return operation.getFormData();
    }

    /**
     * Runs a {@link CollectFormFieldDependenciesFormOperation} and returns the collected
     * field dependencies.
     *
     * @param context The current context.
     * @param formProperties The properties configured for the form.
     */
    public static final HashMap<String, ArrayList<String>> getFormFieldDependencies(final Context context,
            final HashMap<String, String> formProperties) throws FormOperationException
    {
        final CollectFormFieldDependenciesFormOperation operation = new CollectFormFieldDependenciesFormOperation(context, formProperties);
        operation.run();
        return operation.getDependencies();
    }

    /**
     * Creates the client schema by visiting the definition's schema, creating
     * equivalent {@link com.bralatix.gwt.forms.client.FieldDefinition field} and
     * {@link com.bralatix.gwt.forms.client.FieldGroupDefinition field groups}.
     */
    public static final com.bralatix.gwt.forms.client.Schema createSchema(final Context context, final FormDefinition_ definition) {
        final com.bralatix.gwt.forms.client.Schema schema = new com.bralatix.gwt.forms.client.Schema();
        schema.elements = new ArrayList<>();
        schema.props = new HashMap<>();

        final com.bralatix.sdk.data.schema.Schema sourceSchema = definition.getSchema();
        sourceSchema.getProperties().copyTo(schema.props);
        sourceSchema.visit(new RpcSchemaTransformationVisitor(context, schema, definition));
        return schema;
    }

    /**
     * Converts a field described by a ViewData back into a {@link Field} instance.
     *
     * @see #getFieldConfiguration(ViewData)
     */
    public static final Field getFieldFromViewData(final ViewData data) {
        return new Field(getFieldConfiguration(data));
    }

    /**
     * Saves a personal draft for the NewEntry. If the NewEntry was created by a form, runs
     * the matching {@link SaveDraftDataFormOperation}; otherwise saves the draft through
     * {@link NewEntry#savePersonalDraft()}.
     *
     * @return the saved draft
     *
     * @see NewEntry#savePersonalDraft()
     */
    public static final PersonalDraft saveDraft(final PersonalDraft draft, final NewEntry sdkNewEntry)
        throws PersonalDraftDataModificationException, AuthenticationException, FormOperationException
    {
        // The context is taken from the NewEntry, so a null NewEntry is rejected here before
        // anything else.
        Objects.requireNonNull(sdkNewEntry, "NewEntry");
        final Context context = sdkNewEntry.getContext();

        final SaveDraftDataFormOperation operation = createSaveDraftDataFormOperationForClassicForm(sdkNewEntry);
        if (operation == null) {
            // With no form-based operation, the NewEntry saves the draft directly and its result
            // is converted for RPC.
            return RpcFactory.createPersonalDraft(context, sdkNewEntry.savePersonalDraft());

        } else {
            operation.run();
            return operation.getResult().saved;
        }
    }

    /**
     * If the NewEntry's entry class has a form for new entries (or for comments, if the
     * NewEntry has a {@link NewEntry#getCommentTargetId() comment target}), returns a
     * {@link SaveDraftDataFormOperation} configured with the matching form values.
     *
     * @param sdkNewEntry non-null
     *
     * @return a new {@link SaveDraftDataFormOperation} for {@link #saveDraft(PersonalDraft, NewEntry)}
     *      to run, or <b>null</b> if the NewEntry does not represent a form-based operation.
     *
     * @see #saveDraft(PersonalDraft, NewEntry)
     */
    public static final SaveDraftDataFormOperation createSaveDraftDataFormOperationForClassicForm(final NewEntry sdkNewEntry)
            throws FormOperationException
    {
        Objects.requireNonNull(sdkNewEntry, "NewEntry");
        final EntryClass entryClass = sdkNewEntry.getEntryClass();
        final TractionId targetId = sdkNewEntry.getCommentTargetId();

        final FormFactory formFactory;
        // A comment target selects the comment form; without one the new-entry form is used.
        if (targetId == null) {
            formFactory = entryClass.getNewEntryFormFactory();
            if (formFactory == null) {
                Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()), "This entry class does not have an associated new entry FormFactory");
                return null;
            }
        } else {
            formFactory = entryClass.getCommentFormFactory();
            if (formFactory == null) {
                Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()), "This entry class does not have an associated comment FormFactory");
                return null;
            }
        }
        // Only EntryFormFactory forms can be saved as classic drafts.
        if (!(formFactory instanceof EntryFormFactory)) {
            Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()), "This entry class does not have an associated new entry FormFactory");
            return null;
        }

        final Context context = sdkNewEntry.getContext();
        final HashMap<String, String> formProperties = new HashMap<>();
        formProperties.put("form", formFactory.getName());

        if (targetId != null) {
            // The comment target is passed as the "comment_fqid" form property in string form.
            formProperties.put("comment_fqid", NativeTypeConversion.longToString(targetId.getFqid()));
            // A default title is applied for comments before their values are collected.
            sdkNewEntry.tryToEnsureDefaultTitle();
        }

        final HashMap<String, String> formValues = getFormValuesForSaveDraftDataOperation(sdkNewEntry, formProperties);
        if (formValues == null) {
            Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()), "Can't resolve an AbstractEntrySource or ClassicEntrySource for this operation");
            return null;
        }

        // The existing personal draft of the NewEntry, if any, is passed so this save updates it.
        return new SaveDraftDataFormOperation(context, formProperties, formValues, RpcFactory.createPersonalDraft(context, sdkNewEntry.getPersonalDraft()), false);
    }

    /**
     * Runs a {@link GetFormDataFormOperation} for the form and lets the first applied
     * {@link AbstractEntrySource} or {@link ClassicEntrySource} fill in the form values
     * from the NewEntry.
     *
     * @return the form values, or <b>null</b> if no such data source was applied.
     */
    private static final HashMap<String, String> getFormValuesForSaveDraftDataOperation(final NewEntry sdkNewEntry, final HashMap<String, String> formProperties) throws FormOperationException {
        // This runs with empty defaults and values only to learn which data sources the form
        // applies.
        final GetFormDataFormOperation get = new GetFormDataFormOperation(sdkNewEntry.getContext(), formProperties, new HashMap<String, String>(), new HashMap<String, String>());
        get.run();
        // The first matching source fills the values, and any later sources are ignored.
        for (final DataSource source : get.getAppliedDataSources()) {
            if (source instanceof AbstractEntrySource) {
                final AbstractEntrySource entrySource = (AbstractEntrySource) source;
                final HashMap<String, String> formValues = new HashMap<>();
                entrySource.populateFormForClassicSaveDraft(sdkNewEntry, formValues);
                return formValues;

            } else if (source instanceof ClassicEntrySource) {
                final ClassicEntrySource classicEntrySource = (ClassicEntrySource) source;
                final HashMap<String, String> formValues = new HashMap<>();
                classicEntrySource.populateFormForClassicSaveDraft(sdkNewEntry, formValues);
                return formValues;
            }
        }
        return null;
    }


    /**
     * Converts a view data object into a field configuration, using its properties and
     * any children.
     *
     * @throws ConfigurationException if the view data has no name.
     */
    private static final Configuration getFieldConfiguration(final ViewData data) {

        // Start with properties.
        final Map<String, String> map = new HashMap<>(data.getProperties());

        // The name of a field matters.
        final String name = data.getProperty("name", data.getName());
        if (StringUtils.isBlank(name)) {
            throw new ConfigurationException("This field (from a ViewData) had no name property.");
        }

        // Now build the configuration from the map.
        final Configuration baseConfig = ServerConfiguration.getInstance().createConfiguration(name, map);

        // Finally handle children, if there are any.
        final ArrayList<ViewData> children = data.getChildren();
        // The child configuration takes precedence, and baseConfig supplies the defaults beneath
        // it.
        if (children.isEmpty()) {
            return baseConfig;
        } else {
            return createChildrenConfiguration(name, data.getChildren()).withDefaults(baseConfig);
        }
    }

    /**
     * Creates a configuration holding each child's properties and output text under a
     * "child" + index namespace.
     */
    private static final Configuration createChildrenConfiguration(final String name, final ArrayList<ViewData> children) {

        // Create child configurations so we can record state
        final Map<String, String> childPropertiesMap = new LinkedHashMap<>();
        final GetPutProperty childProperties = SimpleProperties.asGetPutProperty(childPropertiesMap);

        // Add the children.
        for (int i = 0; i < children.size(); i++) {
            final ViewData child = children.get(i);
            // For example, the third child is stored under the "child2" namespace, such as
            // "child2.text".
            final GetPutProperty childNs = childProperties.getNamespace("child" + i);

            // Going to copy the properties over, and then ensure we include the output
            childNs.copyFrom(child.getProperties());
            final String text = child.getOutput();
            // The output is added as "text" after the copied properties, so it replaces a "text"
            // property the child already had.
            if (text != null) {
                childNs.putProperty("text", text);
            }
        }

        return ServerConfiguration.getInstance().createConfiguration(name, childPropertiesMap);
    }
}
