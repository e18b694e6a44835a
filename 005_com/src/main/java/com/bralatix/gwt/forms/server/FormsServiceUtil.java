package com.bralatix.gwt.forms.server;

import com.google.common.collect.ImmutableMap;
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
import com.bralatix.sdk.ConfiguredElement;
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
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.SpecialConfigurationProperty;
import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.ClassicEntrySource;
import tsi.sdk.data.EntryFormFactory;
import tsi.sdk.data.FormDefinition_;

/**
 * Utility methods for the server side of the forms service.
 */
public final class FormsServiceUtil {

    private FormsServiceUtil() {
        // this class is "private"
    }

    /**
     * Allows {@link FieldType.DataProvider}'s to contribute to the form's available field values.
     * 
     * @param context the {@link Context} in which the FormData operation is being executed
     * @param formValues the current best guess at the form values.
     * @param data where the data gets stored
     * @param definition the {@link FormDefinition} representation for the form
     */
    public static final void applyDataProviders(Context context, GetProperty formValues, HashMap<String, ArrayList<ViewContent>> data,
            FormDefinition definition) {
        for (FieldType.DataProvider dp : definition.getFieldDataProviders()) {
            dp.provideFieldData(formValues, data);
        }
    }

    /**
     * Searches through any children of the provided {@link ViewData} and pulls out the attributes with the given name,
     * storing them in a map that uses the name as a key, and the attribute as a value.
     * 
     * For example, if attributeName="value", the return values of this function might look like:
     * ("origin"->"Boston", "destination"->"Cockatrice Bay")
     * 
     */
    public static final void copyFieldAttributes(ViewData html, String attributeName, Map<String, String> map) {
        List<ViewContent> viewContents = html.getContent();
        if (viewContents != null) {
            for (ViewContent c : viewContents) {
                // Every child is cast to ViewData, so any other kind of content here throws a
                // ClassCastException.
                ViewData childData = (ViewData) c;
                String name = childData.getProperty("name");
                String val = childData.getProperty(attributeName);
                // Children without the attribute are skipped, so a value already in the map is
                // kept rather than overwritten with null.
                if (val != null) {
                    // A child with no "name" property is stored under a null key.
                    map.put(name, val);
                }
            }
        }
    }

    /**
     * Searches html for elements named namespace, then loads all the properties in that namespace into the provided map.
     * 
     * e.g. <i>namespace="previous_counts"</i>, the content may look like &lt;previous_counts orders="4"
     * outside_sales ="10"/&gt; and the resulting map might look like ("orders"->"4", "outside_sales"->"10"). Note that
     * these keys/values are neither the name of the child element nor its inner text.
     * 
     */
    public static final void copyNamespacedProperties(ViewData html, String namespace, HashMap<String, String> defaultFormValues) {
        // Only the attributes of the namespace element are read, not the names or inner text of
        // its children.
        GetProperty defaults = RpcFactory.fromGetProperty(html).getNamespace(namespace);
        for (String defaultFieldName : defaults.getPropertyNames()) {
            String defaultValue = defaults.getProperty(defaultFieldName);
            if (defaultValue != null) {
                defaultFormValues.put(defaultFieldName, defaultValue);
            }
        }
    }

    /**
     * Returns the outer form tag for the provided definition as a {@link ViewData} content.
     */
    public static final ViewData renderHtmlForm(Context context, GetProperty properties, FormDefinition_ definition, GetProperty currentFormValues) {
        Configuration config = definition.getFormFactory().getConfiguration();
        String sdlProp = SimpleProperties.loadTrimmedOrNull(config, "sdl");
        if (sdlProp == null) {
            // A form with no "sdl" property has no HTML layout, so the caller gets null rather
            // than an error.
            return null;
        }
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, sdlProp);
        if (!eval.isValid()) {
            throw new ConfigurationException("The " + config.getName() + " form refers to the SDL template or function " + sdlProp
                    + " for its HTML layout, but no such template could be found.");
        }
        Scope scope = eval.newScope();
        // The definition adjusts the scope before "formValues" is set, so a variable of that name
        // set by the definition is replaced by the current values.
        definition.modifyScope(scope);
        scope.setVariable("formValues", currentFormValues);
        try {
            // Only the side effect matters: the template builds a ViewData tree in the scope's
            // globals, which is read next.
            eval.evalIgoringOutput();
        } catch (IOException e) {
            Debug.logError(e, "Failed to generate HTML layout for the " + config.getName() + " form");
            throw new ConfigurationException(
                    "Unexpected failure attempting to generate the layout for the requested form.");
        }
        // The template must leave a ViewData as its current global, usually by wrapping itself in
        // a gwt.rpc.form element.
        ViewData root = scope.getCurrentGlobal(ViewData.class);
        if (root == null) {
            throw new ConfigurationException("The SDL template " + sdlProp + " for the HTML layout of the form "
                    + config.getName()
                    + " did not seem to generate a root ViewData. Did you forget to use <gwt.rpc.form name=\""
                    + config.getName() + "\">?");
        }
        // The caller gets only the "HtmlForm" child of the root, which may be null if the template
        // did not make one.
        return root.getChildByName("HtmlForm");
    }

    /**
     * Applies any override values from the {@link FormDefinition} to the form's attributes (internal or hidden value
     * attributes)
     */
    public static final void applyOverrideValues(FormDefinition definition, GetPutProperty formStore) {
        // Overrides are written straight into the store and replace any value already present for
        // the same key.
        definition.getOverrideValues().forEach(formStore::putProperty);
    }

    /**
     * applyOverrideValues applies any override values supplied by the html form attributes specified on overrides tags
     * of the template itself.
     */
    public static final void applyOverrideValues(ViewData html, GetPutProperty formStore) {
        if (html == null) {
            return;
        }
        HashMap<String, String> formPropertyOverrides = new HashMap<String, String>();
        // Namespaced overrides go in first, so a field's own "override" attribute wins over the
        // same key from the override namespace.
        copyNamespacedProperties(html, "override", formPropertyOverrides);
        copyFieldAttributes(html, "override", formPropertyOverrides);
        formPropertyOverrides.forEach(formStore::putProperty);
    }

    /**
     * Returns the current values, supplemented by defaults from the {@link FormDefinition}.
     */
    public static final HashMap<String, String> applyDefaultValues(FormDefinition definition,
            HashMap<String, String> defaultFormValues) {
        Map<String, String> definitionDefaults = definition.getDefaultValues();
        // When the definition has no defaults, a null map is returned unchanged as null, so
        // callers must accept null.
        if (!definitionDefaults.isEmpty()) { // only allocate a new HashMap if we have to.
            if (defaultFormValues == null) {
                defaultFormValues = new HashMap<>();
            }
            // Definition defaults replace any values already in the map with the same key.
            defaultFormValues.putAll(definitionDefaults);
        }
        return defaultFormValues;
    }

    /**
     * applyDefaultValues applies any default values supplied by the html form attributes specified on defaults tags of
     * the template itself.
     */
    public static final HashMap<String, String> applyDefaultValues(ViewData html, HashMap<String, String> defaultFormValues) {
        if (html == null) {
            // A null map stays null here too; a map is only created once there is HTML to read.
            return defaultFormValues;
        }
        if (defaultFormValues == null) {
            defaultFormValues = new HashMap<String, String>();
        }
        copyNamespacedProperties(html, "default", defaultFormValues);
        // Defaults come from the "default" namespace and then from each field's "value" attribute,
        // so for the same key the field attribute wins.
        copyFieldAttributes(html, "value", defaultFormValues);
        return defaultFormValues;
    }

    /**
     * Delete the draft after a successful setFormData operation.
     */
    public static final void deleteDraftOnSuccessfulSetFormData(Context context, PersonalDraft draft) {
        if (draft == null) {
            return;
        }
        try {
            // A false result is only logged, because a draft that is already gone needs no further
            // action.
            if (context.getPersonal().getPersonalDrafts().deleteDraft(draft.id)) {
                Debug.forms.println("Successfully deleted ", draft.id, " on successful completion of setFormData");
            } else {
                Debug.forms.println("Deletion of ", draft.id, " on successful completion of setFormData failed; ",
                        "was it already deleted?");
            }
        } catch (Exception ex) {
            // no need to let this exception bubble up into the user interface, log and swallow it
            Debug.logError(ex, "Failed to delete the personal draft " + draft.id);
        }
    }

    /**
     * Replaces the "form" property with the name of the form factory that the stored form factory designates for
     * loading drafts, if it has one.
     */
    public static final void modifyFormPropertiesForLoadedDraft(Map<String, String> formProperties) {
        String formFactoryName = formProperties.get("form");
        if (formFactoryName == null) {
            return;
        }
        // The stored name is looked up with no null check, so a name with no factory fails here.
        FormFactory formFactory = ConfigurationManager.getDataFactory().getFormFactory(formFactoryName);
        FormFactory loadDraftFormFactory = formFactory.getFormFactoryForDraft();
        // Without a factory set aside for drafts, the stored "form" property stays as it is.
        if (loadDraftFormFactory == null) {
            return;
        }
        formProperties.put("form", loadDraftFormFactory.getName());
    }

    /**
     * Generates a {@link FormData} instance from the client side form values and associated information.
     */
    public static final FormData getFormData(Context context, HashMap<String, String> formProperties,
            HashMap<String, String> defaultFormValues, HashMap<String, String> formValues) throws FormOperationException {
        GetFormDataFormOperation operation = new GetFormDataFormOperation(context, formProperties, defaultFormValues, formValues);
        operation.run();
        return operation.getFormData();
    }

    /**
     * Collects the field dependencies of the form described by the given form properties.
     */
    public static final HashMap<String, ArrayList<String>> getFormFieldDependencies(Context context,
            HashMap<String, String> formProperties) throws FormOperationException {
        CollectFormFieldDependenciesFormOperation operation = new CollectFormFieldDependenciesFormOperation(
                context, formProperties);
        operation.run();
        return operation.getDependencies();
    }
    
    /**
     * Creates the GWT RPC Schema for a particular form directly from the processed {@link FormDefinition}.
     */
    public static final Schema createSchema(Context context, FormDefinition_ definition) {
        Schema schema = new Schema();
        schema.elements = new ArrayList<>();
        schema.props = new HashMap<>();
        com.bralatix.sdk.data.schema.Schema sourceSchema = definition.getSchema();
        sourceSchema.getProperties().copyTo(schema.props);
        sourceSchema.visit(new RpcSchemaTransformationVisitor(context, schema, definition));
        return schema;
    }

    /**
     * Turns the SDK schema into the client Schema; fields are nested into the innermost open
     * group, and a group stays open until onEndGroup.
     */
    private static final class RpcSchemaTransformationVisitor implements com.bralatix.sdk.data.schema.Schema.Visitor {

        private final Context context;

        private final Schema schema;

        private final FormDefinition_ definition;

        private final Stack<FieldGroupDefinition> groups = new Stack<FieldGroupDefinition>();

        private RpcSchemaTransformationVisitor(Context context, Schema schema, FormDefinition_ definition) {
            this.context = context;
            this.schema = schema;
            this.definition = definition;
        }

        @Override
        public final void onField(Field field) {
            // Fields of the schema that the definition leaves out are never sent to the client.
            if (!definition.containsField(field)) {
                Debug.forms.println("Ignoring field ", field.getName(), " because it is not in the form definition (source = ",
                        definition.getEffectiveSourceName(field), ").");
                return;
            }
            FieldDefinition fieldDef = new FieldDefinition();
            fieldDef.props = new HashMap<String, String>();
            // The INHERITS key is left out of the copy; the keys set below override any copied key
            // with the same name.
            field.getConfiguration().copyTo(fieldDef.props, ImmutableSet.<String> of(SpecialConfigurationProperty.INHERITS.key));
            fieldDef.props.put("name", field.getName());
            FieldType type = field.getFieldType();
            fieldDef.props.put("type", type.getClientFieldType(context, definition, field));
            // Type-specific properties are put last, so they can replace name, type, label or
            // desc.
            fieldDef.props.putAll(type.getOtherClientFieldProperties(context, definition, field));
            String labelText = field.getLabel();
            if (labelText != null) {
                fieldDef.props.put("label", labelText);
            }
            String descText = field.getDescription();
            if (descText != null) {
                fieldDef.props.put("desc", descText);
            }
            boolean required = field.isRequired();
            // Always sent, as "true" or "false", even when the field is not required.
            fieldDef.props.put("required", String.valueOf(required));
            fieldDef.children = new ArrayList<ViewData>();
            String placeholderText = field.getPlaceholderText(context);
            // A placeholder that is blank, such as "  ", is not sent.
            if (!StringUtils.isBlank(placeholderText)) {
                fieldDef.props.put("placeholder_text", placeholderText);
            }
            for (GetProperty child : field.getChildren()) {
                ViewData data = new ViewData(SimpleProperties.getName(child));
                RpcFactory.fromPutProperty(data).putAllProperties(child);
                fieldDef.children.add(data);
            }
            // Only the innermost open group receives the field; outside any group it goes straight
            // to the top level.
            if (groups.isEmpty()) {
                schema.elements.add(fieldDef);
            } else {
                groups.peek().fields.add(fieldDef);
            }
        }

        @Override
        public final void onStartGroup(Configuration groupConfig) {
            FieldGroupDefinition group = new FieldGroupDefinition();
            group.fields = new ArrayList<FieldDefinition>();
            // The name is taken from the group's configuration.
            group.name = groupConfig.getName();
            group.props = new HashMap<String, String>();
            String labelText = SimpleProperties.loadString(groupConfig, "label",
                    SimpleProperties.loadString(groupConfig, "display_name", groupConfig.getName()));
            if (labelText != null) {
                group.props.put("label", labelText);
            }
            // The copy runs after the label is set, so an explicit "label" in the config wins.
            groupConfig.copyTo(group.props, ImmutableSet.<String> of(SpecialConfigurationProperty.INHERITS.key));
            groups.push(group);
        }

        @Override
        public final void onEndGroup() {
            FieldGroupDefinition group = groups.pop();
            // A group that ends with no fields is dropped. A nested group's fields are not added
            // to its parent, so nested groups appear at the top level once they close.
            if (!group.fields.isEmpty()) {
                schema.elements.add(group);
            }
        }
    }

    /**
     * Load the {@link Field} from the {@link ViewData}. This information comes from a system template or function.
     */
    public static final Field getFieldFromViewData(ViewData data) throws ConfigurationException {
        // Copied into a new map, since data.getProperties() may not be modifiable.
        Map<String, String> map = new HashMap<String, String>(data.getProperties()); // may be non-modifiable
        // The element name is used only when there is no "name" property at all; a blank "name"
        // still throws.
        String name = map.getOrDefault("name", data.getName());
        if (StringUtils.isBlank(name)) {
            throw new ConfigurationException("This field (from a ViewData) had no name property.");
        }
        Configuration config = ServerConfiguration.getInstance().createConfiguration(name, map);
        // The configuration is checked on a separate throwaway instance before the returned field
        // receives it.
        ConfiguredElement.testConfiguration(new ViewDataField(data), config);
        ViewDataField ret = new ViewDataField(data);
        ret.setConfiguration(config);
        return ret;
    }

    /**
     * Save a {@link PersonalDraft} sent by the client. All data has been processed already.
     */
    public static final com.bralatix.sdk.edit.PersonalDraft saveDraft(PersonalDraft draft, NewEntry sdkNewEntry)
            throws PersonalDraftDataModificationException, AuthenticationException, FormOperationException {
        Objects.requireNonNull(sdkNewEntry, "NewEntry");
        Context context = sdkNewEntry.getContext();
        // If no classic form operation is available, save the draft via NewEntry
        SaveDraftDataFormOperation operation = createSaveDraftDataFormOperationForClassicForm(sdkNewEntry);
        if (operation == null) {
            sdkNewEntry.saveDraft();
            // NewEntry saves the draft itself, so the draft is read back by the id NewEntry
            // reports.
            return context.getPersonal().getPersonalDrafts().getDraft(sdkNewEntry.getDraftID(), false);
        } else {
            // do it ourselves
            operation.run();
            return context.getPersonal().getPersonalDrafts().saveDraft(operation.createNewPersonalDraft(draft));
        }
    }

    /**
     * Supports the saving of drafts of classic entries. The form values are gathered by the entry data source of the
     * form so that they can be saved as a draft of the {@link NewEntry}.
     * 
     * @param sdkNewEntry the {@link NewEntry} data sharing object is used for both getting and setting form values
     * @return the {@link SaveDraftDataFormOperation} or null if not usable.
     * @throws FormOperationException if something goes wrong
     */
    public static final SaveDraftDataFormOperation createSaveDraftDataFormOperationForClassicForm(NewEntry sdkNewEntry)
            throws FormOperationException {
        Objects.requireNonNull(sdkNewEntry, "NewEntry");
        EntryClass entryClass = sdkNewEntry.getEntryClass();
        TractionId targetId = sdkNewEntry.getCommentTargetId();
        // get the form factory
        FormFactory formFactory;
        // A comment target chooses the comment form factory; otherwise the new entry form factory
        // is used.
        if (targetId == null) {
            formFactory = entryClass.getNewEntryFormFactory();
            if (formFactory == null) {
                Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()),
                        "This entry class does not have an associated new entry FormFactory");
                return null;
            }
        } else {
            formFactory = entryClass.getCommentFormFactory();
            if (formFactory == null) {
                Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()),
                        "This entry class does not have an associated comment FormFactory");
                return null;
            }
        }
        // then constraints
        if (!(formFactory instanceof EntryFormFactory)) {
            Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()),
                    "This entry class does not have an associated new entry FormFactory");
            return null;
        }
        // actually create the operation
        Context context = sdkNewEntry.getContext();
        HashMap<String, String> formProperties = new HashMap<String, String>();
        formProperties.put("form", formFactory.getName());
        if (targetId != null) {
            formProperties.put("comment_fqid", NativeTypeConversion.longToString(targetId.getFqid()));
            // For comments the default title is set up before the form values are collected next.
            sdkNewEntry.tryToEnsureDefaultTitle();
        }
        HashMap<String, String> formValues = getFormValuesForSaveDraftDataOperation(sdkNewEntry, formProperties);
        if (formValues == null) {
            Debug.logInfo(Debug.forms, new IllegalArgumentException(sdkNewEntry.getEntryClass().getName()),
                    "Can't resolve an AbstractEntrySource or ClassicEntrySource for this operation");
            return null;
        }
        return new SaveDraftDataFormOperation(context, formProperties, formValues);
    }

    /**
     * Scans the applied data sources and lets the first entry source fill in the form values of the NewEntry for
     * saving a classic draft. Returns null if there is no such data source.
     */
    private static final HashMap<String, String> getFormValuesForSaveDraftDataOperation(NewEntry sdkNewEntry,
            HashMap<String, String> formProperties) throws FormOperationException {
        // The form runs with empty default and form values only to find out which data sources
        // apply.
        GetFormDataFormOperation get = new GetFormDataFormOperation(sdkNewEntry.getContext(), formProperties,
                new HashMap<String, String>(), new HashMap<String, String>());
        get.run();
        // The first entry source in application order supplies the values, and the sources after
        // it are ignored.
        for (DataSource source : get.getAppliedDataSources()) {
            if (source instanceof AbstractEntrySource) {
                AbstractEntrySource entrySource = (AbstractEntrySource) source;
                HashMap<String, String> formValues = new HashMap<String, String>();
                entrySource.populateFormForClassicSaveDraft(sdkNewEntry, formValues);
                return formValues;
            } else if (source instanceof ClassicEntrySource) {
                ClassicEntrySource classicEntrySource = (ClassicEntrySource) source;
                HashMap<String, String> formValues = new HashMap<String, String>();
                classicEntrySource.populateFormForClassicSaveDraft(sdkNewEntry, formValues);
                return formValues;
            }
        }
        return null;
    }

    /**
     * Used by ViewDataField to decide how special gwt fields should be configured. This special implementation treats
     * all -foo- fields as the SPECIAL_FIELD_TYPE.
     */
    private static final Function<Configuration, FieldType> SPECIAL_FIELD_TYPE_PROVIDER = new Function<Configuration, FieldType>() {

        @Override
        public final FieldType apply(Configuration config) {
            return SPECIAL_FIELD_TYPE;
        }
    };

    private static final FieldType SPECIAL_FIELD_TYPE = new FieldType() {

        @Override
        public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
            return true;
        }
    };

    private static final boolean isSpecialFieldName(String name) {
        // A name must start and end with "-", so "-foo-" matches; the single character "-" also
        // matches.
        if (name != null && name.startsWith("-") && name.endsWith("-")) {
            return true;
        }
        return false;
    }

    /**
     * Represents an html-defined field from our html templates, backed by the {@link ViewData} of its element.
     */
    public static final class ViewDataField extends Field {

        private final ViewData data;

        /**
         * Bypasses all configuration considerations...use with caution.
         */
        private ViewDataField(ViewData data) {
            this.data = data;
        }

        @Override
        protected final Function<Configuration, FieldType> getFieldTypeProvider() {
            if (isSpecialFieldName(data.getProperty("name"))) {
                return SPECIAL_FIELD_TYPE_PROVIDER;
            } // else
            return super.getFieldTypeProvider();
        }

        @Override
        public final Iterable<? extends GetProperty> getChildren() {
            List<GetProperty> ret = new ArrayList<>();
            for (ViewData child : data.getChildren()) {
                ret.add(getStore(child));
            }
            return ret;
        }

        @Override
        public final Iterable<? extends GetProperty> getChildren(String name) {
            List<GetProperty> ret = new ArrayList<>();
            for (ViewData child : data.getChildrenByName(name)) {
                ret.add(getStore(child));
            }
            return ret;
        }

        /**
         * Gives a read-only copy of the child's properties; any output text is added under "text".
         * An attribute named "text" as well would make ImmutableMap's builder throw on the
         * duplicate key.
         */
        private final GetProperty getStore(ViewData forData) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            builder.putAll(forData.getProperties());
            String text = forData.getOutput();
            if (text != null) {
                builder.put("text", text);
            }
            return new MapPropertyStore(forData.getName(), builder.build()).toReadOnly();
        }
    }
}
