package com.bralatix.gwt.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints out the initial state location (e.g., /home) for the current view.
 * <p>
 * The view config property <code>gwtstate</code>, if present, will always be used as the initial state.
 * Otherwise the configured default (<code>/home</code> if unset) is printed, followed by
 * <code>&amp;rs=</code> and the user's start page if that is not a default start page.
 */
public final class GwtInitialState extends Tag {
    
    /**
     * Blank values and the front-page and home tokens count as default start pages, so no rs
     * suffix is printed for them.
     */
    private static final boolean isValidNonDefaultStartPageRs(String startPageRs) {
        boolean valid;
        switch (StringUtils.trimToEmpty(startPageRs)) {
        case "":
        case "frontpage":
        case "fp":
        case "home":
        case "h":
            valid = false;
            break;
        default:
            valid = true;
            break;
        }
        return valid;
    }

    private String defaultBaseStartPageToken;

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Read once per configuration; "/home" when unset.
        defaultBaseStartPageToken = SimpleProperties.loadString(config, "default", "/home");
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String fromViewConfig = SimpleProperties.loadString(
                scope.getContext().getViewAssembly().getConfiguration(), "gwtstate", null);
        // A gwtstate value replaces the whole output, including any start page suffix.
        if (fromViewConfig != null) {
            out.print(fromViewConfig);
            return;
        }
        out.print(defaultBaseStartPageToken);
        String startPageRs = scope.getContext().getUser().getUserPreferences(scope.getContext()).getStartPage();
        if (isValidNonDefaultStartPageRs(startPageRs)) {
            // For example, default "/home" with start page "tasks" prints "/home&rs=tasks".
            out.print("&rs=");
            out.print(startPageRs);
        }
    }

}
