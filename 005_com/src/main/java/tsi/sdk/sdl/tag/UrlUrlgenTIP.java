/*
 * Prints one of two URLs chosen by the type property of the tag's configuration. For install, the
 * request URL with a packageid parameter is rendered as the clientsetup view. For configure, the
 * client settings give a configure URL for the context user. Any other type prints nothing.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.ClientSettings;
import tsi.sdk.Context_;

public final class UrlUrlgenTIP extends Tag {

  public UrlUrlgenTIP(Configuration config) {
    super(config);
  }

    public static final String PROP_NAME_TYPE = "type";//which url to generate

    public static final String TYPE_INSTALL = "install";//plugin url
    public static final String TYPE_CONFIGURE = "configure";//plugin url

    /**
     * Loaded on the first eval and reused afterwards; the empty-string default matches neither
     * type, so the tag then prints nothing.
     */
    protected volatile String type = null;

    @Override
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        if (type == null) type = SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE, "");

        Context_ ctx = (Context_) scope.getContext();
        // Client settings are fetched on every eval but only the configure branch uses them.
        ClientSettings cs = ctx.req.getClientSettings(ctx.res);
        if (TYPE_INSTALL.equals(type)) {
            TractionUrl url = ctx.getUrl().copy();
            // The package id comes from the install_packageid configuration property, defaulting
            // to "TIP2".
            url.setParameter("packageid", SimpleProperties.loadString(getConfiguration(), "install_packageid", "TIP2"));
            out.print(url.getUrlGenerator().view("clientsetup"));
        }
        else if (TYPE_CONFIGURE.equals(type)) {
            out.print(cs.getConfigureUrl(ctx.getUser().getName()));
        }

        return;
    }
}
