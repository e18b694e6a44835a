package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This returns a string suitable for including in the body tag's
 * class list to indicate a given feature.
 * 
 * @see UserAgent
 */
public class UserAgentClass extends Tag {
    public UserAgentClass(Configuration config) {
        super(config);
    }

    /**
     * Output the user-agent classes.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        final UserAgent ua = scope.getContext().getUserAgent();

        // The browser name always comes first, prefixed "ua-", before any optional classes.
        out.print("ua-");
        out.print(ua.getName());

        // Extra classes configured on the user agent are appended only when non-blank after
        // trimming.
        String useragent_class = SimpleProperties.loadString(ua, "useragent_class", null);
        if (useragent_class != null) {
            useragent_class = useragent_class.trim();
            if (useragent_class.length() > 0) {
                out.print(' ');
                out.print(useragent_class);
            }
        }

        // Each feature prints either "ua-x" or "ua-no-x", so stylesheets can match both cases; the
        // defaults differ per feature.
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_tinymce", false), "richtext");
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_html5_file_api", true), "fileapi");
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_fileinput", true), "fileinput");
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_position_fixed_bottom", false), "pos-fixed");
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_touch", false), "touch");
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_rotation", false), "rotation");
        addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_animation", false), "animation");

        // TODO we could continue this pattern to output various bits of
        // configuration (like supports_css_color_scheme, !supports_background, etc) as
        // css classes. ugh, bad pun.
    }

    /**
     * Every class is preceded by a space, which keeps the output a valid class list after the
     * name.
     */
    private void addFeatureClass(final PrintWriter out, final boolean isSupported,
            final String feature) {
        if (isSupported) {
            out.print(" ua-");
        }
        else {
            out.print(" ua-no-");
        }
        out.print(feature);
    }
}
