package com.bralatix.sdk.token;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.props.ConfigurationLocator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.FieldTag;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for entry fields: extracts the value of an entry property and integrates it
 * with its token renderer, filter searches and differences.
 */
@Beta
public abstract class EntryField extends ConfiguredElement {

    /**
     * Retrieve the text value of this field for the given entry.
     *
     * @param context The call context
     * @param entry The entry from which the value should be extracted
     * @return The text value of this field
     */
    public abstract String getValue(Context context, Entry entry);

    /**
     * Check if the given entry matches the given filter search term value for this field.
     *
     * <p>
     * The default implementation checks the required custom entry type and then compares
     * the value with {@link #getValue(Context, Entry)} ignoring case.
     *
     * @param context the call context
     * @param entry the entry to check
     * @param filterSearchTermValue the value to match
     *
     * @return true if the entry matches the given <code>value</code> for this field
     */
    public boolean matches(Context context, Entry entry, String filterSearchTermValue) {
        if (!matchesRequiredCustomType(entry)) {
            return false;
        }
        // Null-safe comparison that ignores case; a null term matches only a null value.
        return StringUtils.equalsIgnoreCase(filterSearchTermValue, getValue(context, entry));
    }

    /**
     * <p>
     * Transform a filter search term value to its canonical version. This might be needed
     * when multiple filter search term values (with slightly different representations)
     * refer to the same entries (e.g. values that differ only by case, if that filter
     * field is not case sensitive). The default implementation returns the given value
     * directly.
     *
     * </p>
     * Implementations should guarantee that
     * {@code getCanonicalFilterSearchTermValue(filterSearchTermValue).equals(getCanonicalFilterSearchTermValue(getCanonicalFilterSearchTermValue(filterSearchTermValue)))}.
     *
     *
     * @param context the call context
     * @param filterSearchTermValue the value to transform
     *
     * @return the canonical version of the filter search term
     */
    public String getCanonicalFilterSearchTermValue(Context context, String filterSearchTermValue) {
        return filterSearchTermValue;
    }

    /**
     * Converts a filter search term form field value to the filter search term value used
     * to perform the search. The default implementation returns the given value.
     *
     * @param context the call context
     * @param filterSearchTermFormFieldValue the form field value
     */
    public String getFilterSearchTermValueFromFormFieldValue(Context context, String filterSearchTermFormFieldValue) {
        return filterSearchTermFormFieldValue;
    }

    /**
     * Returns the display value for the given filter search term value, or
     * {@link #FILTER_SEARCH_TERM_DISPLAY_VALUE_BLANK} if it is null or empty.
     *
     * @param context the call context
     * @param filterSearchTermValue the filter search term value
     */
    public String getFilterSearchTermDisplayValue(Context context, String filterSearchTermValue) {
        // Null or empty terms are shown as the placeholder so that the display value is never
        // blank.
        return filterSearchTermValue != null && filterSearchTermValue.length() > 0 ? filterSearchTermValue : FILTER_SEARCH_TERM_DISPLAY_VALUE_BLANK;
    }

    public static final String FILTER_SEARCH_TERM_DISPLAY_VALUE_BLANK = "___";

    protected final String getTextRendering(final Context context, final Entry entry) {
        // The "text" renderer set supplies the plain rendering used for differences; with no
        // renderer for this field the result is an empty string.
        EntryFieldRenderer renderer = context.getSdkFactory().getTokenRendererSet("text").getFieldRenderer(getName());
        return renderer == null ? "" : renderer.getRendering(context, entry);

    }

    /**
     * <p>
     * Modify the scope in-place to contain the variables needed to render this entry
     * field. The scope is populated with the variables set up by the field type of the
     * form field that maps to this entry field, if any, and then
     * {@link #modifyScopeForRendererCustom(Scope, Entry, EntryFieldRenderer, GetProperty)}
     * is called.
     * </p>
     *
     * @param scope The scope to modify
     * @param entry The entry containing the values for the field
     * @param renderer The generic renderer for the set that is used to render the field
     * value
     * @param props The rendering properties
     */
    final public void modifyScopeForRenderer(final Scope scope, 
                                             final Entry entry, 
                                             final EntryFieldRenderer renderer,
                                             final GetProperty props) {
        try {
            // Form field setup runs first so that the custom step can override or extend the
            // variables it sets.
            final Field formField = getFormField(scope.getContext(), entry.getEntryClass());
            if (formField != null) {
                FieldTag.setCurrentField(scope, formField);
                formField.getFieldType().modifyScopeForEntryFieldRenderer(scope,
                                                                          formField,
                                                                          entry,
                                                                          renderer);
            }
        }
        catch (ConfigurationException e) {
            Debug.logWarning(Debug.render, e, "Unable to retrieve the form Field for " + this);

        }
        modifyScopeForRendererCustom(scope,
                                     entry,
                                     renderer,
                                     props);
    }


    /**
     * Modify the scope directly before the renderer model is rendered
     * 
     * @param renderer The generic renderer for the set that is used to render the field
     * value
     */
    abstract protected void modifyScopeForRendererCustom(Scope scope, 
                                                         Entry entry, 
                                                         EntryFieldRenderer renderer,
                                                         GetProperty props);

    public final Field getFormField(final Context context, final EntryClass entryClass) throws ConfigurationException {
        return ServerConfiguration.getInstance().getDataFactory().getFieldForEntryField(context,
                                                                                        entryClass,
                                                                                        getName());
    }

    /**
     * Returns true if values of this EntryField can be selected in a filter search. False
     * by default.
     */
    public boolean isFilterSearchSelectable(Context context) {
        // Read from "filter.selectable"; fields default to not selectable.
        return SimpleProperties.loadBoolean(getConfiguration(), PropNamespace.ns(PROP_NAMESPACE_FILTER, "selectable"), false);
    }

    /**
     * Determine whether this field is displayed as a single-value field or a multiple-
     * value field if this field responds to {@link #isFilterSearchSelectable(Context)}
     * with "true".
     * <p>
     * This implementation returns
     * {@code SimpleProperties.loadBoolean(getConfiguration(), PropNamespace.ns(PROP_NAMESPACE_FILTER, "multiple"), true)},
     * e.g. all "value selectable" fields can be single-value or multiple-values, but they
     * are multiple-values by default.
     */
    public boolean isFilterSearchMultiple() {
        return SimpleProperties.loadBoolean(getConfiguration(), PropNamespace.ns(PROP_NAMESPACE_FILTER, "multiple"), true);
    }

    /**
     * Retrieve the configuration object that contains the configuration of the underlying
     * data factory form field object that is associated to this entry field.
     */
    public Configuration getFilterSearchFormFieldConfiguration(Context context) {
        // The configuration can come from the field's own "filter.field" subspace or from the
        // default form field properties.
        return ConfigurationLocator.getSingleConfigurationOrLocator(
                        getName(),
                        getFilterSearchFormFieldConfigurationFromEntryFieldConfigurationSubSpace(),
                        getBaseConfigurationFromDefaultFormFieldProperties(context));
    }

    final protected Configuration getBaseConfigurationFromDefaultFormFieldProperties(Context context) {
        String defaultFormFieldConfigurationName = SimpleProperties.loadString(getConfiguration(),
                                                                               PROP_NAME_FILTER_FIELD_DEFAULT_CONFIGURATION_PROPERTIES_FIELD_NAME,
                                                                               (String)null);
        // The field's own name is used as the fallback only for selectable fields; a blank name on
        // a field that is not selectable is passed on unchanged.
        if (StringUtils.isBlank(defaultFormFieldConfigurationName) && isFilterSearchSelectable(context)) {
            // value selectable fields fall back to the default form field configuration name
            defaultFormFieldConfigurationName = getDefaultFormFieldConfigurationName();
            if (StringUtils.isBlank(defaultFormFieldConfigurationName)) {
                // A selectable field with no usable default name has no base configuration.
                return null;
            }
        }
        return ServerConfiguration.getInstance().getDataFactory().getDefaultFieldProperties(defaultFormFieldConfigurationName);
    }

    protected String getDefaultFormFieldConfigurationName() {
        return getName();
    }

    final protected Configuration getFilterSearchFormFieldConfigurationFromEntryFieldConfigurationSubSpace() {
        return getConfiguration().getSubSpaceConfiguration(PROP_NAMESPACE_FILTER_SEARCH_FORM_FIELD_CONFIGURATION,
                                                           getName());
    }

    private static final String PROP_NAMESPACE_FILTER = "filter";

    /**
     * Optional name of the default form field configuration from which the filter search
     * form field configuration of this field is built.
     */
    private static final String PROP_NAME_FILTER_FIELD_DEFAULT_CONFIGURATION_PROPERTIES_FIELD_NAME = PropNamespace.ns(PROP_NAMESPACE_FILTER,
                                                                                                        "field_default_configuration_name");

    /**
     * A subspace containing the form field configuration used to filter search on this
     * EntryField.
     */
    private static final String PROP_NAMESPACE_FILTER_SEARCH_FORM_FIELD_CONFIGURATION = PropNamespace.ns(PROP_NAMESPACE_FILTER,
                                                                                                             "field");

    /**
     * If present, the expected "custom entry type" of the entries matched against this
     * field.
     */
    private static final String PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE = "required_custom_entry_type";

    /**
     * Optional String property naming a configured "filter group" (see
     * {@link EntryFieldFactory#getFilterGroup(String)}) this field belongs to.
     */
    private static final String PROP_NAME_FILTER_GROUP = "filter_group";

    /**
     * Indicates whether this field supports differences; true by default.
     */
    private static final String PROP_NAME_SUPPORTS_DIFFERENCE = "diff_supported";

    /**
     * If present, the specification of an SDL template used to format the values of the
     * differences of this EntryField.
     * <p>
     * If this property is not set,
     * {@link #getDefaultDiffFormatSdlTemplateSpecification()} is used instead.
     */
    private static final String PROP_NAME_DIFF_VALUE_FORMAT_SDL = "diff_value_format_sdl";


    /**
     * Boolean property passed to the difference computation by the default
     * implementation of
     * {@link #getSupportedDifference(Context, Entry, Entry, Function, GetProperty)}.
     */
    static protected final String PROP_NAME_DIFFS_LIST = "diffs_list";

    public final Difference getDifference(final Context context,
                                          final Entry current,
                                          final Entry previous,
                                          final Function<UTCDisplayDate, String> dateFormatter,
                                          final GetProperty props) {
        // Returns null when differences are not supported, so callers must check for null.
        return supportsDifference() ?
                getSupportedDifference(context,
                                       current,
                                       previous,
                                       dateFormatter,
                                       props)
                : null;
    }

    protected boolean supportsDifference() {
        // Differences are on unless "diff_supported" is set to false; subclasses may override
        // this.
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SUPPORTS_DIFFERENCE, true);
    }

    protected Difference getSupportedDifference(final Context context,
                                                final Entry current,
                                                final Entry previous,
                                                final Function<UTCDisplayDate, String> dateFormatter,
                                                final GetProperty props) {
        // Previous and current are compared as their text renderings, in that order.
        return Diff.computePropertyDiff(getTextRendering(context, previous),
                                        getTextRendering(context, current),
                                        SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_DIFFS_LIST));
    }

    /**
     * Fetches the value of {@link #PROP_NAME_DIFF_VALUE_FORMAT_SDL} property, using
     * {@link #getDefaultDiffFormatSdlTemplateSpecification()} if the property is not set.
     *
     * @return the template specification, or null if it is blank
     */
    public final String getDiffFormatSdlTemplateSpecification() {
        final String templateSpec = SimpleProperties.loadString(getConfiguration(),
                                                                PROP_NAME_DIFF_VALUE_FORMAT_SDL,
                                                                getDefaultDiffFormatSdlTemplateSpecification());
        // A blank template, whether from configuration or from the default, is logged and gives
        // null.
        if (StringUtils.isBlank(templateSpec)) {
            Debug.logWarning("No " + PROP_NAME_DIFF_VALUE_FORMAT_SDL + " property for " + this + ".");
            return null;
        }
        return templateSpec;
    }

    protected String getDefaultDiffFormatSdlTemplateSpecification() {
        return "com.bralatix.sdl.token.feedsummary#format-generic";
    }

    /**
     * Returns the aliases associated with this entry field, read from its configuration.
     */
    public List<String> getAliases() {
        return getAliasesFromConfiguration();
    }

    final protected boolean matchesRequiredCustomType(final Entry entry) {
        final String required = getRequiredCustomEntryType();
        // With no required type configured, every entry passes.
        if (StringUtils.isBlank(required)) {
            return true;
        }
        // When a type is required, an entry with no custom type never matches.
        return Objects.equals(entry.getCustomEntryType(), required);
    }

    protected String getRequiredCustomEntryType() {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE, (String)null);
    }

    @Beta
    public Configuration getFilterGroup() {
        // The filter group name may be null when the property is not set, and it is passed through
        // as is.
        return ServerConfiguration.getInstance().getEntryFieldFactory().getFilterGroup(SimpleProperties.loadString(getConfiguration(),
                                                                                                                   PROP_NAME_FILTER_GROUP,
                                                                                                                   (String) null));
    }
}
