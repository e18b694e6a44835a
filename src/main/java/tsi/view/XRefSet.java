/*
 * Builds the filtered list of cross-references shown around one center entry. The constructor
 * stores the center, takes its project id from the fqid and runs shared_init. shared_init then
 * fills the single XRefVector in a fixed order: grammars from the meta store, the optional center
 * row, then naming operations and page-name links, and finally a status and visibility filter. The
 * getters only read that finished vector. hasOverlappingReferences is a static shortcut that
 * builds a throwaway set and tests it against a caller's fqid set.
 */
package tsi.view;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.AbstractGrammar;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.item;
import tsi.pagenamehistory;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TsiDbJournal;
import tsi.tsiDb;

public final class XRefSet {
  private final short projectId;

  private final long center;

  private final entry centerMsg;
  private XRef centerXref;
  private final JournalRequest_ jreq;
  private final boolean includeCenter;

  /**
   * Builds a set with no center entry, includeCenter false and direction 2, and maps every
   * reference to its showFqid. Returns true as soon as one of those fqids is in fqids. If the set
   * cannot be loaded, the failure is logged at info level and the answer is false, not an
   * exception.
   */
  public static final boolean hasOverlappingReferences(Set<Long> fqids, long entryFqid, JournalRequest_ jreq,
      int grammarMask) {
    try {
      return new XRefSet(entryFqid, null, grammarMask, 2, false, jreq).getReferences().stream()
          .mapToLong((xref) -> xref.showFqid()).boxed().anyMatch((fqid) -> fqids.contains(fqid));
    } catch (EntryOutOfRangeException e) {
      Debug.logInfo(Debug.sdk, e, "Failed to load references for " + entryFqid);
      return false;
    }
  }

  private static final TsiDbJournalInfo journalInfo() {
    return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
  }

  /**
   * Assigned once in shared_init before any use; areRefs and getReferences assume the constructor
   * has finished.
   */
  private XRefVector xrefs = null;

  public XRefSet(long center, entry centerMsg, int referenceTypes, int direction, boolean includeCenter,
      JournalRequest_ jreq) throws EntryOutOfRangeException {
    this.jreq = jreq;
    this.centerMsg = centerMsg;
    this.center = center;
    // The project id is derived from the center fqid, so a centerMsg passed by the caller cannot
    // change which project filterXRefList checks.
    this.projectId = (short) entry.projid(center);
    this.includeCenter = includeCenter;
    shared_init(referenceTypes, direction);
  }

  public long getCenter() {
    return center;
  }

  public boolean areRefs() {
    return xrefs.hasCrossReferences(includeCenter);
  }

  public XRefVector getReferences() {
    return xrefs;
  }

  /**
   * Changes to referenceTypes here are local and only affect the later addNamingOperations call. A
   * preview center skips the meta lookup, so grammars stays empty and only the center row and
   * filtering apply.
   */
  private void shared_init(int referenceTypes,
      int direction) throws EntryOutOfRangeException {
    List<AbstractGrammar<?>> grammars = new ArrayList<AbstractGrammar<?>>();
    TractionSecurityManager security = jreq.ctx.security();

    // drop reference type 8 when the history of the center cannot be read
    if ((referenceTypes & 8) != 0 && !XRefPanel.canReadHistory(jreq.ctx, centerMsg, center)) {
      referenceTypes &= ~8;
    }

    // A null centerMsg counts as non-preview, so a bare fqid still gets its stored references.
    if (isNonPreviewEntry()) {
      try {
        tsiDb.Meta.getReferencesEntry(center, referenceTypes,
            direction, grammars, null);
      } catch (IOException e) {
        Debug.logWarning(Debug.sdk, e, "Unexpected error retrieving references (meta.getReferencesEntry)");
      }
    }

    // The vector is sized from the grammar count, but name operations and name links inserted
    // later can make it larger.
    xrefs = new XRefVector(grammars.size(), centerMsg);
    // A preview still gets its center row.
    getXRefList(isNonPreviewEntry() ? grammars : null);

    if (isNonPreviewEntry()) {
      addNamingOperations(referenceTypes);
    }

    // When nothing but the center row is present, filtering is skipped.
    if (!areRefs()) {
      return;
    }

    filterXRefList();
  }

  /**
   * Each mask bit is handled on its own. Bit 0x2000 adds the entry's name history as operations.
   * Bit 0x80 adds links through page names in both directions. Errors in either block are logged,
   * so a failed block leaves the other block's results in place.
   */
  private void addNamingOperations(int referenceTypes, long fqid) {
    if ((referenceTypes & 0x2000) != 0) {
      try {
        List<pagenamehistory> al = tsi.tsiDb.Meta.pn.getEntryHistory(fqid, true);
        Project sdkpj = XRef.atoms().getProject(entry.projid(fqid));
        // in preview mode we don't get a server rewrite of names
        if (!jreq.isDraftPreviewMode(sdkpj, null)) {
          al = TsiDbJournal.rewriteNameHistory(fqid, al, jreq, true);
        }
        List<XRefNameOp> ops = TsiDbJournal.pagenamehistory2ops(journalInfo(), al, jreq, false);
        for (XRefNameOp op : ops) {
          xrefs.insert(op);
        }
      } catch (EntryOutOfRangeException | IOException e) {
        Debug.logWarning(Debug.xref, e, "Failed to retrieve name operations for " + fqid);
      }
    } // end naming ops

    if ((referenceTypes & 0x80) != 0) {
      try {
        // The title stays null when there is no center message. If reading item 0 throws, the
        // title is also left null and the failure is logged.
        String centerTitle = null;
        if (centerMsg != null) {
          item titleItem = centerMsg.getItemAt(0);
          if (titleItem != null) {
            try {
              centerTitle = StringUtils.trimToEmpty(titleItem.getText(centerMsg, jreq));
            } catch (RuntimeException e) {
              Debug.logWarning(Debug.xref, e, "Failed to retrieve title from " + titleItem);
            }
          }
        }

        // With no center message, corrections are treated as applied, so the lookup starts from
        // the original entry. The && in the preview test means centerMsg.isPreview() is only
        // reached when centerMsg is non-null.
        boolean isCorrectionsApplied = (centerMsg == null || centerMsg.isCorrectionsApplied());
        long headFQID = isCorrectionsApplied ? tsi.tsiDb.Meta.findOriginal(fqid) : fqid;
        boolean preview = !isCorrectionsApplied && centerMsg.isPreview();

        // whichtable stays 0 in draft preview mode and becomes 2 otherwise. It picks both the
        // page-name query and which link list below takes priority.
        int whichtable = 0;
        Project_ sdkpj = XRef.atoms().getProject(entry.projid(fqid));
        TractionId_ sdkid = sdkpj.getEntryId(entry.recid(headFQID));
        if (!jreq.isDraftPreviewMode(sdkpj, sdkid)) {
          whichtable = 2;

        }

        List<pagenamehistory> al = tsiDb.Meta.pn.getPageNames(headFQID, whichtable, isCorrectionsApplied);

        // -----get the refs to this entry from other entries as {{PAGENAME}}
        if (al != null) {
          for (pagenamehistory pn : al) {

            long nameid = pn.targetNameId;

            PageName_ name = XRef.atoms().getCurrentName(nameid, jreq.getRequestModerationParameters());
            List<Long> incoming = tsi.tsiDb.Meta.pn.getReferencedFqids(nameid);
            // Every entry that references one of the center's page names is resolved to its
            // original and added as an incoming name reference, marked 3.
            for (long l : incoming) {
              long fromFqid = l;
              fromFqid = tsiDb.Meta.findOriginal(fromFqid);
              xrefs.insert(new XRefNameRef(centerMsg, 3, centerTitle, fromFqid, name));
            }
          } // end pagenames info
        } // end if nonnull al

        if (centerMsg != null) {
          // The first call runs with overwrite true and records each name id it inserts. The
          // second call skips those ids. So when whichtable is 2, PUB links win and DRAFT links
          // only add names that PUB lacks; otherwise it is the reverse.
          if (whichtable == 2) {
            List<Long> alreadyAdded = new ArrayList<Long>();
            List<pagenamehistory> publinks = centerMsg.getwikilinks(2);
            addOutgoingNameLinks("PUB   ", publinks, centerTitle, alreadyAdded, true);

            List<pagenamehistory> draftlinks = centerMsg.getwikilinks(0);
            addOutgoingNameLinks("DRAFT ", draftlinks, centerTitle, alreadyAdded, false);
          } else {
            List<Long> alreadyAdded = new ArrayList<Long>();
            List<pagenamehistory> draftlinks = centerMsg.getwikilinks(0); // DRAFT
            addOutgoingNameLinks("DRAFT ", draftlinks, centerTitle, alreadyAdded, true);

            List<pagenamehistory> publinks = centerMsg.getwikilinks(2); // PUB
            addOutgoingNameLinks("PUB   ", publinks, centerTitle, alreadyAdded, false);
          }
        } // end if non-null center msg
      } catch (EntryOutOfRangeException | IOException e) {
        Debug.logWarning(Debug.xref, e, "Failed to retrieve information on naming operations for " + fqid);
      }
    } // end bracketrefs
  }

  /**
   * Inserts one outgoing name reference, marked 2, per usable link. Links whose name index is -1
   * or whose target fqid is -1 are skipped. When overwrite is false, names already in alreadyAdded
   * are also skipped. Every inserted name id is appended to alreadyAdded, so a caller can chain
   * calls.
   */
  private void addOutgoingNameLinks(String prefix, List<pagenamehistory> links, String centerTitle,
      List<Long> alreadyAdded, boolean overwrite) throws EntryOutOfRangeException {
    Debug.xref.println("Adding outgoing name links (", prefix + ") ", links);
    assert overwrite || alreadyAdded != null;
    if (links != null) {
      for (pagenamehistory pn : links) {
        long nameid = pagenamehistory.pagenameidx(pn.targetNameId);
        if (nameid == -1) {
          continue;
        }
        long toFqid = pn.fqid;
        if (toFqid == -1 || (!overwrite && alreadyAdded.contains(nameid))) {
          continue;
        }

        toFqid = tsiDb.Meta.findOriginal(toFqid);
        PageName_ name = XRef.atoms().getCurrentName(nameid, jreq.getRequestModerationParameters());
        xrefs.insert(new XRefNameRef(centerMsg, 2, centerTitle, toFqid, name));
        if (alreadyAdded != null) {
          alreadyAdded.add(nameid);
        }
      }
    }
  }

  private void addNamingOperations(int referenceTypes) {
    addNamingOperations(referenceTypes, center);
  }

  /**
   * Called with null for a preview, which adds at most the center row. The center row is inserted
   * before any grammar so it is present even when the grammar list is empty.
   */
  private void getXRefList(Collection<AbstractGrammar<?>> grammars) {
    if (includeCenter) {
      centerXref = new XRefCenter(center, getPreviewEntry());
      xrefs.insert(centerXref);
    }

    if (grammars == null) {
      return;
    }

    try {
      // Resolved once so that each grammar insert and the verb-3 object check can compare against
      // both the center and its original.
      long original = tsiDb.Meta.findOriginal(center);

      for (final AbstractGrammar<?> cur : grammars) {
        AbstractGrammar<?> grammar = cur;
        boolean isOK = true;
        switch (grammar.getVerb()) {
          case 3: {
            long subject = grammar.getSourceFqid();
            long fqid = grammar.getDOFqid();
            // these are added as manual references instead of the grammar itself
            isOK = false;
            if (subject == center) {
              xrefs.insert(new XRefManual(-3, fqid, centerMsg));
            } else if (fqid == center || fqid == journalInfo().meta().getOriginal(center)) {
              xrefs.insert(new XRefManual(subject, -3, centerMsg));
            } else {
              Debug.logWarning(Debug.xref, new TractionRuntimeException("Failed to match XRef set center "
                  + centerToString() + " with subject " + subject + " or object " + fqid + "."),
                  "Unexpected xref " + grammar.toSingleLineString() + " being added to XRefSet for "
                      + centerToString());
            }
            break;
          }
          case 6: {
            // do not show this reference
            isOK = false;
            break;
          }
          case 16: {
            if (0 != (2 & grammar.getMisc())) {
              // note: reverse the grammar to print the line correctly
              grammar = grammar.copy();
              grammar.setSource(grammar.getDO());
            } else { // forward
              if (grammar.getDO() == -1) {
                grammar.setDO(grammar.getSource());
              }
            }
            break;
          }
          default:
            break;
        } // end switch

        if (isOK) {
          xrefs.insert(grammar, center, original);
        }
      }

      // Runs only after every grammar has been inserted.
      xrefs.collapseRecats();
    } catch (EntryOutOfRangeException e) {
      // Rethrown unchecked because the caller's signature does not declare this exception for this
      // step.
      throw new TractionRuntimeException(e);
    }

  }

  private void filterXRefList() {
    TractionSecurityManager security = jreq.ctx.security();
    Project_ curproj = XRef.atoms().getProject(projectId);
    boolean canReadCurProj = security.checkReadQ(curproj);
    int centerStatus = tsiDb.Meta.getStatus(center);
    boolean isCenterInDraftMode = Status.DRAFT.isInStatus(centerStatus);

    // After a removal, sz and i both step back so that index i is checked again. For example, with
    // three elements and element 1 removed, sz becomes 2 and the next pass reads the element that
    // moved into slot 1.
    int sz = xrefs.size();
    for (int i = 0; i < sz; i++) {
      XRef curxref = xrefs.elementAt(i);

      if (!isStatusOK(curxref, centerStatus, isCenterInDraftMode, jreq)) {
        xrefs.removeElementAt(i);
        sz--;
        i--;
        continue;
      }

      if (!curxref.isVisibleToUser(jreq, projectId, canReadCurProj)) {
        xrefs.removeElementAt(i);
        sz--;
        i--;
        continue;
      }
    }
  }

  /**
   * References of type 1 are always kept. When hidden articles are excluded, a type-3 reference
   * whose other entry has no visible version (-1) is dropped unless its verb is -18 or -16. Every
   * other case is kept.
   */
  private boolean isStatusOK(XRef xref, int centerStatus, boolean isCenterInDraftMode, JournalRequest_ jreq) {
    if (xref.type() == 1) {
      return true;
    }

    if (!jreq.includeHiddenArticles(false)) {
      long otherFqid = xref.showFqid();
      if (xref.type() == 3 && (Engine.meta.getLatestVisible(otherFqid,
          jreq.ctx.security()) == -1)) {
        switch (xref.verb()) {
          case -18:
          case -16:
            return true;

          default:
            return false;
        } // end switch
      } // end if other hidden
    }

    return true;
  }

  private final boolean isNonPreviewEntry() {
    if (centerMsg == null) {
      return true;
    }
    return !centerMsg.isPreview();
  }

  /**
   * Returns the center message only when it is a preview, so XRefCenter gets null for a stored
   * entry.
   */
  private final entry getPreviewEntry() {
    if (centerMsg == null) {
      return null;
    }
    if (centerMsg.isPreview()) {
      return centerMsg;
    }
    return null;
  }

  private final String centerToString() {
    if (centerMsg == null) {
      return Long.toString(center);
    }
    return centerMsg + " (" + center + ")";

  }

}
