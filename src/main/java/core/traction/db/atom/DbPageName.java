/*
 * Represents a page name that may point at an existing entry, a renamed or removed one, or a
 * forward link with no entry yet. Its name id, entry fqid, publish state and current-or-historic
 * status are resolved lazily through the repository name manager. getId is the entry point: based
 * on sentinel values it resolves by name, by name id, or as a forward link, and the other
 * accessors call it before reading state. A resolved page is visible when it is published, or when
 * it is unpublished and the mode is DRAFT.
 */
package core.traction.db.atom;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaNameOperation;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.NameManager;
import core.traction.db.manager.VersionManager;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.PreviewInfo;

public class DbPageName extends PageName_
{
	/**
	 * Returns null for null input. The page takes the JPA name and id with a null status, so
	 * status is filled in on first resolution.
	 */
	public static DbPageName create(JpaName jpaName, ModerationMode mode, PreviewInfo preview) {
		if (jpaName == null) {  return null; }

		Debug.rdb.println("DbPageName.create(JpaName): name=" + jpaName.getName() + " id=" + jpaName.getNameId());

		return new DbPageName(jpaName.getName(), jpaName.getNameId(), mode, null, preview);
	}

	public static DbPageName create(JpaNameLink jpaNameLink, ModerationMode mode, PreviewInfo preview) {
		if (jpaNameLink == null) {  return null; }

		JpaName jpaName = jpaNameLink.getTargetName();
		// A link with no target name is a forward link. The page is built from the link's project
		// and name, or null is returned when there is no project.
		if (jpaName == null) {
			JpaProject jpaProject = jpaNameLink.getProject();
			if (jpaProject == null)  {  return null;  }
			DbPageName ret = new DbPageName(jpaProject.getProjectId(), jpaNameLink.getName(), mode, preview);
			// Forces the unassigned id so getId takes the forward-link path.
			ret.fqnameid = -1L;
			return ret;
		}
		return DbPageName.create(jpaName, mode, preview);
	}

	private String currentName = null;
	private Status status = null;

	/**
	 * -100 means the fqid has not been resolved yet; -1 means there is no entry.
	 */
	private static final long FQID_UNSET = -100;
	private static final long FQID_NONE  = -1;
	private long fqid = FQID_UNSET;

	// The published status is tracked separately from the name id and entry id
	private enum ModeStatus { NotPublished, Published, PublishedAndDraft };
	/**
	 * Null until resolved. getId and isPublished use null as the signal to resolve.
	 */
	private ModeStatus modeStatus = null;

	protected DbPageName(int pid, String name, ModerationMode mode, PreviewInfo preview)
	{
		super(pid, name, mode, preview);
		this.status = Status.CURRENT;
	}

	protected DbPageName(String name, long fqnameid, ModerationMode mode, Status status, PreviewInfo preview)
	{
		super(name, fqnameid, mode, preview);
		this.status = status;
	}

	protected NameManager getNameManager() {
		return DbEngine.getRepositoryQueryManager().getNameManager();
	}

	@Override
	public String getName()
	{
		// The name can be null for a page built from a name id. getId fills it from the removal's
		// old name, the current name, or n/a.
		if (name == null)
			getId();
		return name;
	}

	@Override
	public String getCurrentName()
	{
		if (currentName == null)
		{
			// A current page or a forward link already has its current name. Otherwise resolution
			// by name id sets currentName as a side effect.
			if (status == Status.CURRENT)
				currentName = getName();
			else if (fqnameid == -1L)
				currentName = getName();
			else
				getId(); // this resolves the nameid, and sets the currentName...
		}
		return currentName;
	}

	private final boolean isNameIdUnknown() {
	  return fqnameid == -101L;
	}

	private final boolean isNameIdUnassigned() {
	  return fqnameid == -1L;
	}

	private final boolean isModeStatusUnknown() {
	  return modeStatus == null;
	}

	/**
	 * Looks up by page name and project id, preferring the DRAFT history over PUBLISH.
	 */
	private final void resolveByName()
	{
	  Debug.jpa.println("resolveByName for " + name);

		NameManager nm = getNameManager();

		status = Status.CURRENT;

		// always use fqnameid from DRAFT if possible
		JpaNameOperation op = nm.getLatestOperation(name, pid, ModerationMode.DRAFT);
		if (op != null)
		{
			JpaName jpaName = op.getPrimaryName();
			fqnameid = jpaName.getNameId();
			fqid     = getOriginalFqid(jpaName.getEditEntry());
			// A draft whose edit entry is also published counts as PublishedAndDraft; an
			// unpublished one exists only as a draft.
			if (jpaName.getEditEntry().isPublished())
				modeStatus = ModeStatus.PublishedAndDraft;
			else
				modeStatus = ModeStatus.NotPublished;
		}
		else
		{
 			op = nm.getLatestOperation(name, pid, ModerationMode.PUBLISH);
 			if (op != null)
 			{
 				JpaName jpaName = op.getPrimaryName();
 				fqnameid = jpaName.getNameId();
 				fqid 	 = getOriginalFqid(jpaName.getEditEntry());
 				modeStatus = ModeStatus.Published;
 			}
 			else
 			{
 				// No operation in either mode means no name id or entry. A published link pointing
 				// at this name still makes the page visible in both modes.
 				fqnameid = -1L;
 				fqid = -1L;

 				if (nm.hasPublishedLinkToPageName(name, pid))
 					modeStatus = ModeStatus.PublishedAndDraft;
 				else
 					modeStatus = ModeStatus.NotPublished;
 			}
		}
	}

	/**
	 * If no published link exists, modeStatus stays null, so getId returns -1 and repeats this
	 * lookup on each call.
	 */
	private final void resolveForwardLink()
	{
	  Debug.jpa.println("resolveForwardLink for " + name);
	  Debug.jpa.printStackTrace();

		status = Status.CURRENT;

		NameManager nm = getNameManager();
		if (nm.hasPublishedLinkToPageName(name, pid)) {
			modeStatus = ModeStatus.PublishedAndDraft;
		}
		else {
		  modeStatus = null;
		}

		fqid = -1;
	}

	/**
	 * Resolves from the draft history first, then the published history if the draft did not
	 * settle the publish state. Finally it decides whether the held name is current or historic.
	 */
	private final void resolveByNameId()
	{
	  Debug.jpa.println("resolveByNameId for " + fqnameid);

		NameManager nm = getNameManager();

		// get the DRAFT op, if any, for the fqnameid
		JpaNameOperation op = nm.getLatestOperation(fqnameid, ModerationMode.DRAFT);
		if (op != null)
		{
			// Removing a published entry in draft hides it: fqid becomes -1 and the state becomes
			// NotPublished. Removing an unpublished entry leaves the state open for the PUBLISH
			// check.
			if (op.getAction() == PageNameOperation.PageNameAction.REMOVE)
			{
				JpaName jpaName = op.getPrimaryName(); // the entry and currentName are in JpaEntry
				if (jpaName.getEditEntry().isPublished()) {
					fqid = -1;
					modeStatus = ModeStatus.NotPublished;
				}
				if (name == null) {
					JpaName oldName = op.getOldName();
					if (oldName != null) {
						name = oldName.getName();
					}
				}
			}
			else
			{
				JpaName jpaName = op.getPrimaryName(); // the entry and currentName are in JpaEntry
				fqid = getOriginalFqid(jpaName.getEditEntry());
				// An unpublished draft leaves modeStatus null, so the PUBLISH history below still
				// decides visibility.
				if (jpaName.getEditEntry().isPublished()) {
					modeStatus = ModeStatus.PublishedAndDraft;
					currentName = jpaName.getName();
				}
				else if (mode == ModerationMode.DRAFT) {
					currentName = jpaName.getName();
				}
			}
		}
		// Reached when there was no draft operation, an unpublished draft, or a draft removal of
		// an unpublished entry.
		if (isModeStatusUnknown()) {
	    op = nm.getLatestOperation(fqnameid, ModerationMode.PUBLISH);
	    if (op != null)
	    {
	      if (op.getAction() == PageNameOperation.PageNameAction.REMOVE)
	      {
	        fqid = -1;
	        modeStatus = ModeStatus.NotPublished;
	        if (name == null) {
	          JpaName oldName = op.getOldName();
	          if (oldName != null) {
	            name = oldName.getName();
	          }
	        }
	      }
	      else
	      {
	        JpaName jpaName = op.getPrimaryName(); // the entry and currentName are in JpaEntry
	        // Keeps an fqid already taken from the draft operation.
	        if (fqid == -100) {
	          fqid = getOriginalFqid(jpaName.getEditEntry());
	        }
	        modeStatus = ModeStatus.Published;
	        if (mode == ModerationMode.PUBLISH) {
	          currentName = jpaName.getName();
	        }
	      }
	    }
	    else {
	      modeStatus = ModeStatus.NotPublished;
        if (currentName == null)
          currentName = name;
      }
	  }

		// With no name at all, the page takes its current name, or n/a marked HISTORIC when that
		// is also unknown.
		if (name == null)
		{
			if (currentName != null) {
				name = currentName;
				status = Status.CURRENT;
			}
			else {
				name = "n/a";
				status = Status.HISTORIC;
			}
		}
		else
		{
			// For example, a page held as Plan whose latest operation names it Plan2 becomes
			// HISTORIC.
			if (name.equals(currentName))
				status = Status.CURRENT;
			else
				status = Status.HISTORIC;
		}
	}

	@Override
	public long getId()
	{
	  // Resolution runs once per page, except for a forward link with no published link, whose
	  // modeStatus stays null.
	  if (isNameIdUnknown()) {
	    // name-based constructor
	    resolveByName();
	  }
	  else if (isModeStatusUnknown()) {
	    // forward link without an assigned name id
	    if (isNameIdUnassigned())
	      resolveForwardLink();
	    // otherwise resolve by the name id
	    else
	      resolveByNameId();
	  }
		// Hides the id outside its mode. For example, a NotPublished page asked for in PUBLISH
		// mode returns -1 even though fqnameid is set.
		return isVisibleInMode() ? fqnameid : -1;
	}

	private boolean isVisibleInMode() {
	  return /* it's published, so visible in DRAFT and PUBLISH mode */
	         modeStatus == ModeStatus.PublishedAndDraft ||
	         modeStatus == ModeStatus.Published ||
	         /* it's not published, but we're in DRAFT mode */
	         (modeStatus == ModeStatus.NotPublished && mode == ModerationMode.DRAFT);
	}

	public final TractionId getTractionId() {
	  return getTractionId(DbAtomUtil.atoms());
	}

	public final DbTractionId getTractionId(AtomFactory<?, ?, DbTractionId, ?, ?, ?> atoms) {
		// Resolves first if needed. A missing entry, or one hidden in the current mode, maps to
		// the factory's invalid id. A preview selects the preview entry id.
		if (fqid == FQID_UNSET)
			getId();
		if (fqid == FQID_NONE || !isVisibleInMode())
			return atoms.getInvalidId();
		return (preview == null) ? atoms.getEntryId(fqid) : atoms.getPreviewEntryId(fqid, preview);
	}

	/**
	 * Maps an edit entry to the fqid of its original version, so draft and published edits share
	 * one entry id. A null entry logs a stack trace to the error stream and returns -1.
	 */
	private long getOriginalFqid(JpaEntry e)
	{
		if (e != null)
		{
			VersionManager vm = DbEngine.getRepositoryQueryManager().getVersionManager();
			JpaEntry o = vm.getOriginal(e, JpaEntry.class);
			return o.getTractionId().getFqid();
		}
		else
			new Throwable("JpaName.getEditEntry == null for fqnameid=" + fqnameid).printStackTrace(Debug.err);

		return -1;
	}

	public boolean isAssigned()
	{
		getId();
		// Means an entry exists, whether or not it is visible in the current mode.
		return (fqid >= 0);
	}

	public TractionId getTractionIdForEitherMode() {
		// Unlike getTractionId, this ignores mode visibility. It returns null only when no entry
		// is assigned.
		if (isAssigned())
		{
	    if (preview == null)
	      return DbEngine.getCurrentDbJournalInfo().atoms().getEntryId(fqid);
			return DbEngine.getCurrentDbJournalInfo().atoms().getPreviewEntryId(fqid, preview);
	  }
		return null;
	}

	public boolean isPublished() {
	  // Resolves only when the publish state is still unknown.
	  if (isModeStatusUnknown()) {
	    getId();
	  }
	  return (modeStatus == ModeStatus.Published) || (modeStatus == ModeStatus.PublishedAndDraft);
	}

  public boolean isEntryLocked() {
    return false;
  }

  public boolean isHistoric() {
    // Status is null only for pages built from a JPA name that have not been resolved yet.
    if (status == null) {
      getId();
    }
    return status != Status.CURRENT;
  }
}
