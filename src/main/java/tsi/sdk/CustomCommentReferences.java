package tsi.sdk;

import com.google.common.collect.Sets;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

/**
 * Builds the comment references of an entry: the references of the user's comment types, with
 * email replies that belong to another thread and redundant email references left out.
 */
public final class CustomCommentReferences
{
  private static final int READ_FLAGS = 7;

  /**
   * A builder for the comment references of the entry in the given direction (1 incoming, 2
   * outgoing), filtered by the requesting user's comment reference types.
   */
  public static final CustomCommentReferences createInstance(Entry_ entry, int direction)
  {
    UserDataInterpreter userData = entry.ctx().user().getUserDataInterpreter();
    ReferenceIterator ri = entry.getReferences().getReferences(getCommentsBitmask(userData), direction);
    return new CustomCommentReferences(entry, ri, userData.getCommentCustomReferenceTypes());
  }

  /**
   * Returns the bitmask used to get applicable incoming AND outgoing replies.
   */
  private static final int getCommentsBitmask(UserDataInterpreter userData)
  {
    int mask = userData.getCommentReferenceTypeBitmask();
    // ReferenceType.TRACKBACKS is always included, whatever the user's filter says.
    mask |= ReferenceType.TRACKBACKS;
    return mask;
  }

  private final Entry_ entry;

  private final ReferenceIterator wrap;
  private final Set<String> allowedCustomTypeNames;
  private List<Reference> list = null;
  private final Set<TractionId> seen = new HashSet<TractionId>();
  private JournalRequest_ localJReq;


  private CustomCommentReferences(Entry_ entry, ReferenceIterator wrap, Set<String> allowedCustomTypeNames)
  {
    this.entry = entry;
    this.wrap = wrap;
    // A live union view: the user's allowed custom verbs plus the standard comment verbs.
    this.allowedCustomTypeNames = Sets.union(allowedCustomTypeNames, ReferenceType.getStandardCommentReferenceTypes());
  }



  public final ReferenceIterator build()
  {
    // The built list is cached, so build() filters the references only once per builder. wrap is
    // reset first in case it was already consumed.
    if (list == null) {
      wrap.reset();
      List<Reference> loaded = new ArrayList<Reference>();
      boolean hasEmails = false;
      boolean first = true;
      while (wrap.hasNext()) {
        Reference candidate = wrap.nextReference();
        // registerSeen runs only after belongsInThread accepts the candidate, so rejected
        // references never block a later candidate with the same id. Both incoming and outgoing
        // ids share one seen set.
        if (belongsInThread(candidate) && registerSeen(candidate)) {
          if (!hasEmails && candidate.getType().getType() == ReferenceType.EMAILS)
            hasEmails = true;
          loaded.add(candidate);
        }
      }
      if (hasEmails) {
        // there are email references that could constitute duplicates
        // incoming is easier to handle than outgoing (one vs. multiple targets)
        list = removeRedundantEmails(loaded);
      }
      else {
        list = loaded;
      }
    }
    return new CollectionReferenceIterator(list, wrap.getMainType());
  }

  private final JournalRequest_ getLocalJournalRequest()
  {
    fillInLocalJournalRequest();
    return localJReq;
  }

  private final void fillInLocalJournalRequest()
  {
    if (localJReq != null)
      return;
    // A copy with search turned off, so target emails are not loaded through the caller's search
    // state and the entry's own request is left unchanged.
    localJReq = (JournalRequest_)entry.jreq().copy();
    localJReq.setSearchActive(false);
  }

  private final entry getOtherMsg(Reference candidate) throws EntryOutOfRangeException
  {
    if (candidate.isOutgoing())
      return entry.getMsg();
    return Entry_.getEntry(candidate.getTractionId().getFqid(), READ_FLAGS, entry.jreq());
  }

  private final boolean registerSeen(Reference candidate)
  {
    // A reference is keyed by its counterpart entry (getTractionId, the shown side in both
    // directions; the target id of an outgoing one is this entry), so it is counted only once.
    return seen.add(candidate.getTractionId());
  }

  private final boolean belongsInThread(Reference candidate)
  {
    final ReferenceType rType = candidate.getType();
    final int typeCode = rType.getType();

    if (typeCode == ReferenceType.EMAILS) {
      // paranoia: make sure inserted right!
      if (candidate.isIncoming()) {
        try {
          // An incoming email reference is shown only when its source is not an EMAIL_RECORD entry. If
          // the source cannot be loaded, the reference is hidden.
          if (getOtherMsg(candidate).getEntryType() != Entry.Type.EMAIL_RECORD)
            return true;
          else
            return false;
        }
        catch (EntryOutOfRangeException eore) {
          return false;
        }
      } else {
        // unlike incoming, outgoing does not guarantee that the other guy is an email due to conversions
        if (entry.getMsg().getEntryType() == Entry.Type.EMAIL_RECORD)
          return false;
        return true;
      }
    } else if (typeCode == ReferenceType.CUSTOM) {
      String rtName = rType.getVerb();
      boolean allowed = allowedCustomTypeNames.contains(rtName);
      if (allowed && "replies".equals(rtName)) {
        try {
          return isReplyToThisEntry(candidate);
        }
        catch (EntryOutOfRangeException e) {
          Debug.logWarning(Debug.sdk, e, candidate.getTractionId() + " that supposedly references or is referenced by " + entry.getTractionId() + " actually doesn't exist.");
          // The target could not be loaded, so the reference keeps its type-based allowance
          // rather than being hidden.
          return allowed;
        }
      } else {
        return allowed;
      }
    }

    // Reference types other than EMAILS and CUSTOM always pass this filter; the bitmask has already
    // selected them.
    return true;
  }

  private final boolean isReplyToThisEntry(Reference candidate) throws EntryOutOfRangeException
  {
    TsiDbEntryInfo replyTargetEntry;
    // we're getting the entry info for the entry we replied to
    if (candidate.isOutgoing())
      replyTargetEntry = Entry_.getEntry(candidate.getTractionId().getFqid(), READ_FLAGS, entry.jreq()).createEntryInfo();
    else
      replyTargetEntry = entry.tsiDbEntryInfo();

    // The Message-ID is always taken from the entry that was replied to. For an outgoing
    // reference that is the other entry; for an incoming one it is this entry.
    String messageID = replyTargetEntry.getEmailHeaders().getHeader("Message-ID");
    // if we don't have a Message-ID for ourselves, we don't care about this check
    if (messageID == null)
      return true;

    TsiDbEntryInfo replyMsg = getOtherMsg(candidate).createEntryInfo();
    if (replyMsg.isErased())
      return false;

    String inReplyTo = StringUtils.trimToNull(replyMsg.getEmailHeaders().getHeader("In-Reply-To"));
    if (inReplyTo == null) {
      String referenceMessageIDs = StringUtils.trimToNull(replyMsg.getEmailHeaders().getHeader("References"));
      if (referenceMessageIDs == null)
        return false;
      // last message ID in the chain is the most immediate
      return referenceMessageIDs.endsWith(messageID);
    } else {
      return messageID.equals(inReplyTo);
    }
  }

  private final List<Reference> removeRedundantEmails(List<Reference> loaded)
  {
    // Only the first reference's direction is checked. Every reference in the list is assumed to
    // share it, since all of them come from one directional query in getCommentReferencesImpl.
    // The list is never empty here because hasEmails was set by at least one loaded reference.
    if (loaded.getFirst().isOutgoing())
      return removeRedundantEmailsForOutgoing(loaded);
    return removeRedundantEmailsForIncoming(loaded);
  }

  private final List<Reference> removeRedundantEmailsForOutgoing(List<Reference> loaded)
  {
    // outgoing case: go through *all* comments. if they contain an email reference, make sure it's not redundant!

    List<Reference> keepers = new ArrayList<Reference>();
    List<Long> emailTargetFQIDs = new ArrayList<Long>();
    Map<Long, List<Long>> targetFQID2commentParentFQIDs = new HashMap<Long, List<Long>>();
    for (Reference r : loaded) {
      if (r.getType().getType() == ReferenceType.EMAILS) {
        long targetFQID = r.getTractionId().getFqid();
        emailTargetFQIDs.add(targetFQID);

        List<Long> commentParentFQIDs = new ArrayList<Long>();
        // load up the target email
        try {
          // let's just read the bits we care about
          Entry_ targetEntry = Entry_.forNormal(entry.getJournalInfo(),
                                                targetFQID,
                                                Entry_.getEntry(targetFQID, READ_FLAGS, getLocalJournalRequest()),
                                                getLocalJournalRequest());

          ReferenceIterator displayComments = targetEntry.getOutgoingCommentReferences();
          while (displayComments.hasNext())
            commentParentFQIDs.add(displayComments.nextReference().getTractionId().getFqid());

        }
        catch (EntryOutOfRangeException eore) {
          Debug.logInfo(Debug.sdk, eore, "Failed to load " + targetFQID);
        }
        targetFQID2commentParentFQIDs.put(targetFQID, commentParentFQIDs);
      }
    }

    for (Reference r : loaded) {
      if (r.getType().getType() == ReferenceType.EMAILS) {
        long targetFQID = r.getTractionId().getFqid();
        // An email target is dropped when it is itself a comment on another email target in this
        // same list. For example, targets {10, 20} where 20 comments on 10: the reference to 20
        // is removed and the one to 10 is kept. A target that failed to load maps to an empty
        // list and is always kept.
        if (Collections.disjoint(emailTargetFQIDs, targetFQID2commentParentFQIDs.get(targetFQID)))
          keepers.add(r);
      }
      else {
        keepers.add(r);
      }
    }

    return keepers;
  }


  private final List<Reference> removeRedundantEmailsForIncoming(List<Reference> loaded)
  {
    // now let's do the reverse: go through *our* outgoing comments. check against each incoming reference

    // load up all the email-related/secondary fqids
    ReferenceIterator displayComments = entry.getOutgoingCommentReferences();
    List<Long> commentParentFQIDs = new ArrayList<Long>();
    while (displayComments.hasNext())
      commentParentFQIDs.add(displayComments.nextReference().getTractionId().getFqid());

    List<Reference> keepers = new ArrayList<Reference>();
    for (Reference r : loaded) {
      if (r.getType().getType() == ReferenceType.EMAILS) {
        // An incoming email is dropped when any entry it targets is also one of this entry's
        // outgoing comment parents, because that reference would show up as a duplicate.
        if (Collections.disjoint(getEmailTargetFQIDs(r.getTractionId().getFqid()), commentParentFQIDs))
          keepers.add(r);
      }
      else {
        // not an email, do not consider
        keepers.add(r);
      }
    }

    return keepers;
  }


  private final List<Long> getEmailTargetFQIDs(long fqid)
  {
    List<Long> emailTargetFQIDs = new ArrayList<Long>();
    try {

      XRefSet xrs = new XRefSet(fqid, null, 4, 2, false, entry.jreq());
      XRefVector xrv = xrs.getReferences();
      int sz = xrv.size();
      for (int i=0; i < sz; i++) {
        XRef x = xrv.elementAt(i);
        emailTargetFQIDs.add(x.showFqid());
      }

    }
    catch (EntryOutOfRangeException eore) {
      Debug.logInfo(Debug.sdk, eore, "Failed to load references for " + fqid);
    }

    return emailTargetFQIDs;
  }
}
