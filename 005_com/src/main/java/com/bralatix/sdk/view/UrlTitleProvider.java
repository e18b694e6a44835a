/*
 * Wraps another TitleProvider and lets a "title" parameter in the current URL take over from it.
 * When that parameter is present, it replaces the section and page titles and is appended to a
 * list of project names to form the HTML title. Otherwise each getter delegates to the wrapped
 * provider. Page descriptions always come from the wrapped provider.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;

import java.io.IOException;

/** 
 * Wraps another title provider and augments it to also consider the
 * title parameter in the URL.
 * 
 */
public class UrlTitleProvider extends TitleProvider {
    public static final int MAX_PAGE_TITLE = 25;
    
    private TitleProvider t = null;

    public UrlTitleProvider(TitleProvider my) {
        super();
        this.t = my;
    }

    public void init(Context context) {
        super.init(context);
        // The wrapped provider needs the same context, because every fallback path calls into it.
        t.init(context);
    }
    
    
    public String getHtmlTitle() throws IOException {
        String title = context.getUrl().getParameter("title");
        if (title != null) {
            // Build the title from the project names, then append the URL title.
            CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
            String ret;
            if (!jreq.includesAllProjects()) {
                Project[] projects = jreq.getProjects();
                ret = projects[0].getDisplayName();
                for(int i=1; i < projects.length; i++) {
                    ret = ret + ", " + projects[i].getDisplayName();
                    // The length check runs after a name is appended, so the name that crosses the
                    // limit is still shown. For example, "Alpha Research Team, Beta Group" is 31
                    // characters, which is over 25. The loop adds ", ..." and stops only if a
                    // third project follows.
                    if ((ret.length() > MAX_PAGE_TITLE)  && ((i+1) < projects.length)) {
                        ret = ret + ", ...";
                        break;
                    }
                }
            } else {
                ret = i18n.core("All_Projects");
            }
            // For example, a URL title "Reports" with all projects gives the All_Projects message
            // followed by " > Reports".
            ret = ret + " > " + title;
            
            return ret;
        } else {
            return t.getHtmlTitle();
        }
    }

    public String getSectionTitle() throws IOException {
        String title = context.getUrl().getParameter("title");
        return title != null ? title : t.getSectionTitle();
    }
    
    public String getPageTitle() throws IOException {
        // With no URL title, the wrapped provider receives a null proposal.
        return getPageTitle(null);
    }

    public String getPageTitle(String proposed) throws IOException {
        String title = context.getUrl().getParameter("title");
        return title != null ? title : t.getPageTitle(proposed);
    }

    public String getPageDescription(String proposed) throws IOException {
        return t.getPageDescription(proposed);
    }

}
