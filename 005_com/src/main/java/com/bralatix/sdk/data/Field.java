/*
 * Models one configured form field, reading its attributes (type, source, label, default and
 * override values, preference, tab index, children, placeholder text) from its Configuration on
 * each call rather than holding them in fields. Several accessors fall back in a chain: the
 * explicit configuration first, then the linked entry field resolved through the server's entry
 * field factory, then the field's own name. Default and override values come either from a literal
 * property or from an SDL template, evaluated with a scope that the form definition and then this
 * field fill in. Validation first resolves the FieldType through the overridable provider, and
 * only then runs the subclass checks.
 */
package com.bralatix.sdk.data;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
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
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/** Represents a part of a form. */
public class Field extends ConfiguredElement {

    /**
     * Prepended in getPreferenceName, so a preference named "color" is stored under
     * "form_field_color".
     */
    public static final String USER_PREFERENCE_PREFIX = "form_field_";
    
    public static final String PROP_NAME_SOURCE = "source";
    public static final String PROP_NAME_TYPE = "type";
    protected static final String PROP_NAME_LABEL = "label";
    public static final String PROP_NAME_DEFAULT_VALUE = "value";
    protected static final String PROP_NAME_DEFAULT_VALUE_SDL = "value_sdl";
    protected static final String PROP_NAME_OVERRIDE_VALUE = "override";
    protected static final String PROP_NAME_OVERRIDE_VALUE_SDL = "override_sdl";
    protected static final String PROP_NAME_COOKIE = "cookie";
    protected static final String PROP_NAME_REQUIRED = "required";
    protected static final String PROP_NAME_TAB_INDEX = "tabindex";
    protected static final String PROP_NAME_PLACEHOLDER_TEXT = "placeholder_text";
    public static final String PROP_NAME_ENTRY_FIELD_NAME = "entry_field";

    public static final String PROP_NAME_PREFERENCE = "preference";
    public static final String PROP_NAME_PREFERENCE_NAME = "preference_name";

    protected static final String PROP_NAMESPACE_CHILD = "child";

    private static final String VAR_FIELD_NAME = "field.name";
    private static final String VAR_FIELD_LABEL = "field.label";
    private static final String VAR_FIELD_DESCRIPTION = "field.description";

    /**
     * Produces "name: [configuration]", relying on the configuration's own toString for the
     * bracketed part.
     */
    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append(getName());
        ret.append(": [");
        ret.append(getConfiguration());
        ret.append("]");
        return ret.toString();
    }

    // -----------------------------------------------------
    // configuration infrastructure
    // -----------------------------------------------------

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // first, attempt to resolve the field type; if that fails then that's all we're doing
        try
        {
            // The default provider throws ConfigurationException when the type is missing or
            // unknown, and an overriding provider might return null instead; both cases end in the
            // catch below.
            FieldType fieldType = getFieldTypeProvider().apply(config);

            // Turning null into an exception makes a provider that returns nothing get reported
            // the same way as one that throws.
            if (fieldType == null)
            {
                // cause same handler to catch/report
                throw new ConfigurationException(config.getName() + " Field: no FieldType returned by provider.");
            }
        }
        catch (RuntimeException e)
        {
            String error = config.getName() + " Field: FieldType could not be resolved";
            errorStream.println(error + ": " + e.getMessage());
            Debug.logWarning(Debug.forms, e, error);
            // True means problems were written to errorStream; custom validation is skipped
            // whenever the type cannot be resolved.
            return true;
        }

        return validateConfigurationCustom(config, errorStream);
    }

    // -----------------------------------------------------
    // public accessors
    // -----------------------------------------------------

    /** The display name is the one from the configuration if present, otherwise
     * the display name of the entry field (if available), otherwise the name.
     */
    @Override
    public String getDisplayName()
    {
        // The supplier passed here yields the entry field's display name or, if that is missing or
        // blank, getName().
        return getDisplayNameFromConfigurationOrOther(this::getDisplayNameFromEntryField);
    }
    
    @Override
    public String getDescription() {
        // Only a null configured description falls through, so an empty configured value is
        // returned as is, whereas a blank entry field description is skipped.
        String fromConfig = super.getDescription();

        if ( fromConfig != null ) {
            return fromConfig;
            
        }

        EntryField entryField = getEntryField();

        if ( entryField != null ) {
            String fromEntryField = entryField.getDescription();
            
            if ( !StringUtils.isBlank(fromEntryField) ) {
                return fromEntryField;
            }            
        }

        return null;
    }

    /**
     * The type is resolved anew on each call; with the default provider a missing or unknown type
     * throws ConfigurationException rather than returning null.
     */
    public final FieldType getFieldType()
    {
        return getFieldTypeProvider().apply(getConfiguration());
    }

    public final EntryField getEntryField()
    {
        // A missing or blank entry_field returns null without consulting the entry field factory.
        String entryFieldName = SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_FIELD_NAME, "");
        if (StringUtils.isBlank(entryFieldName))
        {
            return null;
        }

        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(entryFieldName);
    }

    /**
     * @return can be null
     */
    public String getDeclaredDataSourceName()
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_SOURCE);
    }
    
    public boolean isRequired() {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_REQUIRED);
    }

    public String getLabel()
    {
        // As in getDescription, only a null configured label falls through; a blank entry field
        // short name is skipped in favour of getShortDisplayName().
        String fromConfig = SimpleProperties.loadString(getConfiguration(), PROP_NAME_LABEL);

        if ( fromConfig != null ) {
            return fromConfig;
        }

        EntryField entryField = getEntryField();

        if ( entryField != null ) {            
            String fromEntryField = entryField.getShortDisplayName();

            if ( !StringUtils.isBlank(fromEntryField) ) {
                return fromEntryField;
            }
        }

        return getShortDisplayName();
    }

    public String getDefaultValue(Context context, FormDefinition definition)
    {
        // A literal value wins over value_sdl even when both are set, and an empty literal is
        // returned as is.
        String defaultValue = SimpleProperties.loadString(getConfiguration(), PROP_NAME_DEFAULT_VALUE);

        if (defaultValue != null)
        {
            return defaultValue;
        }

        String sdlTemplate = SimpleProperties.loadString(getConfiguration(), PROP_NAME_DEFAULT_VALUE_SDL);

        if (sdlTemplate == null)
        {
            return null;
        }

        // The template is compiled on each call; an invalid template yields null rather than an
        // error.
        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
        if (sdlEval.isValid())
        {
            Scope scope = sdlEval.getScope();
            // The form definition fills the scope first and this field second, so this field's
            // variables are applied last before evaluation.
            definition.modifyScope(scope);
            this.modifyScope(scope);

            return sdlEval.eval();
        }

        return null;
    }

    public String getOverrideValue(Context context, FormDefinition definition)
    {
        // Same precedence and evaluation as getDefaultValue, but read from override and
        // override_sdl.
        String overrideValue = SimpleProperties.loadString(getConfiguration(), PROP_NAME_OVERRIDE_VALUE);

        if (overrideValue != null)
        {
            return overrideValue;
        }

        String sdlTemplate = SimpleProperties.loadString(getConfiguration(), PROP_NAME_OVERRIDE_VALUE_SDL);

        if (sdlTemplate == null)
        {
            return null;
        }

        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
        if (sdlEval.isValid())
        {
            Scope scope = sdlEval.getScope();
            definition.modifyScope(scope);
            this.modifyScope(scope);

            return sdlEval.eval();
        }

        return null;
    }

    public String getDefaultValueCookieNames()
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_COOKIE);
    }

    public boolean isPreference()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_PREFERENCE);
    }

    /**
     * preference_name defaults to the field name, so a field "color" with no preference_name
     * yields "form_field_color".
     */
    public String getPreferenceName()
    {
        // name of the system property to hold the preference value
        return USER_PREFERENCE_PREFIX + SimpleProperties.loadString(getConfiguration(), PROP_NAME_PREFERENCE_NAME, getName());
    }

    /**
     * Returns -1 if no explicit tab index requested.
     */
    public int getRequestedTabIndex()
    {
        // A missing tabindex gives the -1 sentinel.
        return SimpleProperties.loadInt(getConfiguration(), PROP_NAME_TAB_INDEX, -1);
    }
    
    public Iterable<? extends GetProperty> getChildren()
    {
        // Children are loaded from the child namespace into a new list on each call.
        List<GenericComplexProperty> list = new ArrayList<GenericComplexProperty>();
        ComplexPropertyList.loadList(PROP_NAMESPACE_CHILD, getConfiguration(), GenericComplexProperty.class, list);
        return list;
    }

    /**
     * @param name the child name, or null to return any
     *
     * @return the children or empty
     */
    public Iterable<? extends GetProperty> getChildren(String name)
    {
        Iterable<? extends GetProperty> all = getChildren();

        if (name == null)
        {
            return all;
        }
        else
        {
            // Matches children whose "name" property equals the requested name.
            final GetPropertySpecificValuesFilter filter = new GetPropertySpecificValuesFilter("name",
                                                                         Collections.singleton(name), true);
            // Iterables.filter returns a lazy view, so the filter runs only as the caller
            // iterates, once per iteration.
            return Iterables.filter(all, new Predicate<GetProperty>() {
                @Override
                public boolean apply(GetProperty child) {
                    return filter.test(child);
                }

            });
        }
    }

    public final String getPlaceholderText(Context context)
    {
        Configuration placeholderTextConfig = getConfiguration().getNamespace(PROP_NAME_PLACEHOLDER_TEXT);

        // see if there's static set
        String staticText = SimpleProperties.loadString(placeholderTextConfig, null);

        // A non-blank static value in the placeholder_text namespace takes precedence over any
        // store lookup.
        if (!StringUtils.isBlank(staticText))
        {
            return staticText;
        }
        
        // check for an object store lookup property
        String storeType = SimpleProperties.loadString(placeholderTextConfig, "store_type");
        // The store lookup needs both store_type and property_name to be non-blank; if either is
        // missing the result is null.
        if (StringUtils.isBlank(storeType))
        {
            return null;
        }

        String propName = SimpleProperties.loadString(placeholderTextConfig, "property_name");
        if (StringUtils.isBlank(propName))
        {
            return null;
        }

        // Reads the named property from the requested object of the given store type in this
        // context, which may itself be null.
        return SimpleProperties.loadString(SimpleProperties.getRequestedObjectProperties(context, storeType), propName);
    }

    // ----------------------------------------
    // var modifications
    // ----------------------------------------

    public final void modifyScope(Scope scope)
    {
        // Registers this field as the current Field and exposes its name, label and description; a
        // null label or description becomes "" through defaultString.
        scope.setCurrent(Field.class, this);
        scope.setVariable(VAR_FIELD_NAME, getName());
        scope.setVariable(VAR_FIELD_LABEL, StringUtils.defaultString(getLabel()));
        scope.setVariable(VAR_FIELD_DESCRIPTION, StringUtils.defaultString(getDescription()));
    }

    // -----------------------------------------------------
    // extensible API
    // -----------------------------------------------------

    protected boolean validateConfigurationCustom(Configuration config, PrintWriter errorStream)
    {
        // Base version reports no issues; it runs only after the FieldType has resolved.
        return false;
    }

    /**
     * Both getFieldType and validateConfiguration go through this, so overriding it changes how
     * the type is resolved everywhere.
     */
    protected Function<Configuration, FieldType> getFieldTypeProvider()
    {
        return defaultFieldTypeProvider;
    }

    // -----------------------------------------------------
    // internal
    // -----------------------------------------------------

    protected final Function<Configuration, FieldType> defaultFieldTypeProvider =
        new Function<Configuration, FieldType>() {

            @Override
            public final String toString() {
                // Includes Field.this, so the text carries the owning field's name and
                // configuration.
                return "default FieldType provider for " + Field.this;
            }

            @Override public final FieldType apply(Configuration config)
            {
                // The type is read from the configuration passed in, not getConfiguration(), so
                // validation can check a configuration before it is set.
                String typeName = SimpleProperties.loadString(config, PROP_NAME_TYPE);

                if (StringUtils.isBlank(typeName))
                {
                    // A blank type throws here; validateConfiguration catches and reports it,
                    // while getFieldType lets it propagate to the caller.
                    throw new ConfigurationException(config.getName() + " field's "
                            + PROP_NAME_TYPE + " property was missing or empty.");
                }

                // Unknown names give null from the data factory, which becomes an exception naming
                // the bad type.
                FieldType type = ServerConfiguration.getInstance().getDataFactory().getFieldType(typeName);
                if (type == null)
                {
                    throw new ConfigurationException(config.getName() + " field's "
                            + PROP_NAME_TYPE + " property referred to unknown FieldType '" + typeName + "'.");
                }

                return type;
            }

        };

    /**
     * Falls back to getName() when there is no entry field or its display name is blank, so the
     * result is never taken from a blank value.
     */
    private final String getDisplayNameFromEntryField()
    {
        EntryField entryField = getEntryField();
        if (entryField != null)
        {
            String fromEntryField = entryField.getDisplayName();
            if ( !StringUtils.isBlank(fromEntryField) ) {
                return fromEntryField;
            }
        }
        return getName();
    }


}
