/*
 * Offers the tabs registered for one area, named by the "area" configuration property, as the
 * choices of a ConfiguredElementSelect.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Tab;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TabSelect extends ConfiguredElementSelect<Tab> {
    private static final String PROP_NAME_AREA = "area";

    /**
     * Creates a new <code>TabSelect</code> object.
     */
    public TabSelect(final Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Collection<? extends Tab> getElements(Context ctx) {
        // The context is not used; the ServerConfiguration singleton's tab factory supplies the
        // list for the area from getArea().
        final List<Tab> tab = ServerConfiguration.getInstance().getTabFactory().getTabs(getArea());

        // A null list from the factory becomes an empty list, so this method never returns null.
        if (tab == null) {
            return Collections.emptyList();
        }

        return tab;
    }

    /**
     * Protected and not final, so a subclass can choose the area in some other way.
     */
    protected String getArea() {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_AREA);
    }
}
