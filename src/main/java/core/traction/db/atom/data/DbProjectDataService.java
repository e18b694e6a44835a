/*
 * Serves project data for a journal backed by a DbJournalInfo. Project lookup delegates to
 * DbProjectData.getInstance, which runs a repository query and returns a new object on every call.
 * Repeated calls with one id therefore yield separate objects, each with its own property cache,
 * and clearCache has nothing to clear.
 */
package core.traction.db.atom.data;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.util.Timer;

import core.traction.db.admin.DbJournalInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.AbstractProjectDataService;
import core.traction.journal.atom.data.DataWithAtom;
import core.traction.journal.atom.data.ProjectDataQuery;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.stream.Stream;

public final class DbProjectDataService
extends AbstractProjectDataService<DbJournalInfo, DbProjectData, Void> {

  /**
   * Each call builds a separate service bound to the given journal info; no instance is shared.
   */
  public static final DbProjectDataService createInstance(final DbJournalInfo journalInfo) {
    return new DbProjectDataService(journalInfo);
  }

  private DbProjectDataService(final DbJournalInfo journalInfo) {
    super(journalInfo);
  }

  public final void clearCache() {
    // no Journal DB cache yet
  }

  @Override
  public final DbProjectData getProjectData(final int id) {
    // The lookup goes through the no-argument DbEngine.getRepositoryQueryManager(), not the
    // journalInfo passed to createInstance. DbUserDataService.getAllNamedUserDatas, by contrast,
    // uses its journalInfo.
    return DbProjectData.getInstance(id);
  }

  @Override
  public final void setPropertiesForNewProject(final NewProjectRecord record, final Void v) {
    throw new NotQuiteImplementedException();
  }

  @Override
  public final void changePropertiesForExistingProject(final ProjectSettingsChangeRecord record, final Void v) {
    throw new NotQuiteImplementedException();
  }


  @Override
  public final Stream<ScoredResult<DataWithAtom<DbProjectData, Project_>>> findProjects(final ProjectDataQuery query, final Timer t) {
    throw new NotQuiteImplementedException();
  }

  @Override
  public final Stream<DbProjectData> getAllProjectDatas() {
    throw new NotQuiteImplementedException();
  }

  @Override
  protected final void applyShareableChanges(final DbProjectData data, final ProjectSettingsChangeRecord record, final Void auxiliary)
      throws IOException, UnsupportedOperationException {
    throw new NotQuiteImplementedException();
  }
}
