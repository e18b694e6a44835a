/*
 * Offers as choices the tabs of one area, named by the setting's "area" configuration. A null tab
 * list from the factory becomes an empty list. getArea is protected and the class is not final, so
 * a subclass can choose the area another way.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Tab;

import java.util.Collections;
import java.util.List;

public class TabSelect
    extends ConfiguredElementSelect<Tab>
{
    private static final String PROP_NAME_AREA = "area";

    @Override
    protected final List<? extends Tab> getElements(final Context context)
    {
        final List<Tab> tabs = ServerConfiguration.getInstance().getTabFactory().getTabs(getArea());
        if (tabs == null)
            return Collections.emptyList();
        return tabs;
    }

    protected String getArea()
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_AREA);
    }
}
