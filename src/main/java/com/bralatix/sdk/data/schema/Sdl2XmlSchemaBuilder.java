package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Offloads determination of the schema to SDL templates.
 * </p>
 * The SDL template, when evaluated, must evaluate to XML schema. This XML is
 * loaded and handled via XmlSchemaBuilder.
 */
public final class Sdl2XmlSchemaBuilder implements SchemaBuilder {

    /**
     * Name of the form configuration property that holds the SDL template name.
     */
    public static final String PROP_NAME_XML_SCHEMA_SDL_TEMPLATE = "xml";

    /**
     * Attempt to create a schema builder determined by the form configuration.
     * <p/>
     * Note that this can return null, indicating that the form configuration
     * was incompatible with schemas of this type.
     * </p>
     * The PROP_NAME_XML_SCHEMA_SDL_TEMPLATE property of the form's
     * configuration is checked; if it has a value that is not blank, this
     * value is assumed to be the name of the SDL template that should be used
     * to load the XML for the schema, and a schema builder instance is
     * returned.
     */
    public static final Sdl2XmlSchemaBuilder createInstance(final Context context, final FormFactory form,
            final GetProperty formProps, final User edit) {
        String sdlTemplate = SimpleProperties.loadString(form.getConfiguration(), PROP_NAME_XML_SCHEMA_SDL_TEMPLATE,
                null);
        // A missing, empty or whitespace-only value means this builder does not apply, so null is
        // returned instead of throwing.
        if (!StringUtils.isBlank(sdlTemplate)) {
            return new Sdl2XmlSchemaBuilder(context, form, formProps, edit, sdlTemplate);
        } else {
            return null;
        }
    }

    private final Context context;
    private final FormFactory form;
    private final GetProperty formProps;
    private final User edit;

    private final String sdlTemplate;

    private Sdl2XmlSchemaBuilder(final Context context, final FormFactory form, final GetProperty formProps,
            final User edit, final String sdlTemplate) {
        this.context = context;
        this.form = form;
        this.formProps = formProps;
        this.edit = edit;
        this.sdlTemplate = sdlTemplate;
    }

    /**
     * Builds a schema.
     */
    public final Schema build() throws ConfigurationException {
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
        // A template name that cannot be resolved is reported as a configuration problem with this
        // form, not as an evaluation failure.
        if (!eval.isValid()) {
            throw new ConfigurationException("The " + form.getName() + " form factory configuration refers to the "
                    + "SDL template " + sdlTemplate + ", but no such template could be found.");
        }
        // The current user is set on the scope only when a user is present and valid. Otherwise
        // the scope's current user is left as it is.
        if (edit != null && edit.isValid()) {
            eval.getScope().setCurrentUser(edit);
        }
        // The form properties must be set on the scope before eval, so the template can read them
        // while it runs.
        PropertyProvider.setCurrentGetProperty(eval.getScope(), formProps);
        String xml;
        try {
            xml = eval.eval();
        } catch (Exception e) {
            // Runtime exceptions are passed through unchanged. Only checked exceptions are
            // wrapped, with the form's name added.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new ConfigurationException(
                    "An unexpected error was encountered during evaluation of the SDL template for the "
                            + form.getName() + " form's XML schema.", e);
        }
        // Schemas built from SDL are never marked cacheable, whatever the template produces.
        // Whether the template itself changed is tracked separately by hasChangedSince.
        return XmlSchemaBuilder.getInstance(form, xml, false).build();
    }

    /**
     * Returns whether a schema built using this builder may have changed since
     * the provided date. (This is meaningful to form caching.)
     * <p/>
     * The implementation simply checks the underlying SDL reference used to
     * generate the XML.
     */
    public final boolean hasChangedSince(final Date date) {
        SdlFactory sdl = context.getSdlFactory();
        // Only the template reference's modification time is checked. Changes in data that the
        // template reads are not detected here.
        return sdl.isReferenceModifiedSince(sdl.createReference(sdlTemplate), date);
    }

}
