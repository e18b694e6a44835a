package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves some useful URL from the SDK.
 * <p/>
 * Currently implements two modes:
 * <ul>
 *  <li>{@link Type#INSTALL} : Alters the URLGEN of viewing the clientsetup to 
 *  serve up the appropriate version of the XPI.
 *  </li>
 *  <li>{@link Type#CONFIGURE} : Returns the configure URL appropriate to save
 *  settings for the given TIP extension and version.</li>
 * </ul>
 */
public final class UrlUrlgenTIP extends Tag
{

	/*--------------------------------------------------- Instance Members */

    public static final String PROP_NAME_TYPE = "type";

    /**
     * The types of URL we support retrieving from the SDK.
     */
    private static enum Type
    {

        /**
         * The type of URL intended to download and install the TIP.
         */
        INSTALL,

        /**
         * The type of URL intended to configure a TIP installation.
         */
        CONFIGURE;

        /**
         * The attributeName argument is not read; the type always comes from the "type" property.
         * Matching goes through enumFromString, so blank and unknown values fail at construction.
         */
        public static final Type loadValidatedType(Configuration configuration, String attributeName)
        {
            String valueString = configuration.getProperty(PROP_NAME_TYPE);
            if (StringUtils.isBlank(valueString))
            {
                throw ConfiguredElement.missingOrBlankRequiredPropertyException(configuration, PROP_NAME_TYPE);
            }

            Type type = ObjectsUtil.enumFromString(Type.class, valueString, null);
            if (type == null)
            {
                throw new ConfigurationException("Unrecognized type= value '"+valueString+"'.");
            }
            return type;
        }
    }

    private final Type type;

	/*--------------------------------------------------------- Constructor */

    public UrlUrlgenTIP(Configuration configuration)
    {
        super(configuration);

        // An invalid type fails when the tag is configured, not when it is evaluated.
        type = Type.loadValidatedType(configuration, PROP_NAME_TYPE);
    }

	/*--------------------------------------------------- Public Interface */

    /**
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        Context context = scope.getContext();
        // Settings are fetched for both modes although only CONFIGURE uses them.
        PublisherClientSettings clientSettings = context.getPersonal().getPublisherClientSettings();

        switch (type)
        {

        /*--------------------------------------------- INSTALL */

            case INSTALL:
                // The current URL is copied so setting packageid does not alter the request's own
                // URL.
                TractionUrl url = context.getUrl().copy();

                // Serves the package named by install_packageid, the TIP2 XPI by default.
                url.setParameter("packageid", SimpleProperties.loadString(getConfiguration(), "install_packageid", "TIP2"));

                // The copied URL keeps its other parameters and is redirected to the clientsetup
                // view.
                out.print(url.getUrlGenerator().view("clientsetup"));

                break;

            /*--------------------------------------------- CONFIGURE */

            case CONFIGURE:
                out.print(clientSettings.getConfigureUrl());
                break;
        }
    }

}
