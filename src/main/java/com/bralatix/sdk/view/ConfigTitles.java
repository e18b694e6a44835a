/*
 * Supplies view titles from the view configuration. Each title falls back to StandardTitles, built
 * on the same assembly, when its key is absent.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.props.SimpleProperties;

public class ConfigTitles extends TitleProvider {

    /**
     * These are the keys read from viewConfig(). Each getter looks up its own key, so a config can
     * override one title and leave the others standard.
     */
    public final static String HTML_TITLE = "htmltitle";

    public final static String SECTION_TITLE = "sectiontitle";

    public final static String PAGE_TITLE = "pagetitle";

    private final StandardTitles standard;

    /**
     * @param assembly the framework view assembly building this title representation
     */
    public ConfigTitles(final ViewAssembly assembly) {
        super(assembly);
        // Built once here so that every getter can delegate to it.
        standard = new StandardTitles(assembly);
    }

    @Override
    public String getHtmlTitle() {
        final String ret = SimpleProperties.loadString(viewConfig(), HTML_TITLE, null);
        return (ret != null) ? ret : standard.getHtmlTitle();
    }

    @Override
    public String getSectionTitle() {
        final String ret = SimpleProperties.loadString(viewConfig(), SECTION_TITLE, null);
        return (ret != null) ? ret : standard.getSectionTitle();
    }

    @Override
    public String getPageTitle() {
        final String ret = SimpleProperties.loadString(viewConfig(), PAGE_TITLE, null);
        return (ret != null) ? ret : standard.getPageTitle();
    }

}
