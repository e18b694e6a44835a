/*
 * Each getter looks its key up in the view assembly's configuration and, when no value comes back,
 * asks a StandardTitles instance built in init for the same title. init has to run before any
 * getter, because both the configuration and the fallback provider stay null until then.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.IOException;

/**
 * Title provider that reads titles from the view configuration, falling back to the standard titles.
 */
public class ConfigTitles extends TitleProvider {

    public static final String HTML_TITLE = "htmltitle";
    public static final String SECTION_TITLE = "sectiontitle";
    public static final String PAGE_TITLE = "pagetitle";

    private Configuration config;
    private StandardTitles standard_ = null;

    @Override
    public void init(Context context) {
        super.init(context);

        config = context.getViewAssembly().getConfiguration();
        // The fallback gets its own init call with the same context, so it is ready before any
        // getter can delegate to it.
        standard_ = new StandardTitles();
        standard_.init(context);
    }

    @Override
    public String getHtmlTitle() throws IOException {
        // Passing null as the default lets an absent key be told apart from a configured value;
        // only a null result triggers the fallback.
        String ret = SimpleProperties.loadString(config, HTML_TITLE, null);

        return ret != null ? ret : standard_.getHtmlTitle();
    }

    @Override
    public String getSectionTitle() throws IOException {
        String ret = SimpleProperties.loadString(config, SECTION_TITLE, null);
        return ret != null ? ret : standard_.getSectionTitle();
    }

    @Override
    public String getPageTitle() throws IOException {
        String ret = SimpleProperties.loadString(config, PAGE_TITLE, null);
        return ret != null ? ret : standard_.getPageTitle();
    }

}
