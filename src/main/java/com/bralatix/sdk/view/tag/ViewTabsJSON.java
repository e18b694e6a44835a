/*
 * Writes each tab's JSON data for the current view to the output in list order. It logs a warning
 * and writes nothing when there is no view or the view returns null for its tabs.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * This serves the tab info for all tabs in a view to the client.
 */
public final class ViewTabsJSON extends Tag {

    public ViewTabsJSON(final Configuration configuration) {
        super(configuration);
    }

    /**
     * get tabs for this view and have them evaluated
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final TractionView view = scope.getContext().getTractionView();
        if (view == null) {
            logWarning(scope,
                    new ConfigurationException("No view."),
                    "No current view to display tabs for");
            return;
        }
        List<? extends Tab> tabsForView = view.getTabs();
        // Only a null tab list is reported; an empty list simply writes nothing.
        if (tabsForView == null) {
            logWarning(scope,
                    new ConfigurationException("No tabs."),
                    view + " does not define any tabs to display");
        } else {
            for (final Tab tab : tabsForView) {
                // Each tab writes its own JSON directly to out; this loop adds no separators or
                // wrapper around them.
                tab.evalJSONData(scope, out);
            }

        }

    }

}
