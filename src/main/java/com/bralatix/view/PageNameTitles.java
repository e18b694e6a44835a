package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.text.MessageFormat;

/**
 * This will resolve a pagename as the page title.
 */
public class PageNameTitles extends TitleProvider {

    /** title pattern is an optional string for the HTML title */
    public static final String TITLE_PATTERN = "titlepattern";

    ////////////////////////////////////////////////////////////

    // this is a msg format string, for the name
    private final String titlePattern_;

    ////////////////////////////////////////////////////////////

    public PageNameTitles(ViewAssembly view) {
        super(view);

        titlePattern_ = viewConfig().getProperty(TITLE_PATTERN);
    }

    /////////////////////////////////////////////////////////////

    /**
     * Uses the page name from the URL as the HTML title.
     */
    @Override
    public String getHtmlTitle() {
        String pageNameString = getPageName();
        // A missing "name" URL parameter gives the localized error text, not null.
        if (pageNameString == null) {
            return i18n.core("Error");
        }

        if (titlePattern_ != null) {
            // The raw URL value is {0}; without a pattern it is returned as is.
            return MessageFormat.format(titlePattern_, pageNameString);
        }

        return pageNameString;
    }

    /**
     * We don't have a page title
     */
    @Override
    public String getPageTitle() {
        return null;
    }

    ////////////////////////////////////////////////////////////

    public String getPageName() {
        return context.getUrl().getParameter("name");
    }
}
