/*
 * Describes a service over project data of type D: reads return D by id or as a stream, writes
 * apply new-project or settings-change records and carry an authorization value of type A, and
 * searches turn a ProjectDataQuery into scored results pairing each D with its Project_.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.util.Timer;

import core.traction.journal.atom.Project_;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Some service for the data of a
 * {@code Project_}.
 * 
 * 
 */
public interface ProjectDataService<D extends ProjectData, A>
{
	D getProjectData(int id) throws IOException;
    
    public Stream<D> getAllProjectDatas();
    
    public void setPropertiesForNewProject(NewProjectRecord record, A authz)
        throws IOException;

    public void changePropertiesForExistingProject
		(ProjectSettingsChangeRecord psc, A authz)
        throws IOException;

    /**
     * Unlike the single-project form, this declares no IOException and returns a map keyed by
     * project id with an Exception as each value.
     */
    public Map<Integer, Exception> changePropertiesForExistingProjects
		(Set<Integer> projs, ProjectSettingsChangeRecord changeRecord, A authz);
    
    public Stream<ScoredResult<DataWithAtom<D, Project_>>> findProjects(ProjectDataQuery dataQuery, Timer timer);
    
    
}
