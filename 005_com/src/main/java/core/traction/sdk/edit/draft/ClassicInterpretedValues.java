/*
 * Reads the initial state of a classic draft from its saved form values: the post project, the
 * edit, comment and email-reply targets, page name states, recipients and the text-only flag. Each
 * target is resolved from a project name and entry number and returned only if the current user
 * passes the access or read check. A missing key, negative number, unknown project or failed check
 * yields null.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import tsi.sdk.Context_;

public class ClassicInterpretedValues extends InterpretedValues {

  protected ClassicInterpretedValues(
      Context_ ctx,
      FormProperties form,
      MapPropertyStore savedValues,
      String content,
      String contentSnippetHtmlText) {
    super(ctx, form, savedValues, content, contentSnippetHtmlText);
  }

  @Override
  public final boolean isClassic() {
    return true;
  }

  @Override
  protected final Project_ getInitPostProject() {
    // Null when "objproj" is absent; otherwise the named project is passed through checkProject.
    String projectName = SimpleProperties.loadString(savedValues, "objproj", null);
    if (projectName == null) {
      return null;
    }
    return checkProject(Engine.atoms.getProject(projectName));
  }

  @Override
  protected final TractionId_ getInitEditTargetId() {
    // The edit target is looked up in the post project, so without one there is none.
    Project_ postProject = getPostProject();
    if (postProject == null) {
      return null;
    }
    // -1 stands for a missing value, so any negative number means no edit target, while entry 0 is
    // accepted.
    int editentry = SimpleProperties.loadInt(savedValues, "objentry", -1);
    if (editentry < 0) {
      return null;
    }
    TractionId_ editTarget = postProject.getEntryId(editentry);
    if (editTarget != null &&
        security().checkReadQ(editTarget, PermissionsTestModerationMode.PERMISSION)) {
      return editTarget;

    } else {
      return null;
    }
  }

  @Override
  protected final TractionId_ getInitCommentTargetId() {
    String projectName = SimpleProperties.loadString(savedValues, "commenttargetproject", null);
    if (projectName == null) {
      return null;
    }
    Project_ project = Engine.atoms.getProject(projectName);
    if (project == null || !security().checkAccessQ(project)) {
      return null;
    }
    int targetEntryNumber = SimpleProperties.loadInt(savedValues, "commenttargetentry", -1);
    if (targetEntryNumber < 0) {
      return null;
    }
    // A positive item id selects that item within the entry; a missing, zero or negative value
    // falls back to the entry itself.
    int targetItemId = SimpleProperties.loadInt(savedValues, "commenttargetitem", -1);
    TractionId_ targetId;
    if (targetItemId > 0) {
      targetId = project.getItemId(targetEntryNumber, targetItemId);

    } else {
      targetId = project.getEntryId(targetEntryNumber);
    }
    if (targetId != null &&
        security().checkReadQ(targetId, PermissionsTestModerationMode.PERMISSION)) {
      return targetId;

    } else {
      return null;
    }
  }

  @Override
  protected final Set<TractionId> getInitEmailReplyTargetIds() {
    // The context's rapid selector parses the stored string into ids. Each id is cast to
    // TractionId_ and kept only if checkId returns non-null, and an empty result is returned as
    // null rather than an empty set.
    String targetIdsStr = SimpleProperties.loadString(savedValues, "emailreplytargetproject");
    if (targetIdsStr == null) {
      return null;
    }
    final TractionId[] replyIds = ctx.getRapidSelector().parseTractionIds(targetIdsStr);
    if (ArrayUtils.isEmpty(replyIds)) {
      return null;
    }
    Set<TractionId> checkedIds = new LinkedHashSet<>();
    for (final TractionId replyId : replyIds) {
      final TractionId_ checkedId = checkId((TractionId_) replyId);
      if (checkedId != null) {
        checkedIds.add(checkedId);
      }
    }
    if (checkedIds.isEmpty()) {
      return null;
    }
    return checkedIds;
  }

  @Override
  protected final TractionId_ getInitGoalId() {
    return getMatchingRelatedEntry("goal");
  }

  @Override
  protected final TractionId_ getInitMilestoneId() {
    return getMatchingRelatedEntry("milestone");
  }

  @Override
  protected final List<PageNameState> getInitPageNameStates() {
    final List<PageNameState> loadedStates = new ArrayList<>();
    // "linkbynames" defaults to whether "pagenamestates" is present. When false, an empty list is
    // returned; otherwise the states are loaded from a read-only view of the saved values.
    if (SimpleProperties.loadBoolean(
        savedValues, "linkbynames", savedValues.hasProperty("pagenamestates"))) {

      final ComplexPropertyList<PageNameState> propList = new ComplexPropertyList<>(
          "pagenamestates",
          loadedStates,
          PageNameState.class);
      propList.loadInstance(savedValues.toReadOnly());
    }
    return loadedStates;
  }

  @Override
  protected final List<String> getRelationshipTargets() {
    return SimpleProperties.loadListSingleProperty(savedValues, "mne_objects");
  }

  @Override
  protected List<EmailAddress> getInitToAddresses() {
    return MailUtil.getEmailAddresses(SimpleProperties.loadString(savedValues, "mail_to"));
  }

  @Override
  protected boolean isTextOnlyContent() {
    // The user's "plaintextpost" preference is only the default; a saved "mne_textonly" value
    // overrides it.
    final boolean defaultTextOnly = SimpleProperties
        .loadBoolean(ctx.getUser().getUserPreferences(ctx).getProperties(), "plaintextpost");
    return SimpleProperties.loadBoolean(savedValues, "mne_textonly", defaultTextOnly);
  }

  @Override
  public final String toString() {
    return "[Classic draft values]";
  }
}
