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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.AbstractGrammar;
import tsi.admin.TsiDbAdminFactory;
import tsi.entry;
import tsi.item;
import tsi.pagenamehistory;
import tsi.sdk.JournalRequest_;
import tsi.sdk.Journal_;
import tsi.tsiDb;

/**
 * A list of the XRef records for a given item.
 */
public final class XRefSet {
	private final short projectId;
	private final long center;
 	private final entry centerMsg;
	private XRef centerXref;
	private final JournalRequest_ jreq;
	
	/**
	 * Initializes the cross reference set for this entry.
	 * @param center the entry to search for cross references
	 * @param centerE the actual entry object
	 */
	public XRefSet(long center, entry centerE, int referenceTypes, int direction, boolean include_center, JournalRequest_ jreq) throws EntryOutOfRangeException {
		this.jreq = jreq;
		this.centerMsg = centerE;
		this.center = center;
		this.projectId = (short) entry.projid(this.center);
		this.includeCenter = include_center;
		shared_init(referenceTypes, direction);
	}
	

    public long getCenter() {
    	return this.center;
    }
	
	private final boolean includeCenter;
	/**
	 * @return true if this grammar set is not empty.
	 */
	public boolean areRefs() {
		return this.xrefs.hasCrossReferences(this.includeCenter);
	}

	////////////////////////////////////////////////////////
	// the list of cross references for this entry
	private XRefVector xrefs = null;
	/**
	 * @return the list of cross references for this entry.
	 */
	public XRefVector getReferences() {
		return this.xrefs;
	}
	
	private void shared_init(int referenceTypes, int direction) throws EntryOutOfRangeException {
	    List<AbstractGrammar<?>> grammars = new ArrayList<AbstractGrammar<?>>();
		TractionSecurityManager security = this.jreq.ctx.security();

		// skip categories if unauthorized
		if ((referenceTypes & 8) != 0) {
			// Bit 8 selects categories. It is dropped from the request when history can't be read,
			// so those grammars are never fetched.
			boolean canReadHistory = XRefPanel.canReadHistory(jreq.ctx, this.centerMsg, this.center);
			if (!canReadHistory) {
				referenceTypes &= ~8;
			}
		}

		// A preview entry fetches no stored references. Then only its own center row, if any, is
		// added; its fqid is not in the meta index yet, so it has no naming ops.
		if (this.isNonPreviewEntry()) {
			try {
				tsiDb.Meta.getReferencesEntry(this.center, referenceTypes, direction, grammars, null);
			} catch (IOException e) {
				Debug.logWarning(Debug.sdk, e,
						"Unexpected error retrieving references (meta.getReferencesEntry)");
			}
		}

		// Built even for previews, so areRefs and getReferences never see null.
		xrefs = new XRefVector(grammars.size(), centerMsg);
		this.getXRefList(this.isNonPreviewEntry() ? grammars : null);
		
		if (this.isNonPreviewEntry()) {
			
		addNamingOperations(referenceTypes);
		}
		// With nothing beyond the center, filtering and its security lookups are skipped.
		if (! areRefs()) {
			return;	// bail out without finding security
		}

		this.filterXRefList();
	}
	
	private void addNamingOperations(int referenceTypes, long fqid) {
		// name redirect operations: name1 <--> name2 when name1 "resolves" to
		// this page
		if ((referenceTypes & 0x2000) != 0) {
			try {
				List<pagenamehistory> al = tsiDb.Meta.pn.getEntryHistory(fqid, true);
				Project sdkpj = XRef.atoms().getProject(entry.projid(fqid));
				if (! jreq.isDraftPreviewMode(sdkpj, null)) {
					al = Journal_.rewriteNameHistory(fqid, al, jreq, true);
				}
				List<XRefNameOp> ops = Journal_.pagenamehistory2ops(
						TsiDbAdminFactory.getCurrentTsiDbJournalInfo(), al, jreq, false);
				for (XRefNameOp op : ops) {
					xrefs.insert(op);
				}
			} catch (EntryOutOfRangeException | IOException e) {
				Debug.logWarning(Debug.xref, e, "Failed to retrieve name operations for " + fqid);
			}
		}
		// Bit 0x80 selects wiki-style name links, both incoming and outgoing. Failures are logged
		// and the rest of the set is kept.
		if ((referenceTypes & 0x80) != 0) {
			try {
				String centerTitle = null;
				if (this.centerMsg != null) {
					item titleItem = this.centerMsg.getItemAt(0);
					if (titleItem != null) {
						try {
							centerTitle = StringUtils.trimToEmpty(titleItem.getText(this.centerMsg, this.jreq));
						} catch (RuntimeException e) {
							Debug.logWarning(Debug.xref, e, "Failed to retrieve title from " + titleItem);
						}
					}
				}
				// A null center counts as corrections applied, so name lookups use the original
				// entry's fqid.
				boolean isCorrectionsApplied = centerMsg == null || centerMsg.isCorrectionsApplied();
				long headFQID = isCorrectionsApplied ? tsiDb.Meta.findOriginal(fqid) : fqid; //given fqid or fqid of original
				boolean preview = ! isCorrectionsApplied && centerMsg.isPreview();
				int whichtable = 0;
				Project_ sdkpj = XRef.atoms().getProject(entry.projid(fqid));
				TractionId_ sdkid = sdkpj.getEntryId(entry.recid(headFQID));

				if (! jreq.isDraftPreviewMode(sdkpj, sdkid)) {
					// Table 2 holds published names. 0 is used in draft preview mode.
					whichtable = 2;
				}
				// first, incoming links to this page
				// the to/from fqids of these are originals, not latest versions by definition
				List<pagenamehistory> al = tsiDb.Meta.pn.getPageNames(headFQID, whichtable, isCorrectionsApplied);
				if (al != null) { // not sure if this happens
					for (pagenamehistory pn : al) {
						long nameid = pn.targetNameId;
						PageName_ name = XRef.atoms().getCurrentName(nameid, jreq.getRequestModerationParameters());
						List<Long> incoming = tsiDb.Meta.pn.getReferencedFqids(nameid);
						for (Long l : incoming) {
							long fromFqid = l.longValue();
							fromFqid = tsiDb.Meta.findOriginal(fromFqid); // paranoia - can the original have moved?
							xrefs.insert(new XRefNameRef(this.centerMsg, 3, centerTitle, fromFqid, name));
						}
					}
				}
				// outgoing name links
				if (this.centerMsg != null) {
					// The preferred table is added first with overwrite on. The other table adds
					// only names not already seen, so a name present in both appears once, from
					// the preferred side.
					if (whichtable == 2) {
						// to prefer PUB links
						List<Long> alreadyAdded = new ArrayList<Long>();
						List<pagenamehistory> publinks = this.centerMsg
									.getwikilinks(2); // "pub"
						addOutgoingNameLinks("PUB   ", publinks, centerTitle, alreadyAdded, true);
						List<pagenamehistory> draftlinks = this.centerMsg
								.getwikilinks(0); // "draft"
						addOutgoingNameLinks("DRAFT ", draftlinks, centerTitle, alreadyAdded, false);
					} else { // prefer DRAFT links for the preview
						List<Long> alreadyAdded = new ArrayList<Long>();
						List<pagenamehistory> draftlinks = this.centerMsg // not getwikilinks_stripped
								.getwikilinks(0); // "draft"
						addOutgoingNameLinks("DRAFT ", draftlinks, centerTitle, alreadyAdded, true);
						List<pagenamehistory> publinks = this.centerMsg
								.getwikilinks(2); // "pub"
						addOutgoingNameLinks("PUB   ", publinks, centerTitle, alreadyAdded, false);
					}
				}
			} catch (EntryOutOfRangeException | IOException e) {
				Debug.logWarning(Debug.xref, e, "Failed to retrieve information on naming operations for " + fqid);
			}
		}
	}

	private void addOutgoingNameLinks(String prefix, List<pagenamehistory> links, String centerTitle, List<Long> alreadyAdded, boolean overwrite) throws EntryOutOfRangeException {
		Debug.xref.println("Adding outgoing name links (", prefix + ") ", links);
		// Overwrite mode may pass null for alreadyAdded. The non-overwrite path needs the list.
		assert overwrite || alreadyAdded != null;
		if (links != null) {
			for (pagenamehistory pn : links) {
				long nameid = pagenamehistory
						.pagenameidx(pn.targetNameId);
				if (nameid == -1) {
					continue; // should never happen
				}
				long toFqid = pn.fqid;
				if (toFqid == -1) {
					continue; // unresolved link
				}
				// Target fqids are mapped to the original entry so the references point at a
				// stable id.
				if (overwrite || ! alreadyAdded.contains(nameid)) {
					toFqid = tsiDb.Meta
							.findOriginal(toFqid);
					PageName_ name = XRef.atoms().getCurrentName(nameid, jreq.getRequestModerationParameters());
					xrefs.insert(new XRefNameRef(this.centerMsg,
							2, centerTitle, toFqid, name));
					if (alreadyAdded != null) {
						alreadyAdded.add(nameid);
					}
				}
			}
		}
	}

	private void addNamingOperations(int referenceTypes) {
		addNamingOperations(referenceTypes, this.center);

	}

	/**
	 * Retrieve all of the XRef records for the specified entry and add them to
	 * our xrefs member.
	 */
	private void getXRefList(Collection<AbstractGrammar<?>> grammars) {
		if (this.includeCenter) {
			// The center row is inserted first and counts toward size. hasCrossReferences(true)
			// therefore needs more than one entry.
			this.centerXref = new XRefCenter(center, this.getPreviewEntry());
			xrefs.insert(this.centerXref);
		}

		if (grammars == null)
			return;

		try {
			long original = tsiDb.Meta.findOriginal(center);
			for (Iterator<AbstractGrammar<?>> i = grammars.iterator(); i
					.hasNext();) {
				AbstractGrammar<?> cur = i.next();
				switch (cur.getVerb()) {
				case 6: // TODO: revision menu handles these cases
					break;
				case 3:
					long subject = cur.getSourceFqid();
					long object = cur.getDOFqid();
					if (subject == this.center) {
						// -3 fills the unknown end. Only the side that isn't the center is kept.
						this.xrefs.insert(new XRefManual(-3,
								object, centerMsg));
					} else if (object == this.center) {
						this.xrefs.insert(new XRefManual(subject,
								-3, centerMsg));
					} else {
						Debug.logWarning(Debug.xref, new TractionRuntimeException(this.center
								+ " != " + subject + " or " + object),
								"Neither subject nor object of update from "
										+ cur + " match " + centerMsg + " ("
										+ this.center + ")");
					}

					break;
				case 16:
					// Misc bit 2 copies before rewriting, so the grammar passed in is left
					// unchanged. The -1 DO branch changes cur in place.
					if ((cur.getMisc() & 2) != 0) {
						cur = cur.copy();
						cur.setSource(cur.getDO());
					} else if (cur.getDO() == -1)
						cur.setDO(cur.getSource());
					// fall through
				default:
					this.xrefs.insert(cur, this.center, original);
					break;
				}
			}
			// Must follow every insert, because merging relies on equal recats sitting next to
			// each other in sorted order.
			this.xrefs.collapseRecats();
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}

	/**
	 * Filter this.xrefs to contain only those elements to which the current
	 * user has subject access.
	 */
	private void filterXRefList() {
		TractionSecurityManager security = this.jreq.ctx.security();
		Project_ curproj = XRef.atoms().getProject(this.projectId);
		boolean canReadCurProj = security.checkReadQ(curproj);
		int centerStatus = tsiDb.Meta.getStatus(center);

		boolean isCenterInDraftMode = Status.DRAFT.isInStatus(centerStatus);
		for (int i = 0, sz = this.xrefs.size(); i < sz; i++) {
			XRef curxref = this.xrefs.elementAt(i);

			// do we want to show this confusion of statuses?
			if (this.isStatusOK(curxref, centerStatus, isCenterInDraftMode, this.jreq) ) {
				if (curxref.isVisibleToUser(this.jreq, projectId,
						canReadCurProj)) {
					continue;
				}
			}
			// Removing steps size and index back so the next element is still examined.
			this.xrefs.removeElementAt(i);
			sz--;
			i--;
		}
	}

	/**
	 * Determine if the specified XRef record should be displayed due to
	 * statuses. Basically, if something has a draft status, we don't want to
	 * show any of its draft-status relationships.
	 */
	private boolean isStatusOK(XRef xref, int centerStatus, boolean isCenterInDraftMode, JournalRequest_ jreq) {
		// the center entry itself is always shown
		if (xref.type() == 1)
			return true;

		if (! jreq.includeHiddenArticles(false)) {
			// we need to suppress draft-only objects
			// (a manual reference is the wrong way to do this, because then we
			// tell a user browsing a draft that the world may have references
			// to it)
			long otherFqid = xref.showFqid();
			// Only type 3 rows, where the center is the DO, are checked. Their shown item is
			// hidden if no visible version exists, except for verbs -16 and -18.
			if (xref.type() == 3) {
				if (Engine.meta.getLatestVisible(otherFqid, jreq.ctx.security()) == -1) {
					// nothing visible that we care about:
					// only a few verbs are still shown
					switch (xref.verb()) {
					case -18:
					case -16:
						return true;
					default:
						return false;
					}
				}
			}
		}
		return true;
	}

	private final boolean isNonPreviewEntry() {
		if (this.centerMsg == null || ! this.centerMsg.isPreview())
			return true;
		else
			return false;
	}

	private final entry getPreviewEntry() {
		if (this.centerMsg == null) {
			return null;
		} else if (this.centerMsg.isPreview()) {
			return this.centerMsg;
		} else {
			return null;
		}
	}
}
