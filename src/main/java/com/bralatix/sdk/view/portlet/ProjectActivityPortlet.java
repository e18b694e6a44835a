/*
 * Counts, during init, how many entries each project in the context has under a copy of the
 * portlet's journal request, keeping names, counts and projects in three parallel arrays indexed
 * by iteration order. The portlet is shown only when at least one project was recorded, and
 * generate hands printing to the assembly's printer, which can read the arrays through the
 * getters.
 */
package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ProjectIterator;

import java.io.IOException;

@Deprecated
public class ProjectActivityPortlet extends Portlet
{
    private String[] proj_names_;
    private int[] num_entries_;
    private PortletContext pcontext_;
    private String rendersize_;
    private Project[] projects_;
    private boolean display_ = false;
    
    public void init(PortletContext pcontext,
                     ConfigStore properties,
                     String rendersize)
    {
        super.init(pcontext, properties, rendersize);
        pcontext_ = pcontext;
        rendersize_ = rendersize;

	// Copied so that setting the entry format and the project does not change the request the
	// context hands to others.
	JournalRequest req =
            pcontext.getJournalRequest().copy();
	
	req.setEntryFormat(new ProjectActivityEntryFormat());
	Context context = pcontext.getContext();

	Journal j = context.getJournal();

	// now try to figure out how many entries each project has
	ProjectIterator projects = context.getProjects().getReadIterator();
	int p_num = projects.size();
	num_entries_ = new int[p_num];
	proj_names_ = new String[p_num];
	projects_ = new Project[p_num];

	// When zero-activity projects are included, display_ becomes true as soon as any project
	// exists, even one with no entries.
	if (properties.getBoolean("INCLUDE_ZERO_ACTIVITY_PROJECT")){ //include all projects
	    for (int i=0; i<p_num; i++){
		Project proj = projects.next();
		req.setProject(proj);
		EntryIterator ei = j.getEntries(req);
		int cur_nume = ei.size();
		proj_names_[i] = proj.getName();
		num_entries_[i] = cur_nume;
		projects_[i] = proj;
		display_ = true;
	    }
	}else{ //exclude projects having zero entries
	    for (int i=0; i<p_num; i++){
		Project proj = projects.next();
		req.setProject(proj);
		EntryIterator ei = j.getEntries(req);
		int cur_nume = ei.size();
		// A skipped project leaves null, 0 and null at its index, so the arrays keep one slot per
		// project; with three projects and only the second active, the names are {null, name,
		// null}.
		if (cur_nume != 0){
		    proj_names_[i] = proj.getName();
		    num_entries_[i] = cur_nume;
		    projects_[i] = proj;
		    display_ = true;
		}
	    }
	}
    }

    public boolean shouldDisplay()
    {
        return display_;
    }

    public String getTitle()
    {
	return "Projects";
    }

    public String getTitleLink()
    {
        return null;
    }

    public String getSubTitle()
    {
        return null;
    }

    public String getSubTitleLink()
    {
        return null;
    }

    public void generate() throws java.io.IOException
    {
        pcontext_.getPortletAssembly().getPortletPrinter().printPortlet(rendersize_);
    }

    public String[] getProjectNames() { return proj_names_; }
    public int[] getProjectEntries() { return num_entries_; }
    public Project[] getProjects() { return projects_; }
}
