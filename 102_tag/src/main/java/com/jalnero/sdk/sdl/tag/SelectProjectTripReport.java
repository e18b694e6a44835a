package com.jalnero.sdk.sdl.tag;

import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SelectProject;

import java.util.HashSet;

import tsi.admin.ServerAdmin;

/**
 * Select project tag that offers only the trip report projects on a FORM.
 * <p/>
 * The project IDs come from the journal property "tripreport_projects";
 * if "tripreport_projects_store_unused" is set, the listed projects are
 * excluded instead of included.
 */
public class SelectProjectTripReport extends SelectProject
{
    public static final ProjectIterator getTripReportProjects(ProjectSet projectSet)
    {  
        // The filter rule is read from journal-wide properties on each call, so a property change
        // applies to the next listing.
        GetProperty journalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults();
        // When the store-unused flag is false the listed IDs are included; when it is true they
        // are excluded.
        return new SimpleFilteredProjectIterator(getProjectIDs(journalProps),
                !SimpleProperties.loadBoolean(journalProps, "tripreport_projects_store_unused"), projectSet.getAuthor());
    }

    public ProjectIterator getProjectIterator(Scope scope, ProjectSet projectSet){
        return getTripReportProjects(projectSet);
    }

 private static HashSet<Integer> getProjectIDs(GetProperty journalProps) {
    
        HashSet<Integer> projectIDs = new HashSet<>();
        // A missing property gives an empty string, which yields no IDs: include mode then lists
        // nothing and exclude mode lists everything.
        String idStrList = SimpleProperties.loadString(journalProps, "tripreport_projects", "");
        // The comma-separated IDs become Integers in a set, so repeated IDs count once.
        NativeTypeConversion.stringToList(idStrList, projectIDs, false, NativeTypeConversion.STRING2INTEGER, ",");   
        return projectIDs;
    }
}
