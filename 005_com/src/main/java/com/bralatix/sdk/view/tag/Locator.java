package com.bralatix.sdk.view.tag;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Locator extends Tag {


    /**
     * The attribute name specifying the divider to use between parts. Defaults to
     * {@code " > "}.
     */
    private static final String SPACER = "spacer";

    /**
     * An attribute that provides a name override for the front page name.
     */
    private static final String FRONTPAGENAME = "locator.frontpage.name";

    /**
     * An attribute that provides a name override for the user's start page name.
     */
    private static final String STARTPAGENAME = "locator.startpage.name";

    /**
     * Name of attribute to find CSS class. If not set, no class attribute
     * is added to any tag.
     */
    private static final String LINKCLASS = "linkclass";

    /**
     * If this configuration property is true, nothing is displayed after the home links.
     */
    private static final String HOMEALONE = "locator.frontpage";

    /**
     * Whether to use projects associated with entries in all cases.
     */
    private static final String USE_ENTRY_PROJECTS = "locator.useentryprojects";

    /**
     * This is a String containing letters which indicate which parts of the Locator to render.
     * The parts are:
     * <ul>
     * <li><b>A</b> - home links (i.e. Home and Start Page, or just Home, depending on whether the
     * start page is configured and whether the user's start page is the front page)</li>
     * <li><b>B</b> - journals/projects; when all projects are included, this is "All Projects"</li>
     * <li><b>C</b> - the section name, like "Missing Entries" or "Entries for 'Entry Title'"</li>
     * </ul>
     * The default for this attribute is "{@code ABC}", all parts are displayed by default.
     * <p>
     * The order of the parts when the tag is evaluated is always
     * {@code (home links)[(spacer)(journals/projects)][(spacer)(section name)]}. The spacer
     * before the journals/projects is only displayed if the home links are displayed, and the
     * spacer before the section name only if the home links or journals/projects are displayed.
     * </p>
     */
    private static final String ATTR_PARTS = "parts";

    private static final int MAX_PROJECT_LIST_LEN = 60;
    private static final int LEEWAY = 5;

    /**
     * Returns the running length after adding cur, or -1 once the list should be truncated. The
     * total may pass the maximum only while len is under 55 and the result stays under 65. For
     * example, fit(50, 12) gives 62, fit(56, 5) gives -1, and fit(40, 30) gives -1.
     */
    public final static int fit(int len, int cur)
    {
        // Once the list has been truncated, it stays truncated.
        if (len == -1) return -1;

        int after = len + cur;

        if (after > MAX_PROJECT_LIST_LEN)
        {
            if ((len < MAX_PROJECT_LIST_LEN - LEEWAY)
                            && (after < MAX_PROJECT_LIST_LEN + LEEWAY)) return after;
            else return -1;
        }
        else return after;
    }

    private static final void writeProject(Context context, PrintWriter out,
                    TractionUrlGenerator urlgen, Project project, String projectText,
                    Map<String, String> linkAttributes) {
        // Projects the user cannot read still appear, but without a link to them.
        if(context.getSecurityManager().checkPermissionQ(project, Permission.READ)) {
            HtmlUtil.printLink(out, urlgen.view("np", project), projectText, linkAttributes);
        }else {
            // without read permission, show the project name as plain text
            out.print(HtmlUtil.getLiteralText(projectText));
        }
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();

        Context context = scope.getContext();
        CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

        // Part letters may appear in any order and any combination; the output order is fixed
        // regardless.
        String parts = getAttributeValue(ATTR_PARTS, scope, "ABC");

        boolean showHomeLinks = parts.indexOf('A') >= 0;
        boolean showProjects = parts.indexOf('B') >= 0;
        boolean showSectionTitle = parts.indexOf('C') >= 0;

        // the "spacer" attribute, which allows custom separator strings to include HTML
        String spacer = getAttributeValue(SPACER, scope);
        // The spacer is printed as given, without escaping, so it can hold HTML.
        if (spacer == null) spacer = " > ";

        Configuration config = context.getViewAssembly().getConfiguration();

        // this is if we just want to show the left side (home)...
        boolean homeAlone = SimpleProperties.loadBoolean(config, HOMEALONE, false);

        // an optional class attribute
        String linkClass = getAttributeValue(LINKCLASS, scope);
        Map<String, String> linkAttributes;
        if (StringUtils.isNotBlank(linkClass))
            linkAttributes = ImmutableMap.of("class", linkClass);
        else
            linkAttributes = ImmutableMap.of();

        if (showHomeLinks) {
            // the start page name can be overridden with the "locator.startpage.name" attribute
            String startName = getAttributeValue(STARTPAGENAME, scope);
            if (startName == null) {
                startName = "Start Page";
            }
            String startpage = scope.getCurrentUser().getUserPreferences(scope.getContext()).getStartPage();
            // The start page link is shown only when the user's start page is set and differs from
            // the front page, to avoid two links to the same place.
            if (StringUtils.isNotBlank(startpage)
                        && !startpage.equals("frontpage")) {
                HtmlUtil.printLink(out, urlgen.fullyQualify("/traction"), startName, linkAttributes);
                out.print(" | ");
            }

            // the front page name can be overridden with the "locator.frontpage.name" attribute
            String homeName = getAttributeValue(FRONTPAGENAME, scope);
            if (homeName == null) {
                homeName = context.getJournal().getJournalProperties().getFrontpageName();
            }

            // ok, we are ready to print the URL...
            HtmlUtil.printLink(out, urlgen.home(), homeName, linkAttributes);
        }

        // if we just want the left side, we are done...
        if (homeAlone) return;

        // if we show the home links and show the projects, print the spacer
        if (showHomeLinks && showProjects) out.print(spacer);

        // the central links are either a list of projects or "All Projects"...
        if (showProjects) {
            boolean printAllProjects = false;
            List<Project> projects = null;

            // if we are configured to do so, get the projects from the urls
            // entries/ids.  If not, get them from the query.  JournalRequest
            // has a includesAllProjects() routine we can call to see if the
            // request is for everything.
            if (NativeTypeConversion.string2boolean(config.getProperty(USE_ENTRY_PROJECTS), false)) {
                TractionId[] entries = context.getUrl().getEntries();
                // If no entries are in the URL, this falls through to the request's projects
                // below.
                if (ArrayUtils.isNotEmpty(entries)) {
                    projects = new ArrayList<Project>(TractionId.getProjects(Arrays.asList(entries)));
                }
            }

            if (projects == null) {
                printAllProjects = jreq.includesAllProjects();
                if (!printAllProjects) {
                    projects = Arrays.asList(jreq.getProjects());
                }
            }

            // now print a link for each one...
            if (printAllProjects) {
                HtmlUtil.printLink(out, urlgen.home(), i18n.core("All_Projects"), linkAttributes);
            } else if (!CollectionsUtil.isNullOrEmpty(projects)) {
                Iterator<Project> iter = projects.iterator();

                // Taken outside the loop so the first project is always written in full, however
                // long its name is.
                Project project = iter.next();
                String linkText = project.getDisplayName();
                // The length counts display-name characters only; spacers and markup are not
                // included.
                int len = linkText.length();

                writeProject(context, out, urlgen, project, linkText, linkAttributes);

                while (iter.hasNext()) {
                    project = iter.next();
                    linkText = project.getDisplayName();
                    // Once fit returns -1, an ellipsis replaces the rest of the projects.
                    len = fit(len, linkText.length());
                    if (len == -1) {
                        out.print("...");
                        break;
                    } else {
                        out.print(", ");
                        writeProject(context, out, urlgen, project, linkText, linkAttributes);
                    }
                }
            }
        }

        // Optionally, the last part might be the section title
        // (e.g. "Missing Entries" or "Entries for ...").
        if (showSectionTitle) {
            String title = context.getViewAssembly().getTitles().getSectionTitle();
            // A null title prints nothing, not even the spacer before it.
            if (title != null) {
                if (showHomeLinks || showProjects) {
                    out.print(spacer);
                }

                out.print(title);
            }
        }
    }

}
