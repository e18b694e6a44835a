package core.traction.journal.atom.data;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Base for project data services; bulk changes and project search both run over the data loaded by
 * getProjectData or getAllProjectDatas.
 */
public abstract class AbstractProjectDataService<J extends JournalInfo<J>, D extends ProjectData, A> implements ProjectDataService<D, A> {

  protected final Function<Integer, D> int2data = new Function<Integer, D>() {
    @Override public final D apply(Integer projectId) {
      // Any load failure, checked or unchecked, becomes null, so a stream mapping over IDs
      // skips that ID rather than aborting the whole batch.
      try { return getProjectData(projectId); } catch (Exception e) { return null; }
    }};
  
  protected final J journalInfo;
  
  protected final CollectionsUtil.MapIteratorAdapter<Integer, D> id2dataIteratorMap;

  public AbstractProjectDataService (J journalInfo) { 
    this.journalInfo = journalInfo;
    this.id2dataIteratorMap = CollectionsUtil.function2mapIteratorAdapater(int2data);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Map<Integer, Exception> changePropertiesForExistingProjects(Set<Integer> projectIds,
      ProjectSettingsChangeRecord record, A auxiliary) {

    // Insertion order keeps failures listed in the order the projects were visited.
    final Map<Integer, Exception> ret = new LinkedHashMap<>();
    // A null ID set means every project; an empty set means none, and the result map stays empty.
    final Iterator<D> iter;
    if (projectIds == null) {
      iter = getAllProjectDatas().iterator();
    } else {
      iter = projectIds.stream().map(id -> {
        try { return getProjectData(id); } catch (Exception e) { ret.put(id, e); return null; }
      }).iterator();
    }
    
    while (iter.hasNext()) {
      D data = iter.next();
      // Projects that failed to load are skipped; their load error is already in the returned map.
      if (data == null) {
        continue;
      }
      // The same record object is reused, so its target is reset before each project;
      // applyShareableChanges must not keep the record expecting the target to stay fixed.
      record.target = ProjectField.fromProjectData(data);
      try {
        applyShareableChanges(data, record, auxiliary);
      } catch (Exception e) {
        // One project's failure is recorded under its ID and the loop goes on with the rest.
        ret.put(data.getId(), e);
      }
    }  
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Stream<ScoredResult<DataWithAtom<D, Project_>>> findProjects(ProjectDataQuery query, Timer timer) {
    // The timer stops when this block exits, which is when the stream is returned, not when it is
    // consumed, so lazy evaluation by the caller is not timed.
    try (Resource runningTimer = timer.start()) {
      return ProjectDataUtil.findProjectsIteratively(query, getAllProjectDatas());
    }
  }

  /**
   * Applies the given set of {@link ProjectField} properties along with any other shareable
   * properties and metadata from the provided {@link ProjectData}.
   * 
   * @param data contains the source properties to apply.
   * @param changes contains the set of {@link ProjectField} values to explicitly apply.
   * @param auxiliary additional service-specific input.
   * @throws IOException if something goes wrong.
   * @throws UnsupportedOperationException if the target project is not eligible to
   *         receive the change
   */
  protected abstract void applyShareableChanges(D data, ProjectSettingsChangeRecord changes, A auxiliary) throws IOException, UnsupportedOperationException;
  
  /**
   * Wrapper method for the response from {@link #getProjectData(int)} which throws 
   * an IOException, but handles accordingly and returns null upon error.
   * 
   * @param id the ID of the project
   * 
   * @return the loaded {@link ProjectData} instance or null upon fatal error.
   */
  protected final D getProjectDataSafe(int id) {
    return getProjectDataSafe(id, false);
  }
  
  /**
   * Wrapper method for the response from {@link #getProjectData(int)} which throws 
   * an IOException, but handles accordingly and throws a TRE if fail is true.
   */
  protected final D getProjectDataSafe(int id, boolean fail) {
    try {
      return getProjectData(id);
    } catch (IOException e) {
      // With fail false, the error is only logged and the caller gets null.
      if (fail) {
        throw new TractionRuntimeException(e);
      } else {
        Debug.logError(e, "Failed to load project data for " + id);
      }
      return null;
    }
  }
}
