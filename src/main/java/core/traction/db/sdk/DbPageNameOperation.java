/*
 * Wraps one stored name operation as an SDK page-name operation, and create picks the concrete
 * subclass from the stored op code. The source entry of the operation supplies the identity,
 * author, date and URL. The edit entry supplies the original id used as object and target, and the
 * status mask that every status predicate tests. The name is resolved through Engine.atoms as a
 * historic name under the moderation mode fixed at construction. The reference type is looked up
 * on first use and kept in the type field, and getNameDisplay renders the name as plain text or as
 * an escaped HTML link.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;

import core.traction.Engine;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameOperation;
import core.traction.sdk.PageNameOperation_;

import java.util.Date;
import java.util.Set;

public abstract class DbPageNameOperation extends PageNameOperation_ implements PageNameOperation
{
  /**
   * Compares the stored op code with the REMOVE and RENAME codes; any other value, including an
   * unknown code, yields a DbAddPageName.
   */
  public static final DbPageNameOperation create(
                                                 JpaNameOperation op, CJournalRequest jrequest, ModerationMode mode)
  {
    int opCode = op.getOpCode();
    if (opCode == PageNameAction.REMOVE.getOpCode()) {
      return new DbRemovePageName(op, jrequest, mode);
    } else if (opCode == PageNameAction.RENAME.getOpCode()) {
      return new DbRenamePageName(op, jrequest, mode);
    } else {
      return new DbAddPageName(op, jrequest, mode);
    }
  }

  protected final JpaNameOperation op;
  protected final CJournalRequest jrequest;
  protected final ModerationMode mode;
  /**
   * Filled lazily by getType, which is why it is not final like the other fields.
   */
  protected ReferenceType type;

  public DbPageNameOperation(
                             JpaNameOperation op, CJournalRequest jrequest, ModerationMode mode)
  {
    this.op = op;
    this.jrequest = jrequest;
    this.mode = mode;
  }

  @Override
  public final Context getContext()
  {
    return jrequest.getContext();
  }

  @Override
  public PageName getName()
  {
    // we must get the oldest name
    JpaName name = op.getPrimaryName();
    // Resolves the primary name by its text and id under the mode passed at construction, so the
    // same operation can resolve differently when it is built with a different mode.
    return Engine.atoms.getHistoricName(name.getName(), name.getNameId(), mode);
  }

  @Override
  public TractionId getTarget()
  {
    // Delegates to getTargetId, so getTarget, getTargetId and getObjectId all return the edit
    // entry's original id.
    return getTargetId();
  }

  @Override
  public boolean isAssigned()
  {
    return true;
  }

  @Override
  public final String getURL(
                             TractionUrlGenerator urlgen)
  {
    // Links to the exact source entry, the same id that getSubjectId and getTractionId return.
    return urlgen.exactEntry(op.getSourceEntry().getTractionId().toTractionId());
  }

  @Override
  public final boolean isPositive()
  {
    return true;
  }

  @Override
  public final Date getDate()
  {
    return op.getSourceEntry().getRecordTime();
  }

  @Override
  public final User getAuthor()
  {
    return DbUser.forJpaUser(op.getSourceEntry().getAuthor());
  }

  @Override
  public final TractionId getSubjectId()
  {
    return op.getSourceEntry().getTractionId().toTractionId();
  }

  @Override
  public final TractionId getObjectId()
  {
    // we need the oldest id
    return op.getEditEntry().getTractionId().toTractionId().getOriginal();
  }

  @Override
  public final TractionId getTractionId()
  {
    return op.getSourceEntry().getTractionId().toTractionId();
  }

  /**
   * Uses the edit entry, not the source entry, and goes back to its original id, so later edits of
   * that entry still map to one target.
   */
  @Override
  public final TractionId getTargetId()
  {
    // we need the oldest id
    return op.getEditEntry().getTractionId().toTractionId().getOriginal();
  }

  @Override
  public final int getDirection()
  {
    // TODO consider turning around, but that's weird
    return 1;
  }

  @Override
  public String getTypeName()
  {
    // getDirection is final and returns 1, so this always takes the passive name.
    return getDirection() == 1 ? getType().getPassiveName()
                               : getType().getActiveName();
  }

  @Override
  public ReferenceType getType()
  {
    // The type code is converted to a unique id for the lookup; a null result is not cached, so
    // the lookup repeats on the next call.
    if (type == null) {
      type = Engine.atoms.getReferenceType(getTypeCode().toUniqueId());
    }
    return type;
  }

  @Override
  public final String toString()
  {
    return getTractionId().toString();
  }

  @Override
  public String getPortletURL(TractionUrlGenerator urlgen)
  {
    return getName().getUrl(urlgen);
  }

  /**
   * With expandHtml false, returns just the name; with it true, wraps the name in a link to the
   * name's history page, using the status display name as the class and "[localId]" as the span
   * title. warpToCurrent chooses the current name over the recorded one. Example: name a<b, local
   * id 7, expandHtml true gives a span titled [7] containing a&lt;b.
   */
  public String getNameDisplay(PageName name,
                               boolean expandHtml, boolean warpToCurrent)
  {

    CTractionUrl url = jrequest.getUrl();
    TractionUrlGenerator urlgen = url.getUrlGenerator();

    StringBuffer sb = new StringBuffer();

    if (expandHtml) {
      sb.append("<a href=\"");
      sb.append(escapeHtml(String.valueOf(urlgen.pageNameHistory(name))));
      // Only for xrefs-type request URLs does the link open in the framexrefs frame.
      if ("xrefs".equals(url.getType())) {
        sb.append("\" target=\"framexrefs");
      }
      sb.append("\" class=\"");
      sb.append(escapeHtml(String.valueOf(name.getStatusDisplayName())));
      sb.append("\">");

      // String.valueOf turns a null local id into the title "[null]" instead of failing.
      sb.append("<span title=\"[" + escapeHtml(String.valueOf(name.getLocalId())) + "]\">");
    }
    String displayName = warpToCurrent ? name.getCurrentName() : name.getName();
    if (expandHtml) {
      sb.append(escapeHtml(String.valueOf(displayName)));
    } else {
      // In plain mode the name goes in unescaped; a null name appends the text "null".
      sb.append(displayName);
    }


    if (expandHtml) {
      sb.append("</span></a>");
    }
    return sb.toString();
  }


  /**
   * Escapes the five HTML-special characters, for example a&"b becomes a&amp;&quot;b. Callers pass
   * String.valueOf, so null arrives as "null".
   */
  private static String escapeHtml(String s)
  {
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  @Override
  public boolean isDraft ()
  {
    return hasStatus(Status.DRAFT);
  }

  @Override
  public boolean isPublished ()
  {
    return hasStatus(Status.PUBLISHED);
  }


  @Override
  public boolean isHidden ()
  {
    return hasStatus(Status.HIDDEN);
  }

  @Override
  public boolean isVisible ()
  {
    return !isHidden();
  }

  @Override
  public boolean isEntryLocked ()
  {
    return hasStatus(Status.LOCKED);
  }

  @Override
  public boolean isEntryUnlocked ()
  {
    return !isEntryLocked();
  }

  @Override
  public boolean isHistoric ()
  {
    return hasStatus(Status.HISTORIC);
  }

  @Override
  public boolean isCurrent ()
  {
    return !isHistoric();
  }

  /**
   * Tests a single bit of the status mask, so several predicates can be true at once; for example,
   * a mask with both the DRAFT and LOCKED bits makes isDraft and isEntryLocked true. isVisible,
   * isEntryUnlocked and isCurrent are plain negations of these tests.
   */
  private boolean hasStatus (Status status)
  {
    int mask = getStatus();
    return (mask & (status.getBitmask())) != 0;
  }

  /**
   * Navigation status.
   * @see Status
   */
  @Override
  public int getStatus()
  {
    // Reads the status from the edit entry, passing null as the second argument; every predicate
    // and getStatuses call recomputes it with no caching.
    return DbEntry.getStatus(op.getEditEntry(), null);
  }

  @Override
  public Set<Status> getStatuses ()
  {
    return Status.statusMaskToStatuses(getStatus());
  }

  @Override
  public String getStatusDisplayName ()
  {
    return Status.getDisplayName(getStatus());
  }


}
