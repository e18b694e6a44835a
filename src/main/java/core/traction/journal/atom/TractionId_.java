package core.traction.journal.atom;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SimpleSection;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.util.AtomUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.file.FileRepositoryUtil;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.util.i18nUtil;

/**
 * Traction IDs have several different capabilities which should not be confused.<br>
 * <br>
 * <ul>
 * 	<li>identifier - A TractionId will evaluate as equal to other TractionIds which reference the
 * 					 same entry, item, section, etc.</li>
 * 	<li>preview - A TractionId can have an additional "preview state" applied to it. In this case the TractionId
 * 				  is still an identifier, but now points at uncommitted changes which exist only within this
 * 				  preview state.</li>
 * 	<li>pointer - A TractionId is also capable of loading/storing itself onto Property objects.</li>
 * </ul>
 */
public abstract class TractionId_ implements 
	TractionId,
	ComplexProperty
{	

	/**
	 * Sentinel fqid meaning "no entry". isValid() and inSameProject() return false for it, and
	 * getLatest() and originalForRealEntry() fall back to this id when it comes back.
	 */
	public static final long INVALID_FQID = -1;
	
	/**
	 * The store name for the long fqid property. 
	 * @see #fqid() 
	 */
	public static final String FQID = "fqid";
	
	/**
	 * The store name for the int item id property.
	 * @see #itemid()
	 */
	public static final String ITEMID = "itemid";
	
	/**
	 * The store name for the int type property.
	 * @see #getType()
	 */
	public static final String TYPE = "type";

	/**
	 * The store name for the PreviewInfo property.
	 * @see #getPreviewInfo()
	 */
	public static final String PREVIEW = "preview";
	
	/**
	 * The store name for the project name property, used together
	 * with {@linkplain #ENTRY_NUMBER} when no fqid is stored.
	 */
	public static final String PROJECT_NAME = "proj";
	
	/**
	 * The store name for the entry number property, used together
	 * with {@linkplain #PROJECT_NAME} when no fqid is stored.
	 */
	public static final String ENTRY_NUMBER = "rec";

	/**
	 * Clears all TractionId_ properties from the store.
	 * 
	 * @param gppi
	 */
	public static final void nullInstance(
		final GetPutProperty gppi)
	{
		// Clears the fqid, item id, type, preview, project name and entry number properties, so
		// hasInstance() is false after this call.
		SimpleProperties.saveString(gppi,FQID,null);
		SimpleProperties.saveString(gppi,PROJECT_NAME,null);
		SimpleProperties.saveString(gppi,ENTRY_NUMBER,null);
		SimpleProperties.saveString(gppi,ITEMID,null);
		SimpleProperties.saveString(gppi,TYPE,null);
		SimpleProperties.saveString(gppi,PREVIEW,null);
	}
		
	/**
	 * True when an fqid is stored, or when both a project name and an entry number are stored.
	 */
	public static final boolean hasInstance(
		final GetProperty gpi)
	{
		if ((hasInstanceViaFqid(gpi)) || (hasInstanceViaProjectNameAndEntryRecordNumber(gpi)))
		{
			return true;
			
		} else {
	
			return false;
		}
	}
	
	private static final boolean hasInstanceViaFqid(
		final GetProperty gpi)
	{
		if (gpi.hasProperty(FQID) == true)
		{
			return true;
			
		} else {
		
			return false;
		}
	}
	
	/**
	 * Both properties are required. A project name or an entry number on its own is not enough to
	 * rebuild an id.
	 */
	private static final boolean hasInstanceViaProjectNameAndEntryRecordNumber(
		final GetProperty gpi)
	{
		if ((gpi.hasProperty(ENTRY_NUMBER) == true) && (gpi.hasProperty(PROJECT_NAME) == true))
		{
			return true;
		
		} else {
			
			return false;
		}
	}

	/**
	 * Null-safe helper returning the project of the given id.
	 * 
	 * @param tractionId
	 * @return the project, or null if tractionId is null
	 */
	public static final Project getProject(
		final TractionId tractionId)
	{
		if (tractionId == null) { return null; }
		
		return tractionId.getProject();
	}
	
	/**
	 * If this field is NULL, then this TractionId_ corresponds to a committed 
	 * entry/section/item/etc. If it is NOT NULL, then this TractionId_ is resolved 
	 * relative to an uncommitted preview state.
	 */
	protected PreviewInfo preview;
	
	/**
	 * The fully qualified id holding both project id and entry number.
	 */
	protected long fqid;
	
	/**
	 * Cached reference to the project. It is lazy loaded when 
	 * {@linkplain #project()} is called. 
	 * 
	 * @see #project()
	 */
	protected Project_ project;
	
	/**
	 * Item, item number, attachment or section number; -1 when
	 * referencing the entry itself.
	 * 
	 * @see #idType
	 */
	protected int id;

	/**
	 * The section name when idType is a section (4). If it is NULL,
	 * the id is used instead.
	 */
	protected String sectionId;
	
	/**
	 * Kind of id: 0 entry, 1 item id, 2 attachment, 3 item number, 4 section.
	 * 
	 * @see #id
	 */
	protected int idType;

	
	/**
	 * Builds an invalid entry-level id: no fqid, no item and no preview state.
	 */
	public TractionId_() {
		fqid = INVALID_FQID;
		idType = 0;
		id = -1;
		sectionId = null;
		preview = null;
	}
	
	/**
	 * id and idType keep Java's default 0 here, not -1. The project is looked up lazily through
	 * project().
	 */
	public TractionId_(
		long fqid,
		final PreviewInfo previewInfo)
	{
		this.fqid = fqid;
		this.preview = previewInfo;
	}
		
	/**
	 * An id of -1 always means the entry itself, so type is ignored and idType becomes 0.
	 */
	public TractionId_(
		final Project_ proj,
		final long fqid,
		final int id,
		final int type,
		final PreviewInfo previewInfo)
	{
		project = proj;
		this.fqid = fqid;
		
		if (id == -1)
		{
			this.id = -1;
			idType = 0;
		} else {
			this.id = id;
			idType = type;
		}
		
		this.preview = previewInfo;
	}
	
	/**
	 * id keeps its default 0 here. getName() prints that 0 after "$" when sectionId is null.
	 */
	public TractionId_(
		final Project_ proj,
		final long fqid,
		final String sectionId,
		final PreviewInfo previewInfo)
	{
		idType = 4;
		project = proj;
		this.fqid = fqid;
		this.sectionId = sectionId;
		this.preview = previewInfo;
	}
	
	/**
	 * Creates an id from an RsProjectEntryID.
	 *  
	 * @param pei
	 */
	public TractionId_(
		final RsProjectEntryID pei)
	{
		// A null pei leaves every field at its Java default, so fqid is 0 rather than
		// INVALID_FQID.
		if (pei != null)
		{
			Project_ p = Engine.atoms.getProject(pei.projectName);
			
			// For an invalid project, fqid, id and idType are never assigned from pei.
			if (p.isValid())
			{
				fqid = p.fqid(pei.entry);
				id = pei.id;
				
				// A non-blank section name takes precedence. With a blank section name and an id
				// of -1, idType stays 0 (entry).
				if (StringUtils.isNotBlank(pei.sectionid))
				{
					sectionId = pei.sectionid;
					idType = pei.type;
					
				} else if (id != -1) {
			
					idType = pei.type;
				}			
			}
			
			preview = null;
		}
	}

	
	@Override
	public final Project getProject()
	{
		return project();
	}
	
	
	@Override
	public final int getProjectId()
	{
		return AtomUtil.projectIdFromFqid(fqid);
	}
	
	
	@Override
	public final int getEntry()
	{
		return entry();
	}
	
	
	@Override
	public final int getId()
	{
		return id;
	}
	
	
	@Override
	public final String getSectionId()
	{
		return sectionId;
	}
	
	
	@Override
	public final long getFqid()
	{
		return fqid();
	}
	
	
	/**
	 * Builds a lower-case, URL-encoded id suitable for DOM element ids.
	 */
	@Override
	public final String getDomId()
	{
		try
		{
			// For example, project "alpha" at entry 12 gives "alpha12". Item number 5 gives
			// "alpha12.05" and item id 5 gives "alpha12.5". Attachments, sections and ids of 0 or
			// less add nothing.
			String proj = UrlUtil.getUrlEncoding(project().toString()).toLowerCase();
			StringBuilder ret = new StringBuilder(proj);
			ret.append(entry());
					
			// item number
			if (idType == 3)
			{
				if (id > 0)
				{
					ret.append(".0").append(id);
				}
				
			// item id
			} else if (idType == 1) {
				if (id > 0)
				{
					ret.append('.').append(id);
				}
			}
			
			return(ret.toString());
		
		} catch(Exception ex)
		{
			// Any failure yields an empty string rather than an exception.
			Debug.logWarning(ex,"Unexpected problem in TractionId_.getDomId.");
			return "";
		}
	}
		
	
	@Override
	public final int getType()
	{
		return idType;
	}

	
	/**
	 * Returns true if aTractionId is a version of this entry, otherwise returns false.
	 * This may perform permission checks and return false if the version exists but is
	 * not visible with the permissions of {@code context}.
	 * 
	 * @param aTractionId
	 * @return true or false
	 */
	@Override
	public final boolean isVersionOfSameEntry(
		final Context context,
		final TractionId aTractionId)
	{
		// Steps: same entry wins at once, and a different project loses at once. Otherwise the
		// history is searched, first the original, then later versions subject to permissions.
		if (this.isSameEntry(aTractionId))
		{
			return(true);
			
		} else if (!this.inSameProject(aTractionId))
		{
			return(false);
		}
		
		Iterator<Long> entryHistory;
		
		try
		{
			// Natural order puts the first fqid of the history first, and that one is treated as
			// the original entry.
			entryHistory = Engine.meta.getHistoryFqids(fqid, Comparator.naturalOrder()).iterator();
			
		} catch(EntryOutOfRangeException ex)
		{
			Debug.logWarning(ex,"Failed to load history of " + this + " for isVersionOfSameEntry");
			return false;
		}
		
		if(!entryHistory.hasNext())
		{
			return false;
		}
		
		long findFqid = aTractionId.getFqid();
		long firstFqid = entryHistory.next();
		
		// First check for the original entry
		if (firstFqid == findFqid)
		{
			return(true);
		}
		
		// Find first fqid that is a version
		if (!entryHistory.hasNext() || context == null)
		{
			return false;
		}
				
		TractionSecurityManager_ security = ((Context_) context).security();
		TractionId_ historyTractionId = Engine.atoms.getEntryId(firstFqid);
		
		// Permission to read history is tested on the original entry, not on the version being
		// looked for.
		if (!security.checkReadHistoryQ(historyTractionId))
		{
			// If you can view the original entry, but can't view the history, then this is not a version of it.
			return false;
		}

		while (entryHistory.hasNext())
		{
			long historyFqid = entryHistory.next();
			
			if(historyFqid==findFqid)
			{
				historyTractionId = Engine.atoms.getEntryId(historyFqid);
				// Even a matching version only counts if the caller may read it.
				return(security.checkReadQ(historyTractionId,PermissionsTestModerationMode.PERMISSION));
			}
		}		

		return(false);
	}
	
	
	/**
	 * A Entry Id has no explicit item id.
	 */
	@Override
	public final TractionId removeItem() {
		return entryIdOnly();
    }
   
	
	/**
	 * Removes any item from a TractionId, leaving an ID that is only for entries.
	 * 
	 * @return Entry with same projectID and entry number and no item id.
	 */
	public final TractionId_ entryIdOnly()
	{	
		// Returns this same object, preview included, rather than a new id.
		if (idType == 0)
		{
			return this;
		}
		
		TractionId_ entryId = project().getEntryId(entry());
		// The entry id keeps the preview state of this id.
		entryId.preview = preview;
		return entryId;
	}

	
	public final long fqid()
	{
		return fqid;
	}
	
	
	public final int itemid()
	{
		return(id);
	}
			
	
	@Override
	public final boolean isValid()
	{
		// project() fetches and caches the project on first use, so this call also fills the
		// project field.
		if (fqid == INVALID_FQID)
		{
			return(false);
		}
		
		Project p = project();
		return((p != null) && (p.isValid()));
	}
	
	
	@Override
	public final boolean inSameProject(
		final TractionId id)
	{
		if (id == null)
		{
			return(false);
		}
		
		if (fqid == INVALID_FQID)
		{
			return(false);
		}
		
		if (id.getFqid() == INVALID_FQID)
		{
			return(false);
		}
		
		Project p1 = project();
		
		if (!p1.isValid())
		{
			return(false);
		}
		
		Project p2 = id.getProject();
		
		if (!p2.isValid())
		{
			return(false);
		}
		
		return(p1.equals(p2));
	}
	
	
	/**
	 * This first checks to see if this is a valid TractionId_ that exists. If that fails, this
	 * will return false. Then it checks to see if the current context has permission
	 * to access this. If that fails, this will return false. Finally, items, attachments
	 * and sections are looked up in the journal.
	 * 
	 * @param context
	 * @return true if this exists and is readable, false otherwise
	 * @see #isValid()
	 */
	@Override
	public final boolean exists(
		final Context context)
	{
		// Existence is checked before permissions, and both before any journal lookup.
		if ((isValid() == false) || (exists() == false))
		{
			return(false);
		}
		
		Context_ ctx = (Context_) context;
		if (ctx.security().checkReadQ(this,PermissionsTestModerationMode.PERMISSION) == false) 
		{
			return(false);
		}
		
		switch(this.getType()) {

			// item id
			case 1 :

			// item number
			case 3 :
				// Journal or authentication failures fall through to the final return false.
				try
				{
					return(context.getJournal().getEntry(
						removeItem(),
						context.createCleanJournalRequest()).getItem(this) != null);
					
				} catch(AuthenticationException ex)
				{}
				catch(JournalException ex)
				{} 
				
				break;
			
			// attachment
			case 2 :
			{
				try
				{
					return(context.getJournal().getAttachment(
						this, 
						context.createCleanJournalRequest()) != null);
					
				} catch(AuthenticationException ex)
				{}
				catch(DocumentLoadFailedException ex)
				{}
			}
			break;
			
			// section
			case 4:
			{
				try
				{
					// The section name is resolved as links resolve it: by id, title or 1-based
					// position.
					if (SimpleSection.findSection(
						(sectionId!=null) ? sectionId : String.valueOf(id),
						context.getJournal().getEntry(
							removeItem(),
							context.createCleanJournalRequest()).getSections()) != null)
					{
						return(true);
					}
					
				} catch(AuthenticationException ex)
				{} 
				catch(JournalException ex)
				{}
			}
			
			break;
			
			// Entries (type 0) and any unrecognised type count as existing once the checks above
			// pass.
			default:
				// The entry exists just fine.
				return(true);
		}
		
		return(false);
	}
	
	
	public abstract boolean exists();
	
	public boolean hasVisible(
		TractionSecurityManager security)
	{
		// getLatestVisible() returns INVALID_FQID when no version is visible to security.
		return Engine.meta.getLatestVisible(fqid(), security) != INVALID_FQID;
	}
	
	protected abstract long originalFqidForRealEntry();
	
	
	/**
	 * Returns the previous version of this entry, or null if there is
	 * none or the history cannot be read.
	 */
	@Override
	public final TractionId getPreviousVersion(final Context context)
	{
		// Only previews of updates have a previous version: the latest readable version of the
		// updated entry. Previews of new entries return null.
		if (preview != null)
		{
			if (preview.isUpdate())
			{
				TractionId_ entryId = project().getEntryId(preview.updateEntryNumber());
				
				if (context.getSecurityManager().checkReadHistoryQ(entryId))
				{
					return(entryId.getLatest(context));
				}
			}
			
			return null;
		}
		
		TractionSecurityManager security = context.getSecurityManager();
		
		if (!security.checkReadHistoryQ(this))
		{
			return null;
		}
				
		try
		{
			boolean found = false;
			// The entry that follows this one in the history iteration is returned as the previous
			// version.
			Iterator<? extends EntryInfo<?,?,?,?,?,?,?>> history = (Engine.meta.getHistory(fqid())).iterator();
			
			while(history.hasNext())
			{
				EntryInfo<?,?,?,?,?,?,?> curHistory = history.next();
				TractionId_ curId = curHistory.getTractionId();
				
				if (found)
				{
					return curId;
				}
				
				if (curId.isSameEntry(this))
				{
					found = true;
				}
			}
			
			// Reaching here means this id was missing from its own history or was last in it.
			// Either way the result is null.
			Debug.logError(
				new TractionRuntimeException("Can't find " + this + " in its own version history."),
				"Failed to find the previous version of this TractionId");
		
		} catch(EntryOutOfRangeException ex)
		{
			return(null);
		}
	
		return null;
	}
	
	
	/**
	 * Optionally pass in a {@linkplain Context} to use 
	 * for security checks. This prevents leaking the 
	 * existence of higher versions which are not visible
	 * to the user.
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public TractionId getLatest(
		final Context context)
	{
		final long curFqid = fqid();
		
		// A preview is returned unchanged; no history lookup is done for it.
		if (preview != null)
		{
			// previews of previews are previews
			return(this);
		}
		
		final long latestFqid;
		
		if (context != null)
		{
			latestFqid = 
				Engine.meta.getLatestVisible(curFqid,context.getSecurityManager());
			
		} else {
			
			latestFqid = Engine.meta.getLatest(curFqid);
		}
		
		// With no newer version, or a lookup failure, this same object is returned.
		if ((latestFqid == INVALID_FQID) || (latestFqid == curFqid))
		{
			return(this);
			
		} else {
			
			return(Engine.atoms.getEntryId(latestFqid));
		}
	}
	
	
	protected abstract TractionId_ currentDraftForRealEntry();
	
	
	/**
	 * If this is not a preview, returns the current draft when canReadDrafts(context) 
	 * returns true, otherwise null. Previews of updates resolve against the updated entry.
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public final TractionId getCurrentDraftId(Context context)
	{
		// Previews of new entries are their own draft. Previews of updates defer to the updated
		// entry.
		if (preview == null)
		{
			if (this.canReadDrafts(context))
			{
				return this.currentDraftForRealEntry();
			} else {
				return null;
			}
		} else {
			if (preview.isUpdate())
			{
				return changeEntry(preview.updateEntryNumber()).getCurrentDraftId(context);
			} else {
				return this;
			}
		}
	}
	

	protected abstract TractionId_ currentPublishedForRealEntry();
	
	
	@Override
	public final TractionId getCurrentPublishedId(Context context)
	{
		// A preview of a new entry has no published version, so null is returned.
		if (preview == null)
		{
			return this.currentPublishedForRealEntry();
		}
		else if (preview.isUpdate())
		{
			return changeEntry(preview.updateEntryNumber()).getCurrentPublishedId(context);
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Similar to getLatest(Context) except this will consider history up
	 * to and including the current ID too. So it returns the same ID if
	 * it cannot find a descendant in history, rather than null. This also
	 * does not consider preview IDs.
	 * 
	 * @return The actual latest ID.
	 */
	public abstract TractionId getLatestFromHistory();
	
	
	/**
	 * Get the status flags of this id. Attachments use their attachment
	 * statuses; everything else uses the entry's status flags.
	 * Passing this value to Status.statusMaskToStatuses() will let you determine what statuses actually apply.
	 * 
	 * @param context
	 * @return status bitmask
	 */
	@Override
	public int getStatus(Context context)
	{
		// attachment
		if (this.getType() == 2)
		{
			// Attachment statuses come from the journal request; all other types use the entry's
			// flags from metadata.
			return Status.statusesToStatusMask(
				AbstractFileInternal.getCurrentAttachmentStatuses(
					context.createCleanJournalRequest(),this));
		}
		else
		{
			return Engine.meta.getStatusFlags(this.fqid());
		}
	}
	
	
	/**
	 * Get the Statuses of this id.
	 * 
	 * @param context
	 * @return set of Statuses
	 */
	@Override
	public Set<Status> getStatuses(Context context)
	{
		// attachment
		if (this.getType() == 2)
		{
			return AbstractFileInternal.getCurrentAttachmentStatuses(
				context.createCleanJournalRequest(),this);
		}
		else
		{
			return Status.statusMaskToStatuses(this.getStatus(context));
		}
	}
	
	
	/**
	 * @param context
	 * @return true if the status flags include DRAFT
	 */
	@Override
	public boolean isDraft(Context context)
	{
		return hasStatus(context, Status.DRAFT);
	}
	
	
	/**
	 * @param context
	 * @return true if the status flags include PUBLISHED
	 */
	@Override
	public boolean isPublished(Context context)
	{
		return hasStatus(context, Status.PUBLISHED);
	}
	
	
	/**
	 * @param context
	 * @return true if the status flags include HIDDEN
	 */
	@Override
	public boolean isHidden(Context context)
	{
		return hasStatus(context, Status.HIDDEN);
	}
	
	
	/**
	 * @param context
	 * @return !isHidden(context)
	 */
	@Override
	public boolean isVisible(Context context)
	{
		return !isHidden(context);
	}
	
	
	/**
	 * @param context
	 * @return true if the status flags include LOCKED
	 */
	@Override
	public boolean isEntryLocked(Context context)
	{
		return hasStatus(context, Status.LOCKED);
	}
	
	
	/**
	 * @param context
	 * @return !isEntryLocked(context)
	 */
	@Override
	public boolean isEntryUnlocked(Context context)
	{
		return !isEntryLocked(context);
	}
	
	
	/**
	 * @param context
	 * @return true if the status flags include HISTORIC
	 */
	@Override
	public boolean isHistoric(Context context)
	{
		return hasStatus(context, Status.HISTORIC);
	}
	
	
	/**
	 * @param context
	 * @return !isHistoric(context)
	 */
	@Override
	public boolean isCurrent(Context context)
	{
		return !isHistoric(context);
	}
	
	
	/**
	 * Returns whether the ID is a reference to a preview state or not.<br>
	 * <br>
	 * See the doc for the {@linkplain #preview} field.
	 * 
	 * @return Returns whether the ID is a reference to a preview state or not
	 */
	@Override
	public final boolean isPreview()
	{
		if (preview == null)
		{
			return(false);
			
		} else {
		
			return(true);
		}
	}
	
	
	@Override
	public final TractionId_ getItemId(
		final int itemId)
	{
		TractionId_ ret = project().getItemId(entry(),itemId);
		ret.preview = this.preview;
		return(ret);
	}
	

	@Override
	public final TractionId_ getItemNumber(
		final int number)
	{
		TractionId_ ret = project().getItemNumberId(entry(),number);
		ret.preview = this.preview;
		return(ret);
	}
	
	
	@Override
	public final TractionId_ getAttachmentId(
		final int attachmentId)
	{
		TractionId_ ret = project().getAttachmentId(entry(),attachmentId);
		ret.preview = this.preview;
		return(ret);
	}
	
	
	@Override
	public final TractionId_ getSectionId(
		final String sectionId)
	{
		TractionId_ ret = project().getSectionId(entry(),sectionId);
		ret.preview = this.preview;
		return(ret);
	}

	
	public final TractionId_ getId(
		final int newId,
		final int newType)
	{		
		TractionId_ ret = project().getId(entry(),newId,newType);
		ret.preview = this.preview;
		return(ret);
	}

	
	public final PreviewInfo getPreviewInfo() {
		return(preview);
	}
	
	
	/**
	 * @see #fqid
	 */
	protected abstract long fqid(
		int projectId,
		int entryNumber);
	
	
	private final TractionId_ originalForRealEntry()
	{
		long originalFqid = originalFqidForRealEntry();
		
		// Returns this when the original is unknown or is this entry. Otherwise an id of the same
		// kind on the original entry is returned.
		if ((originalFqid == INVALID_FQID) || (originalFqid == fqid))
		{
			return(this);
			
		} else {
					
			return(changeEntry(Engine.atoms.entryId(originalFqid)));
		}
	}
	

	/**
	 * For a preview of an update, points at the updated entry; 
	 * otherwise returns this.
	 * 
	 * @return The id of the original entry of this preview
	 */
	private final TractionId_ originalForPreviewEntry()
	{		
		if (preview.isUpdate())
		{
			return(changeEntry(preview.updateEntryNumber()));
		
		} else {
			
			// Otherwise the fqid of the transaction to which this belongs is just 
			// the reference we point to.
			return(this);
		}
	}
	
	
	private final long originalFqidForPreviewEntry()
	{		
		if (preview.isUpdate())
		{
			// Uses the project field directly, so it must already be set; project() is not called
			// here.
			return(fqid(project.getId(),preview.updateEntryNumber()));
			
		} else {
			
			// Otherwise the fqid of the transaction to which this belongs is just 
			// the reference we point to.
			return(fqid);
		}
	}
	
	
	private final TractionId_ changeEntry(
		final int newEntryId)
	{		
		final TractionId_ ret;
		
		// Sections are rebuilt by name. Every other type keeps the same id and idType on the new
		// entry.
		switch(idType)
		{
			// section
			case 4:
	
				ret = project().getSectionId(newEntryId,sectionId);
				break;
				
			default:
			
				ret = project().getId(newEntryId,id,idType);
		}
		
		return(ret);
	}

	
	/**
	 * Hash code over fqid, idType, id and sectionId.
	 *
	 * @return an integer that represents a Traction Id
	 */
	@Override
	public final int hashCode()
	{
		// preview and project are not hashed, so a preview id hashes like its committed
		// counterpart.
		return(Objects.hash(fqid,
			idType,id,sectionId));
	}
	
	
	/**
	 * Two Traction Ids are equal when their fqid, idType, id and sectionId match.
	 *
	 * @param thatObj Object which this is being compared to.
	 * 
	 * @return True if and only if thatObj is a Traction Id with the same fqid, idType, id and sectionId
	 */
	@Override
	public final boolean equals(final Object thatObj)
	{
		if(!(thatObj instanceof TractionId_))
		{
			return(false);
		}
		TractionId_ t = (TractionId_) thatObj;

		// preview is not compared, so a preview id equals the committed id with the same fqid,
		// idType, id and sectionId.
		return((fqid == t.fqid) && 
			(idType==t.idType) && 
			(id == t.id) &&
			Objects.equals(sectionId,t.sectionId));
	}
	
	
	/**
	 * Converts this TractionId to RsProjectEntryID.
	 * 
	 * @return
	 */
	public final RsProjectEntryID cvt2pei()
	{
		RsProjectEntryID pei;
		
		// section
		if (this.idType == 4)
		{
			// Section ids carry the section name; item, item-number and attachment ids carry the
			// numeric id. Only non-entry ids set pei.type.
			pei = new RsProjectEntryID(project().getName(),this.entry(),sectionId);
			pei.type = this.idType;
			
		} else if(this.idType != 0)
		{
			pei = new RsProjectEntryID(project().getName(),this.entry(),this.itemid());
			pei.type = this.idType;
			
		} else {
			
			pei = new RsProjectEntryID(project().getName(),this.entry());
		}
		
		return(pei);
	}
		
	
	/**
	 * @return A name for this Traction ID which is intended to behave as 
	 * follows:<br>
	 * <br>
	 * <ul>
	 * 	<li>Should be able to be used as a universal identifier</li>
	 * 	<li>Is not URL encoded</li>
	 * </ul>
	 * <br>
	 */
	@Override
	public final String toString()
	{
		return(this.toString(false));
	}
	
	
	@Override
	public final String toString(
		final boolean urlEncodeProjectName)
	{
		return(getName(urlEncodeProjectName));
	}
	
	
	@Override
	public final String toAsciiString()
	{
		String projPrefix = this.project().getName();
		
		// Project names outside Basic Latin are replaced by the numeric project id, e.g. "42" +
		// "12.5".
		if (!i18nUtil.isBasicLatin(projPrefix))
		{
			projPrefix = String.valueOf(project().getId());
		}
		
		return getName(projPrefix);
	}
	
	
	@Override
	public final String getName()
	{
		return(getName(false));
	}
	
	
	@Override
	public String getURL(
		TractionUrlGenerator urlgen) 
	{	
		 try
	     {			
             final String ret;
             
			 // Only plain entries get a single-entry URL. Every other kind goes through the rapid
			 // selector using its name.
			 switch (idType)
			 {
				 // entry
				 case 0 :
					 ret = urlgen.singleEntry(this);
					 break;
					
				 default :
					 ret = urlgen.rapidSelector(getName());
				
			 }
			 
			 return ret;
	
          } catch(Exception ex)
          {
             Debug.logWarning(ex,"Unexpected problem in TractionId_.getURL.");
             return "";
          }
	}
	

	@Override
	public String getShareURL(
		final TractionUrlGenerator urlgen)
	{
		if (!isValid()) { return(null); }
		
		// The share URL is built from the entry's directory and ignores item, section and preview.
		final String projectSlashEntry = FileRepositoryUtil.getEntryDirectorySubPath(this.project(),this.entry());
		
		return(TractionUrlGenerator.fullyQualify(urlgen,"/db/attachments/" + 
			JavaFileUtil.filePathToUrlPath(projectSlashEntry) + "/share/"));
	}

	
	@Override
	public boolean loadInstance(
		final GetProperty gpi)
	{
		// A stored fqid takes precedence over a stored project name and entry number.
		if (hasInstanceViaFqid(gpi) == true)
		{
			return(loadInstanceViaFqid(gpi));
			
		} else if (hasInstanceViaProjectNameAndEntryRecordNumber(gpi) == true)
		{
			return(loadInstanceViaProjectNameAndEntryRecordNumber(gpi));
			
		} else {
			
			return(false);
		}
	}

	
	public final boolean userCanSee(
		final TractionSecurityManager_ security)
	{
		return ReadEntryPermission.checkEntryVisibleToUser(fqid(),security,PermissionsTestModerationMode.REQUESTED_MODE).isAllowed();
	}
	
	
	/**
	 *  Gets the public id string, either URL encoded or not. An app using this method can always inflate a TractionId_
	 *  object from the result. 
	 *  
	 *  @return The TractionId in string form.
	 */
	public final String getName(
		boolean urlEncodeProjectName) 
	{
		try
		{
			String proj  = project().toString();
			
			if (urlEncodeProjectName)
			{
				proj = UrlUtil.getUrlEncoding(proj);
			}

			return(getName(proj));
			
		} catch(Exception ex)
		{
			Debug.logWarning(ex,"Unexpected problem in TractionId_.getName.");
			return "";
		}
	}
	

	private final String getName(
		final String useProjPrefix)
	{
		final String s;
		
		switch (idType)
		{
			// With prefix "alpha" and entry 12: item id 5 gives "alpha12.5", item number 5 gives
			// "alpha12.05", attachment 5 gives "alpha12@5". Section "intro" gives "alpha12$intro",
			// and an entry gives "alpha12".
			case 1: // item id
				s=useProjPrefix + entry()+"."+id; 
				break;
			case 3: // item number
				s=useProjPrefix + entry()+".0"+id; 
				break;
			case 2: // attachment
				s=useProjPrefix + entry()+"@" + id; 
				break;
			case 4: // section
				s=useProjPrefix + entry()+"$"+
					(   (sectionId!=null)
					
					?   sectionId
					
					:   String.valueOf(id)
					); 
				break;
		
			default:                      
				s=useProjPrefix + entry(); 
				break;
		}

		return(s);
	}
	
	
	private final boolean loadInstanceViaFqid(
		final GetProperty gpi)
	{
		// A missing fqid loads as Long.MIN_VALUE. Any fqid failing isValid() is reset to
		// INVALID_FQID.
		fqid = SimpleProperties.loadLong(gpi,FQID,Long.MIN_VALUE);
		
		/* 
		 * The call to isValid has a side-effect of filling in the
		 * project member.
		 */
		if (isValid() == false) 
		{
			// In the style of TractionId_, set related invalid state elements.
			fqid = INVALID_FQID;
			return(false);
		}

		loadExtendedProperties(gpi);

		return(true);
	}
	
	
	private final boolean loadInstanceViaProjectNameAndEntryRecordNumber(
		final GetProperty gpi)
	{
		final int entryRecordNumber = SimpleProperties.loadInt(gpi,ENTRY_NUMBER,Integer.MIN_VALUE);
		
		// A missing entry number loads as Integer.MIN_VALUE and is rejected here with any other
		// negative value.
		if (entryRecordNumber < 0) 
		{
			// In the style of TractionId_, set related invalid state elements.
			fqid = INVALID_FQID;
			return(false);
		}
		
		Project_ candidateProject = Engine.atoms.getProject(SimpleProperties.loadString(gpi,PROJECT_NAME));
		
		if (candidateProject.isValid() == false) 
		{
			// In the style of TractionId_, set related invalid state elements.
			fqid = INVALID_FQID;
			return(false);
		}
		
		// project is set before fqid and before loadExtendedProperties(), which reads the preview
		// through project().
		project = candidateProject;

		fqid = Engine.atoms.fqid(project.getId(),entryRecordNumber);
		loadExtendedProperties(gpi);

		return(true);
	}
	
	
	private final void loadExtendedProperties(
		final GetProperty gpi)
	{
		// Defaults of -1 and 0 match an entry-level id when the item properties are absent.
		id = SimpleProperties.loadInt(gpi,ITEMID,-1);
		idType = SimpleProperties.loadInt(gpi,TYPE,0);

		preview = PreviewInfo.loadInstance(
			this.project(),
			gpi.getNamespace(PREVIEW));
	}	
	
	
	/**
	 * This does not save the TractionId_ into ANY project 
	 * namespace within the GetPutProperty.
	 */
	@Override
	public void saveInstance(
		final GetPutProperty gppi)
	{
		// Only the fqid is saved, never a project name or entry number, so loading reads it back
		// through the fqid path.
		SimpleProperties.saveLong(gppi,FQID,fqid);
		
		// An item id of -1 and an idType of 0 are saved as absent, matching the defaults used when
		// loading.
		if (id == -1)
		{
			SimpleProperties.saveString(gppi,ITEMID,null);
		} else {
			SimpleProperties.saveInt(gppi,ITEMID,id);
		}
		
		if (this.idType == 0)
		{
			SimpleProperties.saveString(gppi,TYPE,null);

		} else {
			
			SimpleProperties.saveInt(gppi,TYPE,idType);
		}

		GetPutProperty previewToSave = gppi.getNamespace(PREVIEW);
					
		// Leftover preview properties are removed so that a later load does not rebuild a stale
		// preview.
		if (preview == null)
		{
			// Remove the preview info
			for(String fieldName:previewToSave.getPropertyNames())
			{
				previewToSave.removeProperty(fieldName);
			}
			
			
		} else {

			preview.saveProperties(previewToSave);
		}
	}
	

	@Override
	public TractionId getOriginal()
	{
		return original();
	}
	
	
	public final TractionId_ original() 
	{
		if (preview == null)
		{
			return(originalForRealEntry());
		
		} else {
			
			return(originalForPreviewEntry());
		}
	}
	
	
	/**
	 * Lazily looks up and caches the project of this id.
	 */
	public final Project_ project()
	{
		// The project is looked up once from the project id in fqid and then cached.
		if (project == null)
		{
			project = Engine.atoms.getProject(getProjectId());
		}
		
		return(project);
	}

	
	/**
	 * The entry number is held in the low bits of the fqid.
	 */
	public final int entry()
	{
		return((int) (fqid & ~0L));
	}
	
	/**
	 * Return true if this can read drafts, otherwise returns false.
	 * 
	 * If this is not a preview, the draft read permission of this is checked.
	 * If this is a preview of an update, the draft read permission of the updated entry is checked.
	 * Otherwise returns true.
	 * 
	 * @param context
	 * @return
	 */
    protected final boolean canReadDrafts(Context context)
    {
    	if (preview == null)
		{
			// A preview of a new entry can always read its own draft.
			return context.getSecurityManager().checkReadDraftQ(this);
		} 
		else if (preview.isUpdate())
		{
			return context.getSecurityManager().checkReadDraftQ(changeEntry(preview.updateEntryNumber()));	
		}
		else
		{
			return true;
		}
    }
    
    
    /**
	 * Does NOT take into account any preview
	 * @param context
	 * @param status status to look for
	 * @return true if the status flags include status
	 */
	protected boolean hasStatus(Context context, Status status)
	{
		// Attachments are tested against attachment statuses; every other type against the entry
		// flags.
		int mask = getStatus(context);
		return ((mask & status.getBitmask()) != 0);
	}
	

	public final TractionId_ titleItem()
	{
		// Any other id, including an item number other than 0, maps to item id 0 of the same
		// entry, keeping the preview.
		if (idType == 3 && id == 0)
		{
			// Item number 0 is already the title item.
			return this;
		}
		else
		{
			return getItemId(0);
		}
	}
}
