package com.bralatix.template.modern;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.template.modern.html.sectionLocator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Renders the section locator: home link, projects and the current view.
 */
@Deprecated
public class SectionLocator {

    private static final sectionLocator locator = new sectionLocator();
    
    private static final int MAX_PROJECT_LIST_LEN = 60;

    private static final int LEEWAY = 5;

    /**
     * Writes the path of the current section.
     * 
     * @param out the writer to which markup is written
     * @param homeName the name of the home view
     * @param printAllProjects <code>true</code> if "All Projects" should be printed
     * @param projects the projects to be printed
     * @param title if non-<code>null</code>, the name of the current view under the projects
     * @param urlgen the generator for the link URLs
     */
    public static final void print(PrintWriter out, String homeName, boolean printAllProjects, 
        Collection<? extends Project> projects, String title, TractionUrlGenerator urlgen)
        throws IOException {
        
        locator.writeHomeLink(out, urlgen.home(), homeName);
        if (printAllProjects) {
            locator.writeBeginProjects(out);
            // "All Projects" links to the home URL and ignores the projects argument.
            locator.writeCurrentProject(out, urlgen.home(), i18n.core("All_Projects"));
        }
        else {
            // An empty collection writes no project section at all, not even the opening markup.
            // Callers without projects to show (the front page, a news page) pass null.
            Iterator<? extends Project> iter = projects == null ? Collections.emptyIterator() : projects.iterator();
            if (iter.hasNext()) {
                locator.writeBeginProjects(out);

                // The first project is always written in full, whatever its length, and seeds the
                // running length.
                Project proj = iter.next();
                String cur = proj.getDisplayName();
                int len = cur.length();
                locator.writeCurrentProject(out, urlgen.view("np", proj), cur);

                while (iter.hasNext()) {
                    proj = iter.next();
                    cur = proj.getDisplayName();
                    // The separator is written before the fit check, so the "more projects" marker
                    // always follows a separator.
                    locator.writeBetweenProjects(out);
                    // Only name lengths are summed; separators are not counted. Once fit returns
                    // -1 it stays -1, so the loop stops at the first name that overflows.
                    len = fit(len, cur.length());
                    if (len == -1) {
                        locator.writeMoreProjects(out);
                        break;
                    }
                    locator.writeCurrentProject(out, urlgen.view("np", proj), cur);
                }
            }
        }

        // write current view title
        if (title != null) {
            locator.writeCurrentView(out, title);
        }
    }

    /**
     * Determines whether the given string can be fit in the partial output (based 
     * on the length of the provided strings). Allows some leeway over the maximum length.
     * 
     * @param len the current length (or -1 if string is known not to fit)
     * @param curlen the length of the string to be fit
     * @return the new length (returns -1 if string does not fit)
     */
    public static final int fit(int len, int curlen) {
        // A -1 from an earlier call is propagated, so callers can chain fit without rechecking.
        if (len == -1)
            return -1; // known that it won't fit
        
        int result = len + curlen;
        if (result > MAX_PROJECT_LIST_LEN) {
            // Past the 60-char cap a name is still accepted if the list so far is under 55 and the
            // new total under 65 (e.g. 50+12=62 fits; 56+4=60 fits by the first check; 56+6=62
            // does not).
            if ((len < MAX_PROJECT_LIST_LEN - LEEWAY) && (result < MAX_PROJECT_LIST_LEN + LEEWAY)) {
                return result;
            }
            else {
                return -1;
            }
        }

        return result;
    }
}
