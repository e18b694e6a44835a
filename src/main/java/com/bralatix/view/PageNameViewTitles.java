package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAssembly;

/**
 * Chronology titles for named pages, using the configured "viewname"
 * as the name.
 */
public class PageNameViewTitles extends ChronologyTitles {

    public static final String VIEWNAME_PROPERTY = "viewname";

    public PageNameViewTitles(ViewAssembly view) {
        super(view);

        // The configured "viewname" overrides the inherited name field, with the localized generic
        // named pages title as fallback.
        name = SimpleProperties.loadString(this.viewConfig(),
                                           VIEWNAME_PROPERTY,
                                           i18n.core("generic_named_pages_html_title"));
    }
}
