package tsi.config;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.form.StandardFormParser;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.http.DataParser;

/**
 * Map of all {@link FormParser} classes which can process the form
 * variable in a request.
 */
public final class FormParserFactory extends AbstractConfiguredElementFactory {

    public static final FormParserFactory createInstance(String configDirectoryPath) {
        return new FormParserFactory(configDirectoryPath);
    }

    private FormParserFactory(String configDirectoryPath) {
        super(configDirectoryPath);
        init(configDirectoryPath);
    }

    /**
     * Directory name for forms.
     */
    public static final String FORMS_DIR = "forms";

    /**
     * Name of the standard form. If this form is not found in the system, it will be added
     */
    public static final String STANDARD_FORM = "standard";

    /**
     * Joined with the platform separator, so "config" becomes "config/forms" on Unix-like systems.
     */
    private static final String getFormParserConfigurationDirectoryPath(String configurationDirectoryPath) {
        return configurationDirectoryPath + File.separator + FORMS_DIR;
    }

    private static final String PROP_NAME_FORM_PARSER_CREATOR = "creator";

    /**
     * A new parameters object is built on each call; the "creator" property names the class to
     * instantiate for each form.
     */
    private static final InstanceParameters<FormParserConfig> getFormParserConfigInstanceParameters() {
        return SimplestInstanceParameters.createInstance(PROP_NAME_FORM_PARSER_CREATOR, FormParserConfig.class);
    }

    private final Map<String, FormParserConfig> name2form = new HashMap<String, FormParserConfig>();

    /**
     * Loads all form creator classes
     * 
     * @param configurationDirectoryPath the path to "config"
     * @exception CannotInitializeException the standard form parser configuration could not be loaded
     */
    public final void init(String configurationDirectoryPath) throws CannotInitializeException {
        // Loads every form configuration found under the forms directory into name2form, keyed by
        // form name.
        loader().createConfiguredElements(
                SimplestConfigurationSearchParameters.withDefaultOptions(
                        getFormParserConfigurationDirectoryPath(configurationDirectoryPath)),
                NormalConfigurationCreator.withNoDefaults(),
                FormParserFactory.getFormParserConfigInstanceParameters(),
                name2form);

        // Ensures the standard form always exists, because the fallback lookup in getFormParser
        // relies on it being present.
        if (!name2form.containsKey(STANDARD_FORM)) {
            // Built in memory with only a "class" property, so it works even when no standard form
            // file is configured.
            FormParserConfig standard = loader().createConfiguredElement(
                    STANDARD_FORM,
                    Collections.singletonMap("class",
                            StandardFormParser.class.getName()),
                    NormalConfigurationCreator.withNoDefaults(),
                    FormParserFactory.getFormParserConfigInstanceParameters());
            // A null result means the fallback could not be created, and initialization fails
            // rather than leaving lookups without a default.
            if (standard == null) {
                throw new CannotInitializeException(
                        "The standard FormParser configuration could not be loaded and/or a suitable StandardFormParser "
                                + "could not be validated.");
            } else {
                name2form.put(STANDARD_FORM, standard);
            }
        }
    }

    /**
     * Returns a new {@link FormParser} instance which is appropriate for the incoming request.
     * 
     * @param reqdata the data of the incoming request
     * @return a FormParser, created for the request of the given {@link DataParser}
     */
    public final FormParser getFormParser(DataParser reqdata) {
        // The request's "form" value may be null; the lookup below treats null as an empty name.
        String form = reqdata.getValue("form");
        // The parser is created for this request, so callers get a ready instance.
        return getFormParser(form, reqdata.getRequest());
    }

    /**
     * Returns a new {@link FormParser} instance which is appropriate for the named form (not value of the "form"
     * parameter in the request). Unknown forms fall back to the "standard" form.
     * 
     * @param form the name of the form, from the configuration (<code>form=</code> property in properties file; not the
     * class name of the parser).
     * @param req the request the parser reads
     * @return a FormParser
     */
    public final FormParser getFormParser(String form, TractionRequest req) {
        return getFormParser(form, true, req);
    }

    /**
     * Returns a new {@link FormParser} instance which is appropriate for the named form (not value of the "form"
     * parameter in the request).
     * 
     * @param form the name of the form, from the configuration (<code>form=</code> property in properties file; not the
     * class name of the parser).
     * @param useDefaults if <code>true</code>, if <code>form</code> is not found, the "standard" form will be used.
     * @param req the request the parser reads
     * @return a FormParser, or <code>null</code> if <code>form</code> is not found and defaults are not used
     */
    public final FormParser getFormParser(String form, boolean useDefaults, TractionRequest req) {
        // defaultString turns a null name into "", so HashMap.get is never called with null.
        FormParserConfig creator = this.name2form.get(StringUtils.defaultString(form));
        if (creator == null) {
            if (!useDefaults) {
                return null;
            } else {
                // After init has succeeded this entry is present, so creator is not null here.
                creator = this.name2form.get(STANDARD_FORM);
            }
        }
        return creator.createFormParser(this, req);
    }
}
