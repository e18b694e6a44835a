/*
 * Identifies an entry, or an item, attachment or section within it. A long fqid holds the entry in
 * its low 32 bits, and the project is derived from the fqid. An item number, a type code and a
 * section id refine it. The project is looked up lazily through Engine.atoms and cached. The id
 * converts to and from RsProjectEntryID and property stores, and renders as display names, DOM ids
 * and URLs. Status checks go to Engine.meta flags, or to File_ for attachments. Subclasses supply
 * existence, renumbering history and the original fqid.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RequestContext;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.File_;
import core.traction.sdk.util.AtomUtil;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import tsi.file.FileManager;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.CheckDraft;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.EntryPermission;

/**
 * Unique identifier for an entry, or for an item of an entry.
 *  
 */
public abstract class TractionId_ 
implements CacheKey, TractionId, ComplexProperty {
	/**
	 * Sentinel for an id that points at nothing; isValid tests it, and init and loadInstance fall
	 * back to it on failure.
	 */
	public static final long INVALID_FQID = -1;
	
	/**
	 * Find the project associated with this {@link TractionId_} instance.
	 * Note: is null-safe.
	 * 
	 * @param id The {@link TractionId_}.
	 * @return The resulting {@link Project}. If the id is null, the return is
	 * null.
	 */
	final public static Project getProject(TractionId id) {
		if (id == null)	return null;
		return id.getProject();
	}
	
	/**
	 * Both ids must have a non-null project, since p1.equals is called without a check. Example:
	 * in one project, entries 5 and 9 give compare(5,9) == 1, so 9 sorts first. Across projects
	 * only the case-insensitive names decide and entries are ignored.
	 */
	public static final Comparator<TractionId> ALPHA_PROJECT_REVERSE_NUMERIC_ENTRY_ORDER = new Comparator<TractionId>() {
 
		/**
		 * First, alpha sort by project name.
		 * Next, for ids in the same project, reverse numeric sort by entry.
		 */
		@Override
		public int compare(TractionId t1, TractionId t2) {
			Project p1 = t1.getProject();
			Project p2 = t2.getProject();
			if (p1.equals(p2)) {
				int e1 = t1.getEntry();
				int e2 = t2.getEntry(); 
				return e1 == e2 ? 0 : ( e1 > e2 ) ? -1 : 1;
			}
			else {
				return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
			}
		}};

	/**
	 * Combined project and entry key; entry() takes its low 32 bits and project() derives the
	 * project from it.
	 */
	protected long fqid_ = INVALID_FQID;

	/**
	 * Null until project() resolves it from fqid_; the constructors that take a Project_ prefill
	 * it so no lookup is needed.
	 */
	protected Project_ proj_ = null;

	/**
	 * -1 means no item; saveInstance omits it and loadInstance restores it in that case.
	 */
	protected int itemid_ = -1;
    
    /**
     * 0 means entry-only; the constructors use 1 by default for items, 2 for attachments and 4 for
     * sections, and getName also formats 3.
     */
    protected int type_ = 0;

	/**
	 * Only the section constructor and init replace this default, and only getName and cvt2pei
	 * read it.
	 */
	protected String sectionid_ = String.valueOf(-1);
	
	public TractionId_ (){ }
	
	/**
	 * Asks the project for the fqid of the entry, then caches the project so project() need not
	 * resolve it again.
	 */
	public TractionId_ (Project_ proj, int entry, int itemnum, int type) {
		this(proj.fqid(entry), itemnum, type);
		proj_ = proj;
	}
	
	public TractionId_ (Project_ proj, int entry) {
		this(proj.fqid(entry), -1, 0);
		proj_ = proj;
	}
	
	public TractionId_(long fqid, int itemnum) {
		this(fqid, itemnum, 1);
    }
    
	/**
	 * Example: (fqid, -1, 3) yields an entry-only id with type 0, because the passed type is
	 * ignored when there is no item.
	 */
	public TractionId_ (long fqid, int itemnum, int type) {
		this.fqid_ = fqid;
        // -1 means no item: keep the entry-only defaults
        if (itemnum != -1) {
    		this.itemid_ = itemnum;
    		this.type_ = type;
        }
    }
    
    public TractionId_(long fqid) {
    	this.fqid_ = fqid;
    }
    
    public TractionId_(Project_ proj, long fqid) {
    	this.fqid_ = fqid;
    	this.proj_ = proj;
    }
    
    /**
     *  @param entry = the principal entry id
     *  @param attachment= the attachment id
     */
    public TractionId_(TractionId_ entry, int attachment) {
    	// Only the fqid is copied; the project cache is not, so project() resolves it again on
    	// first use.
    	this.fqid_ = entry.fqid_;
    	this.type_ = 2;
    	this.itemid_ = attachment;
    }

    /**
     *  @param entry = the principal entry id
     *  @param sectionid = the section id
     */
    public TractionId_(TractionId_ entry, String sectionid) {
    	this.fqid_ = entry.fqid_;
    	this.type_ = 4;
    	this.sectionid_ = sectionid;
    }
        
    // Constructor from a compact id via RsProjectEntryID
    public TractionId_ (RsProjectEntryID pei) {
    	init(pei);
    }
    
    /**
     * When called from a constructor and the named project is not valid, every field keeps its
     * default, so fqid_ stays INVALID_FQID. A non-empty section id takes precedence and sets the
     * type. Otherwise the type is copied only when an item id is present, which leaves entry-only
     * ids at type 0.
     */
    final protected void init(RsProjectEntryID pei) {
    	if (pei == null) {
    		this.fqid_ = INVALID_FQID;
    		return;
    	}
    	Project_ p = Engine.atoms.getProject(pei.projectName);
    	if (p.isValid()) {
    		this.fqid_ = p.fqid(pei.entry);
    		this.itemid_ = pei.id;
			if (!"".equals(pei.sectionid)) {
				this.sectionid_ = pei.sectionid;
				this.type_ = pei.type;
			}
			else if (itemid_ != -1) {
				this.type_ = pei.type;
			}
    	}
    }
    
	@Override
	final public Project getProject() {
		return project();
	}

	@Override
	final public int getEntry() {
		return entry();
	}
    
	@Override
	final public int getId() {
		return this.itemid_;
    }
	
	@Override
	final public String getSectionId() {
		return this.sectionid_;
	}

	@Override
	final public long getFqid() {
		return fqid();
	}
	
	@Override
	final public String getDomId() {
		// Example: project Ops, entry 12, item 3 gives "ops12.03". Item ids of 0 or less add
		// nothing, and the type is not consulted. Any failure is logged and yields "".
		try {
			String proj = FormUtil.encodeURL(project().toString()).toLowerCase();
			StringBuilder ret = new StringBuilder(proj);
			ret.append(entry());
			if ( itemid_ > 0 ) {
				ret.append(".0");
				ret.append(itemid_);
			}
			return ret.toString();
		} catch (Exception e) {
			Debug.logWarning(e, "Unexpected problem in TractionId_.getDomId.");
			// This should never happen, so return a value that will probably
			// fail to match an ID in the document
			return "";
		}
	}
    
	@Override
	final public int getType() {
		return this.type_;
    }
	
	@Override
	final public boolean isSameEntry(TractionId id) {
        // The argument must be a TractionId_, because of the cast. Only fqids are compared, so two
        // items of the same entry match.
        return (id != null) ? 
        		this.fqid_ == ((TractionId_)id).fqid_ : false;
        }

	@Override
	final public TractionId removeItem() {
		return entryIdOnly();
	}
	
	final public TractionId_ entryIdOnly() {
		// Decided by the type, not the item id; a non-entry id is replaced by the project's entry
		// id for the same entry.
		if (this.type_ == 0) return this;
		else return project().getEntryId(entry());
	}
	
	/**
     * @return fully-qualified id (project and entry)
     */
	final public long fqid() {
        return fqid_;
    }

	final public int itemid() {
        return itemid_;
    }
    
    /**
     * @return Whether or not this id actually points at something.
     */
    @Override
    public final boolean isValid() {
    	if (fqid_ == INVALID_FQID) return false;
    	else {
    		Project_ p = project();
    		return (p != null) && p.isValid();
    	}
    }
    
    /**
     * @return Whether or not this id actually points at something.
     */
    @Override
    public abstract boolean exists();
    
	final public int entry() { 
		// Example: fqid 0x0000000500000007 gives entry 7.
		return (int) (fqid_ & 0xFFFFFFFFL);
    }
    
    final public Project_ project() {
		if (proj_ == null) {
			proj_ = Engine.atoms.getProject(AtomUtil.projectIdFromFqid(fqid_));
		}
		return proj_;
    }
    
    /**
     * First (oldest) version in renumber set, or this if not renumbered.
     * @return {@link TractionId_}.
     */
    public final TractionId_ original() {
        long origfqid = originalfqid();
        // Returns the same instance when the id was never renumbered; otherwise a copy at the
        // oldest fqid keeps the item, type and section.
        return origfqid == fqid() ? 
        		this : // get back same instance   
        		changeFqid(origfqid);
    }

	public final int hashCode() {
		// Matches equals, which uses the same three fields; sectionid_ and the cached project play
		// no part in either.
		return Objects.hash(fqid_, type_, itemid_);
    }
    
    public final boolean equals(Object other) {
    	if (!(other instanceof TractionId_)) return false; 
    	else {
			TractionId_ o = (TractionId_)other;
			if (    this.fqid_ == o.fqid_
			     && this.type_  == o.type_
			     && this.itemid_== o.itemid_
			  )
				return true;
			else return false;
    	}
    }
    
    public final RsProjectEntryID cvt2pei() {
    	RsProjectEntryID pei;
		// Mirrors init: type 4 carries the section id, any other non-zero type carries the item
		// id, and type 0 gives a plain entry reference.
		if (this.type_ == 4) {
			pei = new RsProjectEntryID(project().getName(), entry(), this.sectionid_);
			pei.type = this.type_;
		}
		else if (this.type_ != 0) {
    		pei = new RsProjectEntryID(project().getName(), entry(), itemid());
			pei.type = this.type_;
    	}
    	else {
    		pei = new RsProjectEntryID(project().getName(), entry());
    	}
    	return pei;
    }
    
	@Override
	final public String toString() {
		return toString(false);
    }
    
    final public String toString(boolean urlEncodeProjectName) {
        return getName(urlEncodeProjectName);
    }

	public final boolean userCanSee(TractionSecurityManager_ security){
		return EntryPermission.checkEntryVisibleToUser(fqid(), security, CheckDraft.MODE).isAllowed();
    }
    
    @Override
	final public String getName() {
		return getName(false);
    }
    
    /**
     * Example: project Ops, entry 12, item 3 renders as Ops12.3 for type 1, Ops12@3 for type 2 and
     * Ops12.03 for type 3. Type 4 renders as Ops12$ followed by the section id. Any other type
     * falls through to Ops12.
     */
    public final String getName(boolean urlEncodeProjectName) {
    	try {
			String proj = project().toString();
			if (urlEncodeProjectName) proj = FormUtil.encodeURL(proj);
			switch( type_ ){
			case 1:
				return proj + entry() + "." + itemid_;
			case 2:
				return proj + entry() + "@" + itemid_;
			case 3:
				return proj + entry() + ".0" + itemid_;
			case 4:
				return proj + entry() 
						+ "$" 
						+ ( sectionid_ != null ? sectionid_ : itemid_  ); 
			}
			return proj + entry();
		} catch (Exception e) {
			Debug.logWarning(e, "Unexpected problem in TractionId_.getName.");
			// This should never happen, so return a value that will probably
			// fail to match an ID in the document
			return "";
		}
    }
    
	@Override
	public String getURL(TractionUrlGenerator urlgen) {
    	try {
	        // Only entry-only ids get a single-entry URL; every other type goes through the rapid
	        // selector using the unencoded name.
	        switch( type_ ){
			case 0:
				return urlgen.singleEntry(this);
			default:
				return urlgen.rapidSelector(getName());
			}
		} catch (Exception e) {
			Debug.logWarning(e, "Unexpected problem in TractionId_.getURL.");
			// This should never happen, so return a value that will probably
			// fail to match an ID in the document
			return "";
		}
    }
    
	@Override
	public File getShare(Context context) {
		File ret = null;
		// With a null generator the URL stays relative, which is the form used for the journal
		// lookup. The result is null when the share is missing, invalid or authentication fails.
		String uri = getShareURL(null);
		try {
			File maybe = context.getJournal().getFile(uri, 
					context.getDefaultJournalRequest());
			if ( ((maybe != null) && maybe.isValid())) {
				ret = maybe;
			}
		} catch (AuthenticationException e) {
			// NOP ret same as default
		}
		return ret;
	}

	@Override
	public String getShareURL(TractionUrlGenerator urlgen) {
		String projectSlashEntry = 
				FileManager.getAttachmentDirName(project(), entry());
		// Example result: /db/attachments/ followed by the entry's attachment directory and then
		// share/.
		String ret = "/db/attachments/" 
					+ FileUtil.path2url(projectSlashEntry) + "/" 
				+ "share" + "/" ;
		if (urlgen != null) {
			ret = urlgen.fullyQualify(ret);
		}
		return ret;
	}
	
// Portions of ComplexProperty
	
	public static final String FQID   = "fqid";
	public static final String ITEMID = "itemid";
	public static final String TYPE   = "type";
	
    public static final boolean hasInstance(ReadOnlyPropStore store) {
        // Presence is judged only by the fqid key, read as a string.
        return null != SimpleProperties.loadString(store, FQID, null);
    }
    
    @Override
    public boolean loadInstance(ReadOnlyPropStore store) {
    	if (!hasInstance(store)) {
    		fqid_ = INVALID_FQID;
    		return false;
    	}
    	else {
    		// If the stored value yields the -411 default, the id is marked invalid just as if the
    		// key were absent. The section id is neither loaded nor saved, so it does not survive
    		// a store round trip.
    		fqid_   = SimpleProperties.loadLong(store, FQID, -411);
    		if (fqid_ == -411) {
    			fqid_ = INVALID_FQID;
    			return false;
    		}
    		else {
        		itemid_ = SimpleProperties.loadInt (store, ITEMID,  -1);
        		type_   = SimpleProperties.loadInt (store, TYPE,     0);
        		return true;
    		}
    	}
    }

    @Override
    public void saveInstance(ReadWritePropStore store) {
        SimpleProperties.saveLong   (store, FQID, fqid_);
        // Default values are written as null, so absent keys load back as -1 and 0.
        if (itemid_ == -1) SimpleProperties.saveString(store, ITEMID, null);
        else                    SimpleProperties.saveInt   (store, ITEMID, itemid_);
        if (type_   == 0) SimpleProperties.saveString(store, TYPE,   null);
        else                    SimpleProperties.saveInt   (store, TYPE,   type_);
    }
    
    public static final void nullInstance(ReadWritePropStore store) {
        // Afterwards hasInstance reports false for this store.
        SimpleProperties.saveString(store, FQID,   null);
        SimpleProperties.saveString(store, ITEMID, null);
        SimpleProperties.saveString(store, TYPE,   null);
    }	
	
	protected abstract long originalfqid();
	
	@Override
	public TractionId getOriginal() {
		return original();
	}
	
	/**
	 * Copy of this id pointing at another fqid, keeping item, type and section.
	 */
	private TractionId_ changeFqid(long newFqid) {
		// Starts from the entry id Engine.atoms returns for the new fqid and overwrites its item,
		// type and section with this id's values.
		TractionId_ ret = Engine.atoms.getEntryId(newFqid);
		ret.itemid_ = itemid_;
		ret.type_ = type_;
		ret.sectionid_ = sectionid_;
		return ret;
	}
	
	/**
	 * Opposite of {@link #isHistoric(Context)}.
	 * 
	 * @return Whether or not this {@link TractionId_} lacks the historic
	 * status.
	 */
	@Override
	public boolean isCurrent(Context context) {
		return !isHistoric(context);
	}
	
    public boolean hasVisible(RequestContext rctx) {
    	// A result of -1 from getLatestVisible means no version is visible to the user.
    	return Engine.meta.getLatestVisible(fqid(), 
    			rctx.getUserContext().getSecurityManager()) != -1;
    }
    
    /**
     * First (newest, or this fqid if no newer), visible to context.
     */
    @Override
	public TractionId getLatest(Context context) {
    	long latestfqid;
        long curfqid = this.fqid();
        // With a context, only versions visible to its security manager count; without one, the
        // newest version is taken regardless of visibility.
        if (context != null){
            TractionSecurityManager security = context.getSecurityManager();
            latestfqid = Engine.meta.getLatestVisible(curfqid, security);
        } else {
            latestfqid = Engine.meta.getLatest(curfqid);
        }
        // Unlike original(), a newer version comes back from getEntryId with no item fields
        // copied.
        return latestfqid == -1 || latestfqid == curfqid ? 
        		this : 
        		Engine.atoms.getEntryId(latestfqid);
    }

    public abstract TractionId getLatestFromHistory();
    
    @Override
	public int getStatus(Context context) {
        // Attachments take their status from the file. All other ids use the entry's flags, so
        // items share their entry's status.
        if (this.type_ == 2) {
        	return File_.getFileStatus(null, this, context);
		} else {
			return Engine.meta.getStatusFlags(this.fqid());
        }
    }

	@Override
	public Set<Status> getStatuses(Context context) {
		return Status.statusMaskToStatuses(getStatus(context));
	}

	protected boolean hasStatus(final Context context, Status status) {
		int mask = getStatus(context);
		// A status holds when its bit is set in the mask; each is* check below reads a fresh mask.
		return (mask & status.getBitmask()) != 0;
	}
	
	@Override
	public boolean isDraft(Context context) {
		return hasStatus(context, Status.DRAFT);
	}

    @Override
    public boolean isPublished(Context context) {
		return hasStatus(context, Status.PUBLISHED);
	}

    @Override
    public boolean isHidden(Context context) {
        return hasStatus(context, Status.HIDDEN);
    }
    
    @Override
    public boolean isVisible(Context context) {
		return !isHidden(context);
	}
    
    @Override
    public boolean isEntryLocked(Context context) {
		return hasStatus(context, Status.LOCKED);
	}
    
    @Override
    public boolean isEntryUnlocked(Context context) {
		return !isEntryLocked(context);
	}

    @Override
    public boolean isHistoric(Context context) {
        return hasStatus(context, Status.HISTORIC);
    }
    
    // delegation to Project_
    
	public final TractionId_ getItemId(int itemId) {
		// Uses this id's project and entry, so the result always belongs to the same entry.
		return project().getItemId(entry(), itemId);
	}
	
	public final TractionId_ getAttachmentId(int attachmentId) {
		return project().getAttachmentId(entry(), attachmentId);
	}
}
