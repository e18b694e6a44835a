package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.text.MessageFormat;

/**
 * This will resolve a pagename ID as the page title.
 */
public class PageNameIdTitles extends TitleProvider {

    /** title pattern is an optional string for the HTML title */
    public static final String TITLE_PATTERN = "titlepattern";

    ////////////////////////////////////////////////////////////

    // this is a msg format string, for the name
    private final String titlePattern_;

    ////////////////////////////////////////////////////////////

    public PageNameIdTitles(ViewAssembly view) {
        super(view);

        titlePattern_ = viewConfig().getProperty(TITLE_PATTERN);
    }

    /////////////////////////////////////////////////////////////

    /**
     * Resolves the page name ID from the URL into the HTML title.
     */
    @Override
    public String getHtmlTitle() {
        // A missing or non-numeric nameid becomes -1 before the lookup.
        long pageid = NativeTypeConversion.string2long(getPageNameId(), -1L);

        CJournalRequest jrequest = context.getDefaultJournalRequest();

        PageName pagename = context.getJournal().getPageName(pageid, jrequest);
        // An unresolved name is logged with the parsed id, and the title is the localized error
        // text.
        if (pagename == null) {
            Debug.log.println("Attempted to resolve name ID " +  pageid + " for HTML title.");
            return i18n.core("Error");
        }

        //////////////////////////////////

        Project nameProj = pagename.getProject();
        // Global names use the localized global scope label in place of a project name, e.g.
        // "<scope label> 42".
        String ret = (((nameProj == null)
                       ? i18n.core("pagename_global_scope")
                       : nameProj.getName()) + " " + pagename.getLocalId());

        // The pattern is a MessageFormat string with {0} for the joined name. Single quotes in it
        // are MessageFormat quoting.
        if (titlePattern_ != null) {
            ret = MessageFormat.format(titlePattern_, ret);
        }

        return ret;
    }

    /**
     * We don't have a page title
     */
    @Override
    public String getPageTitle() {
        // Null means this provider gives no page title.
        return null;
    }

    ////////////////////////////////////////////////////////////

    public String getPageNameId() {
        return context.getUrl().getParameter("nameid");
    }
}
