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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FormFactory extends ConfiguredElement
{
    // ---------------------------------------------------
    // constants
    // ---------------------------------------------------

    public static final String PROP_NAMESPACE_SCHEMA = "schema";
    /**
     * Namespace names used in a form factory configuration.
     */
    public static final String PROP_NAMESPACE_FORM = "form";
    public static final String PROP_NAMESPACE_SETUP_FORM_NEXT = "next";

    /**
     * Names of properties naming another form factory, for draft loading and in-place editing.
     */
    private static final String PROP_NAME_LOAD_DRAFT_FORM = "load_draft_form";
    private static final String PROP_NAME_IN_PLACE_EDIT_FORM = "in_place_edit_form";

    // ---------------------------------------------------
    // static instance infrastructure
    // ---------------------------------------------------

    /**
     * Creates an empty and anonymous instance, whose configuration has an empty name and no properties.
     */
    public static final FormFactory createAnonymousEmptyInstance()
    {
        // The configuration has an empty name and no properties, so every property read gets its
        // default.
        FormFactory emptyAnonymous = new FormFactory();

        // create an anonymous configuration object but don't bother wiring to anything -- not even properties set
        emptyAnonymous.setConfiguration(ServerConfiguration.getInstance().createConfiguration("", Collections.emptyMap()));

        return emptyAnonymous;
    }

    protected static final DataFactory dataFactory()
    {
        return ServerConfiguration.getInstance().getDataFactory();
    }

    // --------------------------------------------------------------
    // "factory-like-ness" to wrap the content proc. stuff
    // --------------------------------------------------------------

    /**
     * Default implementation uses the SDL-to-XML schema builder if one can be created, otherwise a
     * schema builder based on this factory's configuration.
     */
    public SchemaBuilder getSchemaBuilder(Context context, GetProperty bootstrapFormProperties, User customNameUser)
    {
        return getDefaultSchemaBuilder(context, bootstrapFormProperties, customNameUser);
    }

    protected final SchemaBuilder getDefaultSchemaBuilder(Context context, GetProperty formProps, User customNameUser) {

        SchemaBuilder builder;

        // Prefers the SDL-to-XML builder; a null result means it does not apply and the configured
        // builder is used instead.
        builder = Sdl2XmlSchemaBuilder.createInstance(context, this, formProps, customNameUser);
        if ( builder != null ) {
            return builder;
        }

        return SimpleConfiguredSchemaBuilder.createInstance(getConfiguration());
    }

    /**
     * Default implementation creates a plain Form for the context and definition.
     */
    public Form createForm(Context context, FormDefinition formDef)
    {
        return new Form(context, formDef);
    }

    /**
     * Gives the list of source factory names from the 'sources' property.
     */
    public List<String> getSources()
    {
        List<String> sources = new ArrayList<String>();
        // Reads the 'sources' list; an unset property leaves it empty.
        SimpleProperties.loadList(getConfiguration(), "sources", sources, 1);
        return sources;
    }

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {

        // never reports any issues

        return false;
    }

    /**
     * Returns the form factory named in the load_draft_form property, or this if none is configured.
     *
     * @return an alternative factory to load draft values into in place of this, or the same if no substitution needed.
     */
    public FormFactory getFormFactoryForDraft() {
        // Never returns null; falls back to this factory.
        return getAlternativeFormFactoryFromPropertyOrThis(PROP_NAME_LOAD_DRAFT_FORM);
    }

    /**
     * Default implementation returns the form factory named in the in_place_edit_form property, or null.
     */
    public FormFactory getFormFactoryForInPlaceEdit()
    {
        // Null when the property is unset, and whatever the data factory returns for an unknown
        // name.
        return getAlternativeFormFactoryFromProperty(PROP_NAME_IN_PLACE_EDIT_FORM);
    }

    /**
     * Gets the factory defined as property <code>propertyName</code> (if available), and
     * returning <code>this</code> as default.
     *
     * @param propertyName
     *
     * @return the alternative factory, or this factory if not present.
     */
    protected final FormFactory getAlternativeFormFactoryFromPropertyOrThis(String propertyName) {

        FormFactory altFormFactory = getAlternativeFormFactoryFromProperty(propertyName);

        // if we didn't get one from the property, assume we want this.
        if ( altFormFactory == null ) {
            return this;
        }

        return altFormFactory;
    }

    /**
     * Gets the factory defined as property <code>propertyName</code> (if available).
     *
     * @param propertyName
     *
     * @return the alternative factory or null.
     */
    protected final FormFactory getAlternativeFormFactoryFromProperty(String propertyName) {

        String formFactoryName = SimpleProperties.loadString(getConfiguration(), propertyName, null);

        if ( formFactoryName == null ) {
            return null;
        }

        // The name is passed to the data factory unchecked, so a misspelled name gives that
        // lookup's result, not this factory.
        FormFactory altEntryClassFactory = dataFactory().getFormFactory(formFactoryName);

        return altEntryClassFactory;
    }

    public boolean isModifiedSince(Context context, Date compareTo)
    {
        DataFactory data = dataFactory();
        // True if either the definition or the layout changed after the given date.
        return data.definitionHasChangedSince(context, this, compareTo) || data.layoutHasChangedSince(context, this, compareTo);
    }
}
