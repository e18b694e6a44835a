/*
 * Builds the newspage titles and description from the default journal request's project, falling
 * back to the localized "Newspage" string when there is no project. The HTML title and page title
 * both come from getNewspageTitle, which adds " > " and the single target section title whenever
 * HomeTitles returns one. The section title is just the project's newspage name. The description
 * uses the single target section's description first, then the project's.
 */
package com.bralatix.view;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

public class NewspageTitles extends TitleProvider {

    private final Project project;

    public final static String HTML_TITLE = "htmltitle";
    public final static String SECTION_TITLE = "sectiontitle";
    public final static String PAGE_TITLE = "pagetitle";

    public NewspageTitles(ViewAssembly view) {
        super(view);

        // The project is read once at construction; a null project sends every title through the
        // default-name fallback.
        project = context.getDefaultJournalRequest().getProject();
    }

    private String getDefaultNewspageName() {
        return i18n.core("Newspage");
    }

    /**
     * Returns the newspage name, provided that we have a project.
     */
    private String getNewspageName() {
        return (project == null) ? getDefaultNewspageName() : project.getSettings().getNewspageName();
    }

    /**
     * Try the newspage level title, or the section one.
     */
    private String getNewspageTitle() {
        String ret;

        if (project == null) {
            ret = getDefaultNewspageName();
        }

        else {
            ret = project.getSettings().getNewspageTitle();
        }

        String singleSectionTitle = HomeTitles.getSingleTargetSectionTitle(this.context);

        if (singleSectionTitle != null) {
            // For example, newspage title "News" and section title "Events" give "News > Events".
            ret += " > " + singleSectionTitle;
        }

        return ret;
    }

    @Override
    public String getHtmlTitle() {
        return getNewspageTitle();
    }

    @Override
    public String getSectionTitle() {
        return getNewspageName();
    }

    @Override
    public String getPageTitle() {
        return getHtmlTitle();
    }

    @Override
    public String getPageDescription(String format) {
        
        Section s = HomeTitles.getSingleTargetSection(this.context);
        
        if (s != null) {
            return s.getDescription();
        }
        
        // Returns null when there is neither a single target section nor a project.
        return project != null ? project.getDescription(this.context) : null;
    }
}
