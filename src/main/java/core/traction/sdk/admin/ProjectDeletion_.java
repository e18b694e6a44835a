/*
 * Supplies the AbstractSingleRecordAdminOperation hooks for deleting a project. check requires
 * journal support for project deletion and, when asked, server-admin rights. setupRecord fills a
 * ProjectDeletionRecord with the target, transplantAdminDestination and the acting user, and
 * processRecord hands that record to the engine's deletion processor. submit then rethrows any
 * deletion exception carried in the processor result, and postProcess refreshes the engine's rapid
 * selector.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.ProjectDeletion;
import com.bralatix.sdk.admin.ProjectDeletionException;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.ProjectDeletionRecordProcessor;
import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.sdk.Context_;

public final class ProjectDeletion_ extends AbstractSingleRecordAdminOperation<
    Void,
    ProjectDeletionRecord,
    ProjectDeletionRecordProcessor.Result,
    ProjectDeletionException>
    implements ProjectDeletion {

  private final Project_ target;
  private final Project_ transplantAdminDestination;

  public ProjectDeletion_(Context_ context, Project_ target, Project_ transplantAdminDestination) {
    super(context);
    this.target = target;
    this.transplantAdminDestination = transplantAdminDestination;
  }

  @Override
  public final Void submit() throws AuthenticationException, ProjectDeletionException {
    Debug.setup.println("DELETING project ", target.getId(), " / '", target.getName(), "'...");
    submit_();
    // The submission is marked done before the deletion exception is checked, so a failure
    // reported by the processor is thrown only after the result has been recorded.
    setSubmitResult(null, true);
    // if we get here we were successful
    if (result.deletionException() != null) {
      // ok not so successful, at least as far as I'm concerned
      throw result.deletionException();
    } else {
      return null;
    }
  }

  @Override
  protected ProjectDeletionException newException(String msg, int errorCode) {
    return new ProjectDeletionException(msg, errorCode);
  }

  /**
   * Left empty: a project deletion does no cleanup, fires no events and needs no preprocessing in
   * these hooks.
   */
  @Override
  protected void cleanup() {
    // nothing for this method
  }

  @Override
  protected void fireEvents() {
    // nothing for this method
  }

  @Override
  protected void preProcess() {
    // nothing for this method
  }

  @Override
  protected void check(boolean checkSecurity) throws AuthenticationException, MessageException {

    // The capability check runs before and independently of checkSecurity, so a journal that
    // cannot delete projects rejects the request even when the permission check is skipped.
    if (!Engine.admin.getJournalManager().supportsProjectDelete()) {
      throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
          "Spaces cannot be deleted in this version of TeamPage.");
    }

    // When checkSecurity is true, deletion needs server-wide admin rights, not admin rights on the
    // target project.
    if (checkSecurity) {
      // this is resource independent permission check
      ctx.getSecurityManager().checkServerAdminX();
    }
  }

  @Override
  protected void postProcess() {
    Engine.meta.updateRapidSelector();
  }

  @Override
  protected Stats.Counter getStatsCounter() {
    return Stats.projectDelete;
  }

  @Override
  protected final Meter getMeter() {
    return Meter.sdkAdminRecordDeleteProject;
  }

  @Override
  protected ProjectDeletionRecord getInitAdminRecord() {
    return new ProjectDeletionRecord();
  }

  @Override
  protected void setupRecord(ProjectDeletionRecord r) throws ProjectDeletionException {
    // Both projects are stored as ProjectField values, and the acting user is taken from this
    // operation's context.
    r.target = ProjectField.fromProject(target);
    r.transplantAdminDestination = ProjectField.fromProject(transplantAdminDestination);
    r.user = UserField.fromUser(ctx.getUser());
  }

  @Override
  protected ProjectDeletionRecordProcessor.Result processRecord(ProjectDeletionRecord record) {
    return Engine.processors.processProjectDeletionRecord(record);
  }

  @Override
  protected ProjectDeletionException fatalException(Exception e) {
    return ProjectDeletionException.fromException(e);
  }

}
