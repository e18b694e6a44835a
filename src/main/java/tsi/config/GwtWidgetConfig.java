package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.util.log.Debug;

/**
 * Configuration wrapper for Traction GWT widget classes
 */
public final class GwtWidgetConfig extends ConfiguredElement {

    private static final String PROP_NAME_JS = "js";

    private volatile String sdlTemplate;
    private volatile String jsUrlPath;

    /**
     * The widget is set up entirely from its configuration.
     */
    public GwtWidgetConfig(Configuration config) {
        super(config);
        // Both values are cached from the configuration, and either may be null when the
        // property is absent.
        this.sdlTemplate = SimpleProperties.loadString(this.getConfiguration(), "sdl");
        this.jsUrlPath = SimpleProperties.loadString(this.getConfiguration(), GwtWidgetConfig.PROP_NAME_JS);
    }

    /**
     * Returns a compiled template for the <code>&lt;div&gt;</code> containing the GWT component.
     * 
     * @param sdlFactory the SdlFactory used to create the {@link CompiledTemplate}.
     * @return a {@link CompiledTemplate}, or <code>null</code> if there was no <code>sdl=</code> configuration property.
     */
    public final CompiledTemplate getTemplate(SdlFactory sdlFactory) {
        if (this.sdlTemplate == null) {
            return null;
        }
        return sdlFactory.getCompiledTemplate(this.sdlTemplate);
    }

    /**
     * Returns the URL path to the GWT module's JavaScript entry point.
     * 
     * @return the URL path to the GWT module's JavaScript entry point
     */
    public final String getJavascriptUrl() {
        if (this.jsUrlPath == null) {
            return null;
        }
        if (Debug.gwt.enabled()) {
            // When GWT debugging is on, the path is pointed at the pretty subfolder; for example
            // "/html/gwt/app.js" becomes "/html/gwt/pretty/app.js".
            return this.jsUrlPath.replace("/html/gwt/", "/html/gwt/pretty/");
        }
        return this.jsUrlPath;
    }

}
