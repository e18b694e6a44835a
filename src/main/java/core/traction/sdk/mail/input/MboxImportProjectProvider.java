/*
 * Chooses the target project for a message read during mailbox import. applyDirectives has
 * determineProjectFromToHeader fill a TargetProject holder with the user part of a recipient
 * address. It then resolves that text through Engine.atoms and returns it as single-project
 * DirectiveData. A message with no recipients raises UnsupportedOperationException, and a resolved
 * project that is not valid raises IllegalArgumentException.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.MailUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.mail.MailboxReader;

import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * A DirectiveDriver for mailbox import which takes the target project from the
 * user part of the first recipient address (TO, then CC, then BCC).
 */

public class MboxImportProjectProvider implements DirectiveDriver {
  public DirectiveData applyDirectives(Context context, MailEntryData ms)
      throws MessagingException {
    TargetProject targetProject = new TargetProject();
    determineProjectFromToHeader(ms.origMsg, ms, targetProject);
    // The spec is still null only when the TO, CC and BCC lists were all null or empty, because
    // the holder starts empty and only the loop assigns it.
    if (targetProject.projIdOrNameSpec == null) {
      throw new UnsupportedOperationException(
          "No space specified by the message header; new space creation is not currently supported via mailbox import.");
    } else {
      Project_ candidateProj = Engine.atoms
          .getProjectFromIdOrName(targetProject.projIdOrNameSpec);
      if (candidateProj.isValid()) {
        return DirectiveData.forSingleProject(candidateProj);
      } else {
        throw new IllegalArgumentException("Invalid space ID or name?");
      }
    }
  }
  // end applyDirectives

  private static final class TargetProject {
    public String projIdOrNameSpec;
    public int projId;

    public TargetProject() {
    }

  }  // end private inner class

  private void determineProjectFromToHeader(Message msg, MailEntryData ms,
      TargetProject targetProject) {
    // q picks the header to read: 0 is TO, 1 is CC and 2 is BCC. The first non-empty list stops
    // the loop, so later headers are never consulted.
    for (int q = 0; q < 3; q++) {
      List addresses;
      switch (q) {
      case 0:
        addresses = MailUtil.getRecipients(msg, Message.RecipientType.TO);
        break;
      case 1:
        addresses = MailUtil.getRecipients(msg, Message.RecipientType.CC);
        break;
      case 2:
        addresses = MailUtil.getRecipients(msg, Message.RecipientType.BCC);
        break;
      default:
        addresses = null;
        break;
      }
      if (!CollectionsUtil.isNullOrEmpty(addresses)) {
        // handle the first one and forget the rest
        targetProject.projIdOrNameSpec = MailboxReader
            .parseUserFromAddress(((Address) addresses.getFirst()).toString());
        // With an empty TO list and addresses in both CC and BCC, this exit keeps the user part of
        // the first CC address and ignores BCC.
        break;
      }
    }
  }

} // end class MboxImportProjectProvider
