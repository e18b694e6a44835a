/*
 * Exposes a ProjectQuery and can adapt itself into a predicate over ProjectData.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.search.ProjectQuery;

import java.util.function.Predicate;

/**
 * Queryish thing to match
 * {@code Project_}s.
 * 
 * 
 */
public interface ProjectDataQuery
{
    ProjectQuery getProjectQuery();
    
    default Predicate<ProjectData> asPredicate()
	{
		// Matching is left entirely to ProjectData.matchesQuery, which receives this query object.
		return(projectData -> projectData.matchesQuery(this));
	}
}
