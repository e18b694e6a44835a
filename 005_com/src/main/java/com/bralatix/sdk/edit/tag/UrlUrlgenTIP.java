/*
 * Prints one URL chosen by the configured "type" property. The value "install" prints a
 * "clientsetup" view URL built from the request URL with a "packageid" parameter, and "configure"
 * prints the publisher client settings' configure URL. Any other value, including the default
 * empty string, prints nothing. The type is read once in setConfiguration, so eval relies on that
 * call having happened first.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class UrlUrlgenTIP extends Tag
{
    public static final String PROP_NAME_TYPE = "type";

    public static final String TYPE_INSTALL = "install";
    public static final String TYPE_CONFIGURE = "configure";

    /**
     * The field is volatile, so the value written in setConfiguration is visible to any thread
     * that later runs eval.
     */
    private volatile String type;

    @Override
    public final void setConfiguration(Configuration configuration)
    {
        super.setConfiguration(configuration);
        type = SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE, "");
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        Context context = scope.getContext();
        PublisherClientSettings clientSettings = context.getPersonal().getPublisherClientSettings();
        if (TYPE_INSTALL.equals(type))
        {
            final TractionUrl url = context.getUrl().copy();
            final String id = SimpleProperties.loadString(getConfiguration(), "install_packageid", "TIP2");
            url.setParameter("packageid", id);
            out.print(url.getUrlGenerator().view("clientsetup"));
        }
        else if (TYPE_CONFIGURE.equals(type))
            out.print(clientSettings.getConfigureUrl());
    }
}
