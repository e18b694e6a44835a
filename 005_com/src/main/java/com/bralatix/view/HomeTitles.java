/*
 * Builds the front page titles from the journal's front page settings. When the default journal
 * request targets exactly one section, that section's title is appended to or replaces the front
 * page title. The static helpers are shared with other title providers. URL parameters are not
 * allowed to override these titles.
 */
package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;
import java.util.List;

public class HomeTitles extends TitleProvider {

    public HomeTitles() {
    }

    public String getHtmlTitle() throws IOException {
        // For example, a front page title of News with one target section Sports gives News >
        // Sports. Zero or several target sections leave the front page title unchanged.
        String ret = context.getJournal().getJournalProperties().getFrontpageTitle();
        String singleSectionTitle = getSingleTargetSectionTitle( context );
        if( singleSectionTitle != null ) {
            ret += " > " + singleSectionTitle;
        }
        return ret;
    }

    public static final String getSingleTargetSectionTitle( Context context )
    {
        Section s = getSingleTargetSection( context );
        return s == null ? null : s.getTitle();
    }

    public static final Section getSingleTargetSection( Context context ) {
        if( context.getDefaultJournalRequest().hasTargetSections() )
        {
            List<Section> targetSections = context.getDefaultJournalRequest().getTargetSections();
            // Only exactly one section counts. With two or more there is no single title, so null
            // is returned, just as when no sections are targeted.
            if( targetSections.size() == 1 )
            {
                return targetSections.get( 0 );
            }
        }
        return null;
    }

    @Override
    public String getPageTitle() throws IOException {
        // Priority order: single section title, then front page name, then front page title, each
        // of the last two only when its configuration flag is set. Both flags default to false, so
        // with no single section and no flags the result is null.
        String targetSectionTitle = getSingleTargetSectionTitle( context );
        if (targetSectionTitle != null)
            return targetSectionTitle;
        
        if (pageTitleUseFrontpageName())
            return context.getJournal().getJournalProperties().getFrontpageName();
        if (pageTitleUseFrontpageTitle())
            return context.getJournal().getJournalProperties().getFrontpageTitle();
        return null;
    }

    private final boolean pageTitleUseFrontpageName() {
        return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "pagetitle_use_frontpage_name", false);
    }

    private final boolean pageTitleUseFrontpageTitle() {
        return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "pagetitle_use_frontpage_title", false);
    }

    @Override
    public boolean allowsURLParameterOverride() {
        return false;
    }
}
