package tsi;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.RequestContext;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EmailHeaderIterator;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.sdk.iter.EmailHeaderIterator_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbTractionId;
import tsi.config.ConfigurationManager;
import tsi.journal.dbdriver;
import tsi.journal.servio;
import tsi.pump.AttachRec;
import tsi.pump.Inflator;
import tsi.render.TsiDbItemRenderer;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;
import tsi.util.MsgData;
import tsi.view.URLgen;

/**
 * A journal entry: its header fields, items, grammar and email headers.
 * <ul>
 * <li> request: the entry type, see the TYPE_ constants</li>
 * <li> userId: who this entry was written by</li>
 * <li> refId: the entry referred to by this entry</li>
 * <li> msgPos: the position of the entry in the journal file</li>
 * </ul>
 **/
public class entry implements Cloneable, EmailHeaders {

	public static final short TYPE_UNSET = -1;

	/**
	 * @name entry types
	 * @{ */
	/** original entry, e.g. created in the editor or by web upload */
	public static final short TYPE_NEW = 0;


	/** copy of the target entry */
	public static final short TYPE_COPY = 2;

	/** replace text of original entry with and reclassify to new categories */
	public static final short TYPE_CORRECTS = 3;

	/** classify entry (reclassification) */
	public static final short TYPE_CATRS = 8;

	/** multi-classify entry (reclassification) */
	public static final short TYPE_MCATRS = 9;

	/**
	 * excise entry
	 */
	public static final short TYPE_EXCISES = 10;

	public static final short TYPE_RECV_EMAIL = 11;
	public static final short TYPE_SENT_EMAIL_WITH_COMMENT = 12;
	public static final short TYPE_SENT_EMAIL_NO_COMMENT = 13;
	public static final short TYPE_TRACKBACK_PING_WITH_COMMENT = 14;
	public static final short TYPE_TRACKBACK_PING_NO_COMMENT = 15;
	public static final short TYPE_TRACKBACK_RECV = 16;
	public static final short TYPE_PUBLISH = 17;
	public static final short TYPE_UNPUBLISH = 18;
	public static final short TYPE_LOCK = 19;
	public static final short TYPE_UNLOCK = 20;
	public static final short TYPE_HIDE = 21;
	public static final short TYPE_SHOW = 22;
	public static final short TYPE_FOLLOW = 23;
	public static final short TYPE_UNFOLLOW = 24;
	public static final short TYPE_PROXY = 25;
	public static final short TYPE_TEMPLATE = 26;
	/*@} end entry types*/

	public static final int MAX_MSG = java.lang.Integer.MAX_VALUE;

	private static final int ALLOCSIZE = 15;

	private journal_entry je;
	private long msgPos;
	private Date msgDate;
	private int correction;
	private int grammarmask;
	private short request;
	private int userId;
	private int refId;
	private short numItems;

	/**
	 * entry has not loaded individual records from journal_entry
	 */
	public static final int FLAG_NOTLOADED = 0x00000001;
	/**
	 * entry is "partial", i.e. it was loaded without all of its detail
	 */
	public static final int FLAG_PARTIAL = 0x00000002;
	/**
	 * This entry has been excised by an admin, and will not be
	 * processed.
	 */
	public static final int FLAG_EXCISED = 0x00000004;
	/**
	 * The wiki links have been loaded for this entry
	 */
	public static final int FLAG_WIKILOADED = 0x00000008;
	/**
	 * The indexer has found a publish for this item
	 */
	public static final int FLAG_PUBLISH = 0x00000010;
	/**
	 * The indexer has found that an entry has a current published status
	 */
	public static final int FLAG_CUR_PUB = 0x00000020;
	/**
	 * The indexer has found that an entry has a current draft status
	 */
	public static final int FLAG_CUR_DRAFT = 0x00000040;
	/**
	 * The indexer has found a lock for this item
	 */
	public static final int FLAG_LOCKED = 0x00000080;
	/**
	 * Hidden
	 */
	public static final int FLAG_HIDDEN = 0x00000100;

	private int flags;

	/**
	 * You tried to set a reference to a journal
	 * entry in the entry you're building,
	 * but when we looked up the journal entry we found nothing
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_REFERENCE = 20;
	/**
	 * You tried to set a reference to a journal
	 * entry in the entry you're building,
	 * but when we resolved it we found something
	 * that didn't look like a journal entry
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_RS_RESULT = 21;
	/**
	 * You tried to set a reference to a journal
	 * entry in the entry you're building,
	 * but when we resolved it we found multiple
	 * entries which couldn't be disambiguated
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_RS_AMBIGUOUS = 22;
	/**
	 * You tried to set a reference to a journal
	 * entry in the entry you're building,
	 * but when we resolved it we threw an exception.
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_RS_EXCEPTION = 23;
	/**
	 * You tried to set a reference to a journal
	 * entry in the entry you're building,
	 * but when we looked up the journal entry we failed with an EntryOutOfRangeException
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_ENTRY_EXCEPTION = 24;
	/**
	 * You tried to reference a non-existent category in the entry you're building.
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_CAT_NAME = 30;
	/**
	 * You tried to reference a category, but we found a result that wasn't a category
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_CAT_BAD_RESULT = 31;
	/**
	 * You tried to reference a category,
	 * but looking up the category name resolved into multiple categories
	 * which couldn't be disambiguated
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_CAT_AMBIGUOUS = 32;
	/**
	 * You tried to reference a category,
	 * but looking up the category name resolved into an exception
	 * @see addError
	 */
	public static final int ERROR_ENTRY_BAD_CAT_EXCEPTION = 33;
		
	/**
	 * You tried to create a page name history reference,
	 * but the provided name and project don't match the
	 * "target" project and name
	 * @see addError
	 */
	public static final int ERROR_PGNAME_TARGET_MISMATCH = 40;
	/**
	 *	You tried to create a page name add reference,
	 *	but we already have a non-excised add reference to the same name
	 *	@see addError
	 */
	public static final int ERROR_PGNAME_ADD_EXISTS = 41;
	/**
	 *	You tried to create a page name remove reference,
	 *	but we don't currently have any non-excised add reference to this kind of name
	 *	@see addError
	 */
	public static final int ERROR_PGNAME_REMOVE_NONEXISTANT = 42;
	/**
	 *	You tried to create a page name remove (or rename) reference,
	 *	but we don't currently have any non-excised add reference to this kind of name
	 *	@see addError
	 */
	public static final int ERROR_PGNAME_REMOVE_CANTFIND = 43;
	/**
	*	You tried to create a page name rename reference,
	*	but we already have a non-excised add reference to the target name
	*	@see addError
	*/
	public static final int ERROR_PGNAME_REN_TARGET_EXISTS = 44;
	
	/**
	*	You tried to create a page name rename reference,
	*	but the source name was set but currently un-assigned in the current project
	*	@see addError
	*/
	public static final int ERROR_PGNAME_REN_TARGET_UNASSIGNED = 45;
	
	/**
	*	You tried to create a page name rename reference,
	*	but we don't currently have any non-excised add reference to this kind of name
	*	@see addError
	*/
	public static final int ERROR_PGNAME_REN_TARGET_CANTFIND = 46;

	private short projectId;
	private int messageId;
	private int requestedId;

	/** distribution, e.g. "Public" */
	private String dist;
	private String properties;
	private TsiDbItemRenderer	renderer;
	private RequestContext rctx;

	/**
	 * The entry type, if this is of the "opaque" type.
	 */
	private String opaqueEntryType;

	private short itemq;		/**< -1 if nothing.. */
	private short itemMax;
	private short uiIdMax; /**< An IDMAX used during the admin UI; may grow past IDMAX */

	private short [] itemIds; /**< This is an array of offsets into msgItems structures, by item number */
	private ArrayList<item> msgItems;

	/**
	 *  Categories referred to in the entry are put here.
	 */
	private HashSet<Integer> catHash;
	;

	/**
	 * Application args.
	 */
	private ArrayList<grammar> appList;

	/**
	 * headers from an email entry, one per string
	 */
	private ArrayList<String> emailHeaders;
	private String emailBody;

	private servio prepend;
	private servio postpend;
	private servio ocache;

	/** size of the entry data
	 */
	private int datasize;
	private ArrayList<pagenamehistory> dwikilinks;
	private ArrayList<pagenamehistory> owikilinks;
	private HashMap<String, pagenamehistory> owiki_hash;

	public entrycontext context;

	private ArrayList<String []> errorlist;
	
	public void addwikilink (pagenamehistory pn) {
		if (owikilinks == null)
			owikilinks = new ArrayList<pagenamehistory> ();

		if (owiki_hash == null)
			owiki_hash = new HashMap<String, pagenamehistory>();
		
		
		// The key is the project-qualified page name. A repeat of the same name keeps the latest
		// record in the map, but the list holds only the first, so the list has no duplicate
		// names.
		if ( owiki_hash.put(tsiDb.Meta.cvtpagename2triename(
				pagenamehistory.projidFromPageNameId(pn.targetNameId), pn.name), pn) == null ) {
			owikilinks.add(pn);
		} 
	}
	
	public ArrayList<pagenamehistory> getwikilinks (int whichtable) {
		 ArrayList<pagenamehistory> ret = null;

		 // table 0 is cached once loaded
		 if ((flags & 0x00000008) != 0 && whichtable == 0)
			 return owikilinks;


		 journal_entry je = tsiDb.Meta.getJournalEntry (entry.fqid (projectId, messageId));

		try {
			ret = tsiDb.Meta.pn.getpagelinks(je, whichtable);
		} catch (IOException e) {	return null; }
		if (whichtable ==0) {
			owikilinks = ret;
             flags |= 0x00000008;
		}
		return ret;
	}

	public void addnameop (pagenamehistory pn) {
		if (dwikilinks == null)
			dwikilinks = new ArrayList<pagenamehistory> ();

		dwikilinks.add(pn);
	}

	public ArrayList<pagenamehistory> getnameop ()
	{
		return dwikilinks;
	}

	public void setEntryContext(entrycontext context) {
		this.context = context;
	}

	/**
	 * This is intended only for testing!!
	 */
	public static entry emptyForTesting() {
		return new entry();
	}

	/**
	 * Private default constructor, so you can't create an empty entry.
	 *
	 */
	private entry () {
		datasize = 0;
		correction = -1;
		itemq = -1;
	}

	@Override
	public String toString() {
		try {
		return Engine.atoms.getEntryId(getFqid()).toString();
		}
		catch (Exception e) {
			return String.valueOf(getFqid());
		}
	}

	public TsiDbTractionId getTractionId() {
		return atoms().getEntryId(getFqid());
	}

	/**
	 * @param messid integer numerical fully qualified message id; contains project and entry id
	 * @param rf an int corresponding to the ored read flags
	 * @param reqc RequestContext
	 * @return Constructed entry
	 * @throws EntryOutOfRangeException
	 */
	public static entry getEntry (long  messid, int rf, RequestContext reqc) throws EntryOutOfRangeException {
		// Marking the entry not-loaded defers reading its items until the first fillMsg().
		entry e = tsiDb.Meta.getEntry (projid(messid), recid(messid), rf, reqc);
		e.rctx = reqc;
		e.flags |= FLAG_NOTLOADED;
		return e;
	}

	@Override
	public Object clone () throws java.lang.CloneNotSupportedException
	{
		return super.clone();
	}

	public static entry getEntry (String projname, int record, int rf, RequestContext reqc) throws EntryOutOfRangeException {
		// findIndex returns -1 for an unknown project, which becomes project id -1 here.
		short projid = (short)tsiDb.Meta.findIndex (0, 0, projname);

		entry e = tsiDb.Meta.getEntry (projid, record, rf, reqc);
		e.rctx = reqc;
		e.flags |= FLAG_NOTLOADED;

		return e;
	}

	/**
	 * Splits a name like "Proj12" into the project name "Proj" and the number 12. Returns -1 when
	 * the project is unknown.
	 */
	public static long getEntryId(String name) {
		int pos= name.length()-1;
		// The loop stops at index 0, so a name made only of digits keeps its first digit in the
		// project part.
		while (pos > 0 && Character.isDigit(name.charAt(pos)) )
		    pos--;
		if (pos >= 0) {
			int pid;
			pos++;
			if (pos < name.length() && (pid = tsiDb.Meta.findIndex (0, 0,name.substring(0, pos)) ) != -1) {
				int val;
				val = Integer.parseInt(name.substring(pos));
				return fqid (pid, val);
			}
		}
		return -1;

	}

	public java.util.ArrayList<String []> getError() {
		return errorlist;
	}

	public void addError (String ErrorType, String str, String desc) {
			if (errorlist == null )
				errorlist = new java.util.ArrayList<String []>();
			String [] err = new String[3];
			err[0] = ErrorType;
			err[1] = str;
			err[2] = desc;
			errorlist.add(err);
	}

	public void setErrorlist (java.util.ArrayList<String []> al) {
		errorlist = al;
	}

	/**
	 * Maps the journal record type of the given entry to its entry type.
	 *
	 * @param fqid fully qualified id of the entry
	 * @return the entry type
	 */
	public static final int getEntryType (long fqid) {
		// Maps the journal record type to the index entry-type code. An edit of an excised
		// original counts as excised (4). Any other edit is 1, and unknown types fall back to 0.
		int request = tsiDb.Meta.getEntryType (fqid);
		switch ( request ) {
		case entry.TYPE_NEW:			return  0;
		case entry.TYPE_CORRECTS:
		    long original = Engine.meta.getOriginal(fqid);
		    if ( tsiDb.Meta.getEntryType(original) == entry.TYPE_EXCISES )
		        return 4;
            return 1;
		case entry.TYPE_CATRS:			return 2;
		case entry.TYPE_MCATRS:			return 3;
		case entry.TYPE_EXCISES:		return 4;
        case entry.TYPE_PUBLISH:        return 8;
        case entry.TYPE_UNPUBLISH:      return 9;
        case entry.TYPE_LOCK:           return 10;
        case entry.TYPE_UNLOCK:          return 11;
        case entry.TYPE_HIDE:           return 12;
        case entry.TYPE_SHOW:            return 13;
        case entry.TYPE_FOLLOW:          return 14;
        case entry.TYPE_UNFOLLOW:        return 15;
        case entry.TYPE_PROXY:           return 16;
        case entry.TYPE_TEMPLATE:        return 17;
        case entry.TYPE_SENT_EMAIL_NO_COMMENT:
            return 5;
		default:				return 0;
		}
	}

	public int getEntryType() {
		int origRequest;
		switch ( request ) {
		case entry.TYPE_CORRECTS:
                                        // For an edit, the type is taken from the original entry
                                        // that refId points to.
                                        origRequest = tsiDb.Meta.getEntryType (fqid(projectId,refId));
                                        if (origRequest == TYPE_EXCISES) {
                                            return 4;
                                        } else if ( requestedId !=  refId ) {
                                            return 1;
                                        } else if ( origRequest == TYPE_TEMPLATE ) {
                                            return 17;
                                        } else if (getEntryTypeString() == null)
                                            return 0;
                                        else
                                            return -3;
		case entry.TYPE_CATRS:			return 2;
		case entry.TYPE_MCATRS:			return 3;
		case entry.TYPE_EXCISES:		return 4;
		case entry.TYPE_SENT_EMAIL_NO_COMMENT: return 5;
		case entry.TYPE_PUBLISH:        return 8;
        case entry.TYPE_UNPUBLISH:      return 9;
        case entry.TYPE_LOCK:           return 10;
        case entry.TYPE_UNLOCK:          return 11;
        case entry.TYPE_HIDE:           return 12;
        case entry.TYPE_SHOW:            return 13;
        case entry.TYPE_FOLLOW:          return 14;
        case entry.TYPE_UNFOLLOW:        return 15;
        case entry.TYPE_PROXY:           return 16;
        case entry.TYPE_TEMPLATE:        return 17;
		// Types not listed here are normal (0), unless an opaque type string is set, which makes
		// them custom (-3).
		default:        if (getEntryTypeString() == null)
                            return 0;
                        else
                            return -3;
		}
	}

	/** entry types, as returned by getEntryType(), that can be published */
	public static final Set<Integer> PUBLISHABLE_TYPES = new HashSet<Integer>();

	static {
		try {
			// These are the getEntryType() codes that can be published: normal 0, edit 1, sent
			// email without comment 5, and custom -3.
			PUBLISHABLE_TYPES.add(0);
			PUBLISHABLE_TYPES.add(1);
			PUBLISHABLE_TYPES.add(5);
			PUBLISHABLE_TYPES.add(-3);
		} catch (RuntimeException e) {
			Debug.reportStaticInitializerError(e);
			throw e;
		}
	}
	
	public boolean supportsPublish() {
		// Excised entries are never publishable, whatever their type.
		return !isExcised() && PUBLISHABLE_TYPES.contains(getEntryType());
	}
	
	public static final boolean supportsEdit(long fqid) {
		int metaEntryType = tsiDb.Meta.getEntryType(fqid);
		return isEditableType(metaEntryType);
	}
	
	public final boolean supportsEdit() {
		return isEditableType(request);
	}
	
	/**
	 * Status, classification, excise and proxy records cannot be edited. Every other type,
	 * including unknown ones, is editable.
	 */
	public static final boolean isEditableType(int metaEntryType) {
		switch ( metaEntryType ) {
        case TYPE_CATRS:
        case TYPE_MCATRS:
        case TYPE_EXCISES:
		case TYPE_PUBLISH:
        case TYPE_UNPUBLISH:
        case TYPE_LOCK:
        case TYPE_UNLOCK:
        case TYPE_HIDE:
        case TYPE_SHOW:
        case TYPE_FOLLOW:
        case TYPE_UNFOLLOW:
        case TYPE_PROXY:
			return false;
        default:
        	return true;
		}	
	}
	
	public int getStatus(){
		int ret = 0;
		// Each pair sets exactly one of its two bits: locked or unlocked, hidden or visible,
		// current or historic. Draft and published are set only for visible entries.
		if (isLocked())
			ret |= Status.LOCKED.getBitmask();
		else
			ret |= Status.UNLOCKED.getBitmask();
		if (isHidden())
			ret |= Status.HIDDEN.getBitmask();
		else {
			ret |= Status.VISIBLE.getBitmask();
			if (isDraft()) 
				ret |= Status.DRAFT.getBitmask();
			else 
				ret |= Status.PUBLISHED.getBitmask(); 
		}
		if (isCurrentDraft() || isCurrentPublished())
			ret |= Status.CURRENT.getBitmask();
		else
			ret |= Status.HISTORIC.getBitmask();
		if (isExcised())
			ret |= Status.ERASED.getBitmask();
		return ret;
	}
	
	public static final boolean isPublished(long fqid){
		return (tsiDb.Meta.getStatus(fqid) & Status.PUBLISHED.getBitmask()) != 0;
	}
	
	public static final boolean isDraft(long fqid){
		return (tsiDb.Meta.getStatus(fqid) & Status.DRAFT.getBitmask()) != 0;
	}
	
	public static final boolean isHidden(long fqid){
		return (tsiDb.Meta.getStatus(fqid) & Status.HIDDEN.getBitmask()) != 0;
	}
	
	public static final boolean isLocked(long fqid){
		return (tsiDb.Meta.getStatus(fqid) & Status.LOCKED.getBitmask()) != 0;
	}
	
	public static final boolean hasStatus(long fqid, Status status) {
		return (tsiDb.Meta.getStatus(fqid) & status.getBitmask()) != 0;
	}

	public boolean hasStatus(Status status){
		return (getStatus() & status.getBitmask()) != 0;
	}

	void setJournalPosition(long offset) {
		msgPos = offset;
	}

	long getJournalPosition() {
		return msgPos;
	}

	public Date getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(Date dt) {
		msgDate = dt;
	}

	public int getCorrection() {
		return correction;
	}

	void setCorrection(int ind) {
		correction = ind;
	}

	public int getGrammarMask() {
		return grammarmask;
	}

	/**
	 * bit is a bit index, so for example setGrammarMask(3) sets 0x8.
	 */
	void setGrammarMask(int bit) {
		grammarmask |= 1<<bit;
	}

	void setGrammarMaskAll (int bits)
	{
		grammarmask = bits;
	}

	public short getProjectId() {
		return projectId;
	}

	public void setProjectId (int id) {
		projectId = (short)id;
	}

	public int getMessageId() {
		return messageId;
	}
	void setMessageId(int id) {
		messageId = id;
	}

	public int getRequestedId() {
		return requestedId;
	}

	void setRequestedId(int id) {
		requestedId = id;
	}

	public short getRequest() {
		return request;
	}

	public boolean isExcised(){
		return (flags & FLAG_EXCISED) != 0;
	}

	public void setFlag(int setf) {
		flags |= setf;
	}

	public void resetFlag() {
		flags = 0;
	}

	void setRequest(int type) {
		request = (short)type;
	}

	public int getUserId() {
		return userId;
	}

	public static final int getAuthor(long fqid) throws EntryOutOfRangeException {
		return tsiDb.Meta.getAuthor(fqid);
	}

	public int getAuthorId(){
		// For an edit, the author is the writer of the original that refId points to, not the
		// person who made the edit.
		if (getRequest() == entry.TYPE_CORRECTS)
			try {
				return tsiDb.Meta.getEntry(getProjectId(), getRefId(),0, rctx).getUserId();
			} catch (EntryOutOfRangeException e) {
				Debug.logError(e,"Failed to load the original version of an entry that represented an edit");
				throw new TractionRuntimeException(e);
			}
		else
			return userId;
	}

	protected void setUserId (int uid) {
		userId = uid;
	}

	public int getRefId() {
		return refId;
	}

	void setRefId(int id) {
		refId = id;
	}

	String getDist() {
		return dist;
	}

	public void setDist(String d) {
		dist = d;
	}

	String getProperties() {
		fillMsg();
		Debug.entry.println("getProperties returns ", properties);
		return properties;
	}

	void setProperties(String p) {
		properties = p;
	}

	public boolean hasEmailHeaders() {
	    switch (request) {
	    case TYPE_CORRECTS:
	        // An edit has email headers only when its original is an email record. The headers are
	        // then fetched from that original.
	        journal_entry je = tsiDb.Meta.getJournalEntry (entry.fqid(projectId, refId));
	        switch (je.request) {
	        case TYPE_RECV_EMAIL:
                case TYPE_SENT_EMAIL_WITH_COMMENT:
                case TYPE_SENT_EMAIL_NO_COMMENT:
                    return getEmailHeaders() != null;
	        default:
	            return false;
	        }
	    case TYPE_RECV_EMAIL:
            case TYPE_SENT_EMAIL_WITH_COMMENT:
            case TYPE_SENT_EMAIL_NO_COMMENT:
                return getEmailHeaders() != null;
	    default:
	        return false;
	    }
	}

	public void addEmailHeader(String header) {
		if (emailHeaders == null)
			emailHeaders = new ArrayList<String>();
		emailHeaders.add(header);
	}

	public ArrayList<String> getEmailHeaders() {
		fillMsg();
		// An edit with no headers of its own takes them from the original entry. If the original
		// is out of range the result stays null.
		if (emailHeaders == null && request == TYPE_CORRECTS)
			try {
				emailHeaders = entry.getEntry(entry.fqid(projectId, refId), 0, rctx).getEmailHeaders();
			} catch (EntryOutOfRangeException e) {
				// Do Nothing
			}
		return emailHeaders;
	}

	void setEmailBody(String body){
		emailBody = body;
	}

	String getEmailBody(){
		fillMsg();
		return emailBody;
	}

	public ArrayList<String> get_email_headers() {
		return emailHeaders;
	}

	/**
	 * Internal use only: joins the values of all headers starting with h.
	 */
	private String findheader(String h) {
		// Values of repeated headers are joined with ", ". Returns null when no header matches.
		StringBuilder ret= null;
		int headerlen = h.length();

		getEmailHeaders ();
		if (emailHeaders != null) {
			int num = emailHeaders.size();

			for (int i =0; i < num; i++) {
				String eh = emailHeaders.get(i);
				String leh = eh.toLowerCase();
				// Matching is on the lowercased header, so h must be lowercase. A header whose
				// value is empty or one character long is skipped. The value starts one character
				// after the prefix, which skips the space after the colon.
				if (leh.startsWith(h) && leh.length() > headerlen+1) {
					String headervalue = eh.substring(headerlen+1);

					if (ret == null)
						ret = new StringBuilder(headervalue);
					else {
						ret.append(", ");
						ret.append(headervalue);
					}
				}
			}
		}

		if (ret == null) return null;
		return ret.toString();
	}

	/**
	 * Internal use only: lists the values of all headers starting with h.
	 */
	private List<String> findheaders(String h) {
		ArrayList<String> ret= null;
		int headerlen = h.length();

		getEmailHeaders ();
		if (emailHeaders != null) {
			int num = emailHeaders.size();

			for (int i =0; i < num; i++) {
				String eh = emailHeaders.get(i);
				String leh = eh.toLowerCase();
				// The same matching rules as findheader. Returns null, not an empty list, when
				// nothing matches.
				if (leh.startsWith(h) && leh.length() > headerlen+1) {
					String headervalue = eh.substring(headerlen+1);

					if (ret == null)
						ret = new ArrayList<String>();
					ret.add(headervalue);
				}
			}
		}

		return ret;
	}

	/**
	 * @param headername should be lowercase, as the input is lowercased when searching
	 */
	public final String getEmailHeader(String headername) {
		return findheader(headername+":");
	}

    /**
     * @param headername should be lowercase, as the input is lowercased when searching
     */
    public final List<String> getEmailHeaders(String headername) {
        return findheaders(headername+":");
    }

	public String getEmailHeader(int headertype){
		String retstr = null;
		switch (headertype) {
		case EMAIL_TO:
			retstr = findheader("to:");
			break;
		case EMAIL_FROM:
			retstr = findheader ("from:");
			break;
		case EMAIL_BCC:
			retstr = findheader ("bcc:");
			break;
		case EMAIL_CC:
			retstr = findheader ("cc:");
			break;
		case EMAIL_DATE:
			retstr = findheader ("date:");
			break;
		case EMAIL_ID:
			retstr = findheader ("message-id:");
			break;
		case EMAIL_SUBJECT:
			retstr = findheader ("subject:");
			break;
		case EMAIL_REPLY_TO:
			retstr = findheader ("reply-to:");
			break;
		}
		return retstr;
	}

	void initPrepend(){
		prepend = new servio ();
	}

	void initPostpend(){
		postpend = new servio ();
	}

	servio getPrepend() {
		return prepend;
	}

	servio getPostpend() {
		return postpend;
	}

	void initOcache() {
		ocache = new servio ();
	}

	void emptyOcache() {
		ocache = null;
	}

	servio getOcache() {
		return ocache;
	}

	public ArrayList<grammar> getAppList() {
		fillMsg();
		return appList;
	}

	/**
	 * Return item max.
	 * @return max item id of filled items
	 */
	short getItemMax() {
		fillMsg();
		return itemMax;
	}

	/**
	 * @param val Set given value as the item max.
	 */
	void setItemMax(int val) {
		itemMax = (short)val;
	}

	/**
	 * Return UI id max.
	 * @return max item id of filled items
	 */
	public short getUiIdMax() {
		fillMsg();
		return uiIdMax;
	}

	public void setUiIdMax(int id) {
		uiIdMax = (short)id;
	}

	synchronized int getNumItemIds() {
		fillMsg();
		return itemIds.length;
	}

	public final short itemNum2itemId(int v) {
		fillMsg();
		item i = getItemAt(v);
		return (i == null)?(short)-1:i.itemId;
	}

	public final short itemId2itemNum(int v) {
		return cvtItemId (v);
	}

	synchronized short cvtItemId(int v) {
		fillMsg();
		// Ids outside the array map to -1, and getItemAt(-1) then logs a warning and returns null.
		return (v >= 0&& v < itemIds.length) ? itemIds[v] : -1;
	}

	synchronized void setItemId(int i, int val) {
		itemIds[i] = (short)val;
	}

	synchronized void resizeItem(int isz) {
		int oldsz, size = itemIds.length;
		// Grows in steps of ALLOCSIZE until index isz fits. For example, a length of 1 and isz 20
		// give 16 slots and then 31. New slots are -1, which means no item has that id.
		while (isz >= size) {
			oldsz = size;
			size += ALLOCSIZE;
			short[] narray = new short [size];
			System.arraycopy (itemIds, 0, narray, 0, oldsz);
			itemIds = narray;
			for (int i=oldsz; i<size;i++) {
				itemIds[i] = -1;
			}
		}
	}

	/**
	 * Get the itemIds directly, return a list of all ids.
	 */
	public List<Integer> getItemIds(){
		fillMsg();
		ArrayList<Integer> ret = new ArrayList<Integer>(itemIds.length);
		for (short sid: itemIds) {
			ret.add((int)sid);
		}
		return ret;
	}
	synchronized Iterator<item> getItemElements() {
		fillMsg();
		return msgItems.iterator();
	}

	/**
	 * @param ni number of items
	 **/
	void setNumItems(int ni) {
		numItems = (short)ni;
	}

	/**
	 * getNumItems returns the stored number of items
	 *
	 * @return number of items
	 * @see getSizeNumItems
	 */
	public synchronized int getNumItems() {
		return numItems;
	}

	/**
	 * getSizeNumItems returns the real number of items currently loaded.
	 *
	 * @return the size of the loaded item list
	 */
	public synchronized int getSizeNumItems() {
		fillMsg();
		return msgItems.size();
	}

	public synchronized item getItemId(int id) {
		fillMsg();
		return getItemAt (cvtItemId(id));
	}

	public synchronized item getRawItemAt(int ind) {
		// Does not call fillMsg, so msgItems may still be null on an entry that has not been
		// loaded.
		return msgItems.get(ind);
	}

	public synchronized item getItemAt(int ind) {
		fillMsg();
		try {
			// An index outside the list is logged and returns null instead of throwing.
			return msgItems.get(ind);
		}
		catch (IndexOutOfBoundsException e) {
		    Debug.logWarning(Debug.entry,e,"Attempted to access item number " + ind + " in entry " + toString() + ", but no item with that number could be found");
		    return null;
		}
	}

	public void setRenderer (JournalRequest_ jreq)
	{
		if(jreq==null)
			setRendererClassic();
		else
			setRendererJournalRequest(jreq);
	}

	private final void setRendererClassic()
	{
		// Called when no JournalRequest object was passed in; the render
		// type follows read flag 2.
		Debug.logWarning("entry.setRenderer: no JournalRequest_");
		// Read flag 2 picks render type 2. Without it, type 1 is used.
		if ((getflags () & 2) == 0)
			renderer = new TsiDbItemRenderer(1,this, context, null, null);
		else
			renderer = new TsiDbItemRenderer(2,this, context, null, null);
	}

	private final void setRendererJournalRequest(JournalRequest_ jreq)
	{
		// The name of the renderer is taken from the journal request and
		// selects the render type, the edit format and read flag 2.
		String name=jreq.getRenderer();
		// use ConfigurationManager to lookup the actual renderer
		TokenRendererSet renderers = ConfigurationManager.getTokenFactory().getSet(name, jreq);
		// Each named renderer also sets or clears read flag 2, which keeps setRendererClassic in
		// line with the choice made here if the renderer is rebuilt later.
		if ("textedit".equals(name))
		{
			renderer=new TsiDbItemRenderer(1,this, context, renderers, jreq);
			context.editFormat = 1;
			// context must not be null on this path. The edit names write context.editFormat
			// directly.
			setflag(2, false);
		}
		else if ("htmledit".equals(name))
		{
			renderer=new TsiDbItemRenderer(1,this, context, renderers, jreq);
			context.editFormat = 2;
			setflag(2, false);
		}
		else if ("fulltext".equals(name))
		{
			renderer=new TsiDbItemRenderer(3,this, context, renderers, jreq);
			setflag(2, false);
		}
		else
		{
			renderer=new TsiDbItemRenderer(2,this, context, renderers, jreq);
			setflag(2, true);
		}
	}

	protected TsiDbItemRenderer getRenderer() {
		if ( renderer == null)
			setRenderer(null);
		return renderer;
	}

	/**
	 * Use the default full-text renderer
	 */
	protected TsiDbItemRenderer getFulltextRenderer() {
		return getFulltextRenderer(null);
	}

	protected TsiDbItemRenderer getFulltextRenderer(JournalRequest_ jreq) {
		return new TsiDbItemRenderer(3, this, context, ConfigurationManager.getTokenFactory().getSet("fulltext", null), jreq);
	}

	synchronized void emptyItems() {
		msgItems.clear();
		numItems = 0;
	}

	public synchronized void appendItemRaw(item it) {
		// Copy-on-write, as in appendItem. Item ids and itemIds are left unchanged here.
		ArrayList<item> cl = new ArrayList<item> (msgItems);
		cl.add(it);
		msgItems = cl;
		numItems = (short)msgItems.size();
	}

	synchronized void appendItem(item it) {
		int pos = msgItems.size();
		numItems = (short)pos;
		// With no queued id, the next id is itemMax and itemMax then grows by one. A queued id at
		// or past itemMax pushes itemMax to one more than that id, so itemMax always stays above
		// every id given out.
		if (itemq < 0) // no id queued: take the next free one
			itemq = itemMax++;
		else if (itemq >= itemMax)
			itemMax = (short)(itemq + 1);
		it.itemId = itemq;

		// The list is copied, added to and swapped rather than changed in place. An iterator
		// already handed out by getItemElements() therefore keeps walking the old list and does
		// not fail.
		ArrayList<item> cl = new ArrayList<item> (msgItems);
		cl.add(it);
		msgItems = cl;
		numItems = (short)msgItems.size();
		// itemIds must hold index itemMax-1, which is the id just assigned. For example, with
		// itemMax 16 and a 15-slot array it grows to 30 slots, and the new slots are filled with
		// -1.
		resizeItem(itemMax - 1); 	// set the size of the array to 1+ the last UI id used.
		// itemIds maps an item id to its position in msgItems. pos is the list size taken before
		// the add, so it is the new item's index.
		itemIds[itemq] = (short)pos;
		// Clears the queued id so the next append takes a fresh one unless setItemQ is called
		// again.
		itemq = -1;
	}

	public void addComment (long target_entry, int target_item)
	{
        addMeta (grammar.createCommentGrammar (target_entry, target_item));
	}

	public void addEmails (long target_entry)
	{
        addMeta (grammar.createEmailsGrammar (target_entry));
	}

	void addMeta(grammar g) {
		ArrayList<grammar> cl;
		if (appList == null) {
			cl = new ArrayList<grammar>();
		}
		else {
			// Copy-on-write, so lists already returned by getAppList() do not change.
			cl = new ArrayList<grammar> (appList);
		}
		cl.add(g);
		appList = cl;
	}

	void setNumCatInItem(int i) {
		// catHash is null until loadrec or newEntry has run.
		catHash.add(i);
	}

	public boolean isCatInEntry(int i) {
		fillMsg();
		return catHash.contains(i);
	}

	/**
	 * Queues the id the next appendItem will use. If that id is already in use, the item holding
	 * it is moved to a new id at the end (itemMax, which then grows), and the queued id is left
	 * free. Negative values just clear the queue.
	 */
	void setItemQ (int i) {
		itemq = (short)i;
		// Ids at or past itemMax are not taken yet. appendItem raises itemMax for them, so nothing
		// has to be moved here.
		if (itemq >= 0 && itemq < itemMax) {
			resizeItem (itemq);
	                if (itemIds[itemq] >= 0) {
				short iq = itemMax++;
				resizeItem (iq);
	                        itemIds[iq] = itemIds[itemq];
				msgItems.get(itemIds[iq]).itemId = iq;
				itemIds[itemq] = -1;
			}
		}
	}

	/**
	 * @name methods for handling flags
	 * @{ */

	/**
	 * @return true if corrections were applied when the entry was read
	 */
	public boolean isCorrectionsApplied() { return (readflags & 1) != 0; }

	/**
	 * special case for loading items during a rebuild
	 * @return true if an entry is being loaded during a rebuild
	 */
	boolean isRebuilding() { return (readflags & 0x10) != 0; }

	/**
	 * @return true if any strings were loaded
	 */
	public boolean includesStrings() { return (readflags & 0x40) == 0; }

	/**
	 * @return true if the body was loaded
	 */
	public boolean includesBody() { return (readflags & 8) == 0; }

	/**
	 * Loads this entry again with the read flags for strings and body cleared.
	 *
	 * @param jreq the journal request to load with
	 * @return A fully populated entry, or null if it can't be loaded
	 */
	public entry getEntryWithBodyAndStrings(JournalRequest_ jreq) {
		try {
			// Clears 0x40 (strings skipped) and 8 (body skipped) and keeps the other read flags,
			// so the entry is loaded again with body and strings included.
			int newReadFlags = readflags & (~0x40) & (~8);
			return Entry_.getEntry(this.getFqid(), newReadFlags, jreq);
		} catch (EntryOutOfRangeException eore) {
			eore.printStackTrace(Debug.err);
		}
		return null;
	}

	private dbdriver journalf;
	private int readflags;
	private daterange dr;

	/**
	 * Stores the journal and date range used to fill the body of the
	 * entry when it is loaded later.
	 */
	public void setParam (dbdriver jf,  daterange sr)
	{
		journalf = jf;
		dr = sr;
	}

	/**
	 * Loading is lazy and happens at most once. The flag is cleared before loadrec runs, so a call
	 * back into fillMsg made during the read does not start the load again, and a failed read is
	 * not retried.
	 */
	public synchronized void fillMsg () {
		if ((flags & FLAG_NOTLOADED) !=0)
            {
            	flags &= ~FLAG_NOTLOADED;
                loadrec ();
            }
	}

	entry getCache ()
	{
		// je is set only through setJe or copyInto. Without it there is no cached entry.
		return (je != null) ? (entry)je.getCache() : null;
	}

	/**
	 * Resets the item structures before reading. On an IOException the entry is left with these
	 * empty structures instead of null ones.
	 */
	void loadrec () {
		// A one-slot array holding -1 means no ids are in use yet, and resizeItem grows it from
		// there.
		itemIds = new short[1];
		itemIds[0] = -1;
		msgItems = new ArrayList<item>();
		numItems = 0;
		catHash = new HashSet<Integer>();

		try {
			// The record read may overwrite msgDate and readflags. Both are saved here and
			// restored afterwards so the values this entry already had are kept.
			Date dt = msgDate;
			int rf = readflags;
			tsiDb.readRecord (this, journalf, rf, dr);
			numItems = (short)msgItems.size();
			// restore potentially damaged fields
			if (dt != null)
				msgDate = dt;
			readflags = rf;
		}
		catch (IOException je) {}
	}

	public int getflags () { return readflags; }

	/**
	 * Sets or clears the given read flag bits.
	 */
	public void setflag (int flag, boolean on) {
		if (on)
			readflags |= flag;
		else
			readflags &= ~flag;
	}
	/*@}/@end methods for handling flags*/

	/**
	 * Creates a new, empty entry.
	 *
	 * @param uid int indicating user id
	 * @param req int indicating request type
	 * @param refid int indicating ref id
	 * @param rf int ored read flags
	 *
	 */
	static public entry newEntry (int uid, int req, int refid, int rf) {
		entry e = new entry();
		e.messageId = -1;
		e.userId = uid;
		e.msgDate = null;
		e.dist = "Public";
		e.properties = null;
		e.request = (short)req;
		e.refId = refid;
		e.readflags = rf;

		e.itemq = -1;
		e.itemMax = 0;
		e.uiIdMax = 0;
		e.itemIds = new short[1];
		e.itemIds[0] = -1;
		e.msgItems = new ArrayList<item>();
		e.numItems = 0;
		e.catHash = new HashSet<Integer>();
		e.appList = null;
		e.prepend = null;
		e.ocache = null;
		e.owikilinks = null;
		e.dwikilinks = null;
		e.correction = -1;
		e.grammarmask = 0;

		return e;
	}


	/**
	 * @return The "fully qualified message id", which is the project and message
	 *         id concatenated into a unique long
	 */
	public long getFqid() {
		// Project id in the high 32 bits, message id in the low 32. messageId is widened to long
		// with sign extension before the OR, so a negative id such as -1 fills the high half and
		// hides the project id. For example, project 3 with message 7 gives 0x0000000300000007.
		return (long)projectId << 32 | messageId;
	}

	/**
	 * Very useful for hash keys when you need a long
	 *
	 * @param projid projectId
	 * @param messId messageId
	 *
	 * @return A long constructed from a project and message id
	 */
	static public final long fqid (int projid, int messId) {
		// Same packing as getFqid(). A negative messId sign-extends and overwrites the project
		// half, so callers must pass a non-negative message id for projid() to recover the
		// project.
		return (long)projid << 32 | messId;
	}

	/**
	 * @param messid type long, reference to fully qualified message
	 * @return entry id as integer
	 *
	 */
	static public final int recid (long messid) {
		// Casting to int keeps only the low 32 bits, which is the message id. The mask with ~0L
		// keeps every bit, so the cast alone does the work.
		return (int)(messid & ~0L);
	}

	/**
	 * @param messid fully qualified message id
	 * @return project id
	 *
	 */
	static public final int projid (long messid) {
		// An arithmetic shift takes the high 32 bits back out as the project id. This is the
		// inverse of fqid() only when the message id was non-negative.
		return (int)(messid >> 32);
	}

	/**
	 * Determines if this is the same entry (same entry or same original)
	 * as another entry
	 *
	 * @param otherFqid fully qualified id of the entry to compare to this one
	 * @return true if this entry is equivalent to otherFqid entry
	 */
	public boolean isSameEntryAs(long otherFqid) {
		// Do the simple case first
		long fqid = this.getFqid();
		// Entries in different projects are never the same. Otherwise the entries match when
		// either one is the other's original, or when both share an original.
		if ( fqid == otherFqid ) return true;
		if ( this.projectId != entry.projid(otherFqid) ) return false;

		// Now check to see if they point to the same original
		long originalFqid;
		try {
			originalFqid = tsiDb.Meta.findOriginal(fqid);
		} catch (EntryOutOfRangeException e) {
			// Problem getting original - just log the problem.
			Debug.logWarning(Debug.entry, e, "isSameEntry unable to look up original FQID for " + fqid);
			return false;
		}
		if ( originalFqid == otherFqid ) return true;

		// Compare the other entry's original to this entry's original
		long otherOriginalFqid;
		try {
			otherOriginalFqid = tsiDb.Meta.findOriginal(otherFqid);
		} catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.entry, e, "isSameEntry unable to look up original FQID for (other) " + otherFqid);
			return false;
		}
		if ( originalFqid == otherOriginalFqid ) return true;

		return false;
	}

	public final String getSingleEntryURL(URLgen urlgen) {
		if ( urlgen == null ) return null;
		// An edit links to the URL of its original entry.
		String entryURL = getRequest() == TYPE_CORRECTS 
								? urlgen.singleEntry(atoms().getEntryId(projectId, refId)) 
								: urlgen.singleEntry(atoms().getEntryId(projectId, messageId));
		return entryURL;
	}
	/**
	 *
	 * Extract the entry number portion of the passed entryid
	 * assumption: entryid contains projname
	 *
	 * @param entryid String, valid entry id , projid plus entry num
	 * @param projname String, projname portion of entryid
	 * @return String portion of entryid containing the entry number, empty string if none, never null
	 */
	public static String getEntryNumString(String entryid, String projname) {
		String entrynum = "";
		if (entryid != null && projname != null && entryid.startsWith(projname)) {
			entrynum = entryid.substring(projname.length());
		}
		return entrynum;
	}

	/**
	 * Cached entry properties, accessed through getEntryProperties()
	 */
	private EntryProperties eprops = null;

	public EntryProperties getEntryProperties() {
		// If eprops already existed, return it...
		if (eprops != null && !isExcised() )
			return eprops;
		Debug.entry.println("getEntryProperties: properties = ", getProperties());
		eprops = EntryProperties.loadEntryProperties(getProperties());
		return eprops;
	}

	public void setEntryProperties (EntryProperties eprops) {
		Debug.entry.println("Setting properties to:\n\t ", eprops);
		this.eprops = eprops;
		// Default properties are stored as null so that nothing is written for them.
		if ( eprops == null || eprops.isDefault())
		{
			// If everything is default, store a null.
			Debug.entry.println("...this is default, so storing null!");
			setProperties(null);
		} else {
			setProperties(EntryProperties.saveEntryProperties(eprops));
		}
		Debug.entry.println("...resulting in properties= ", getProperties());
	}

	public void setSize (int ds) {
		datasize = ds;
	}

	public int getSize() {
		return datasize;
	}

	void setJe (journal_entry curje) {
		je = curje;
	}

	/**
	 * Items are cloned, and each clone gets its own catlist. itemIds, catHash, appList and the
	 * email headers are shared with e, so a change to one of them shows in both entries.
	 */
	void copyInto (entry e) {
		je = e.je;
		msgPos=e.msgPos;
		msgDate = e.msgDate;

		correction = e.correction;
		grammarmask = e.grammarmask;

		request = e.request;
		userId = e.userId;
		refId= e.refId;
		numItems = e.numItems;

		projectId = e.projectId;
		messageId = e.messageId;
		dist = e.dist;
		properties = e.properties;

		itemq = e.itemq;
		itemMax = e.itemMax;
		uiIdMax = e.uiIdMax;
		itemIds = e.itemIds;
		if (e.msgItems == null) {
			msgItems = null;
		}
		else {
			msgItems = new ArrayList<item>();
			// Only the first e.numItems items are copied. If numItems is below the list size, the
			// extra items are dropped.
			for (int i=0; i <e. numItems; i++) {
				try {
					item it = (item)e.msgItems.get(i).clone();
					it.catlist = new Vector<Integer> (it.catlist);
					msgItems.add(it);
				} catch (java.lang.CloneNotSupportedException ex) {} // this just won't happen on Items
			}
		}
		catHash = e.catHash;
		appList = e.appList;
		emailHeaders = e.emailHeaders;
		emailBody = e.emailBody;
		readflags = e.readflags;
		opaqueEntryType = e.opaqueEntryType;
		dwikilinks = e.dwikilinks;
	}

	public static final boolean hasPublishedVersion(long fqid) {
		try {
			return tsiDb.Meta.getCurrentPublishedId(fqid) != -1;
		} catch (EntryOutOfRangeException e) {
			return false;
		}
	}

	public boolean isLocked() {
		return (flags & FLAG_LOCKED) != 0;
	}

	public boolean isHidden() {
		return (flags & FLAG_HIDDEN) != 0;
	}

	public boolean isPublished() {
		return (flags & FLAG_PUBLISH) != 0;
	}

	public boolean isDraft() {
		// An entry is a draft only when no publish was found and it is not hidden. A hidden entry
		// is neither draft nor published.
		return (flags & FLAG_PUBLISH) == 0 ? !isHidden() : false;
	}

	public boolean isCurrentDraft() {
		return (flags & FLAG_CUR_DRAFT) != 0;
	}

	public boolean isCurrentPublished() {
		return (flags & FLAG_CUR_PUB) != 0;
	}

	/**
	 * @return true if this item is either a reclassification or multi-classification
	 */
	public final boolean isReclassification() {
		return (getRequest() == TYPE_CATRS) || (getRequest() == TYPE_MCATRS);
	}

	// for email
	public static final int EMAIL_TO=0, EMAIL_FROM=1,EMAIL_BCC=2,EMAIL_CC=3,
						EMAIL_DATE=4,EMAIL_ID=5,EMAIL_SUBJECT=6,EMAIL_REPLY_TO=7;

	@Override
	public String getHeader(String name) {
		return getEmailHeader(name);
	}

	@Override
	public List<String> getHeaders(String name) {
		return getEmailHeaders(name);
	}

	@Override
	public InternetAddress[] getAddresses(String header) {
		String headerValue = getHeader(header);
		try {
			// If the header is missing, the null value goes to parseAddresses. An address that
			// cannot be parsed returns null instead of throwing.
			return MsgData.parseAddresses(headerValue);
		} catch (AddressException e) {
			return null;
		}
	}

	@Override
	public EmailHeaderIterator iterator() {
		return new EmailHeaderIterator_(getHeaderList());
	}

	public final List<Header> getHeaderList() {
		List<String> raw = getEmailHeaders();
		if (raw == null)
			return new ArrayList<Header>();
		ArrayList<Header> parsed = new ArrayList<Header>(raw.size());
		for (String r : raw) {
			parsed.add(parseHeader(r));
		}
		return parsed;
	}

	private static final Header parseHeader(String curHeader) {
		int i = curHeader.indexOf(':');
		if (i > 0) {
			// The name is the text before the first colon and the value is the text after it, both
			// trimmed. Text with no colon, or with a colon at index 0, becomes a name with an
			// empty value.
			return new Header(curHeader.substring(0,i).trim(), i+1 < curHeader.length() ? curHeader.substring(i+1).trim() : "");
		} else {
			return new Header(curHeader,"");
		}
	}

	public String getEntryTypeString() {
		// An empty opaque type string makes the entry load first, which fills in the real value. A
		// null stays null and does not trigger a load.
		if (opaqueEntryType != null && opaqueEntryType.length() == 0)
			fillMsg();
		return opaqueEntryType;
	}

	public void setEntryTypeString(String val) {
		opaqueEntryType = val;
	}

	private static final int getJournalRecordTypeForIndexEntryType(long fqid, String entryTypeString) {
        int request = tsiDb.Meta.getEntryType (fqid);
        switch ( request ) {
        case entry.TYPE_CORRECTS:
            long original = Engine.meta.getOriginal(fqid);
            int origRequest = tsiDb.Meta.getEntryType(original);
            if ( origRequest == entry.TYPE_EXCISES )
                return 4;
            return 1;
        case entry.TYPE_CATRS:          return 2;
        case entry.TYPE_MCATRS:         return 3;
        case entry.TYPE_EXCISES:        return 4;
        case entry.TYPE_PUBLISH:        return 8;
        case entry.TYPE_UNPUBLISH:      return 9;
        case entry.TYPE_LOCK:           return 10;
        case entry.TYPE_UNLOCK:         return 11;
        case entry.TYPE_HIDE:           return 12;
        case entry.TYPE_SHOW:           return 13;
        case entry.TYPE_FOLLOW:         return 14;
        case entry.TYPE_UNFOLLOW:       return 15;
        case entry.TYPE_PROXY:          return 16;
        case entry.TYPE_TEMPLATE:       return 17;
        // Email records get their own codes here: received 151, sent with comment 150, and sent
        // without comment 5.
        case entry.TYPE_RECV_EMAIL:     return 151;
        case entry.TYPE_SENT_EMAIL_WITH_COMMENT: return 150;
        case entry.TYPE_SENT_EMAIL_NO_COMMENT: return 5;
        default:                return 0;
        }
	}
	
	
    public IndexEntryType.ClassifyEntryData getClassifyEntryData() {
        return new IndexEntryType.ClassifyEntryData() {

            
            @Override
            public final int getJournalRecordType() {
                if ( isOriginal() )
                    return getJournalRecordTypeForIndexEntryType (getFqid(), getCustomEntryType());
                // For an edit, the type comes from the original of the entry that refId points to.
                return getJournalRecordTypeForIndexEntryType (Engine.meta.getOriginal(entry.fqid(projectId,refId)), getCustomEntryType());
            }
            
            @Override
            public final boolean isOriginal() {
                return request != entry.TYPE_CORRECTS;
            }
        
            @Override
            public final String getCustomEntryType() {
                return getEntryTypeString();
            }

            @Override
            public final boolean isEmailReplyToEntry() {
                int respid = tsiDb.Meta.findIndex (1, getProjectId(), "response:replies");
                ArrayList<grammar> v = getAppList();
                if (v == null)
                    return false;
                for (grammar g: v) {
                    // Verb 5 with misc equal to the reference type's index marks an outgoing
                    // custom reference. If the name is unknown and findIndex gives -1, a grammar
                    // whose misc is -1 would still match.
                    if (g.getVerb() == 5 && g.getMisc() == respid) {
                        return true;
                    }
                }                
                return false;
            }
            
            @Override
            public final boolean hasNames() {
                if (CollectionsUtil.isNullOrEmpty(entry.this.getnameop())) {
                    return false;
                }
                return true;
            }
            
            @Override
            public final boolean hasOutgoingCustomReference(String referenceTypeName) {
                int respid = tsiDb.Meta.findIndex (1, getProjectId(), referenceTypeName);
                ArrayList<grammar> v = getAppList();
                if (v == null)
                    return false;
                for (grammar g: v) {
                    if (g.getVerb() == 5 && g.getMisc() == respid) {
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public final boolean hasOutgoingCommentsOrTrackbacksReference() {
                ArrayList<grammar> v = getAppList();
                if (v == null)
                    return false;
                for (grammar g: v) {
                    int vb = g.getVerb();
                    if (vb == 11 || vb == 8)
                        return true;
                }
                return false;
            }
            @Override public final int getProjectId() { return projectId; }
            @Override public final int getEntryId() { return messageId; }
            @Override public final long getFqid() { return entry.fqid(projectId, messageId); }

            @Override
            public final String toString() { return String.valueOf(projectId) + " " + String.valueOf(messageId) + " (" + String.valueOf(getFqid()) + ")"; }

            @Override
            public final String getEntryPropertyValue(String name) {
                return getEntryProperties().getProperty(name);
            }

        };
    }
    
    private static final TsiDbAtomFactory atoms() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }

	public final AttachRec getAttachmentInflator() {
		String inflator = getInflator(1);
		if ( inflator == null ) return null;
		return AttachRec.inflate(inflator);
	}

	public final String getInflator(int type) {
		if (isExcised())
			return null;
		// getSizeNumItems() calls fillMsg, so an entry that is not loaded yet is loaded before
		// its items are counted.
		int sz = getSizeNumItems();
		item cur;
		// The first item whose inflator has the requested encoding type wins.
		for( int i = 0; i < sz; i++ )
		{
			cur = getItemAt(i);
			if ( cur.inflator != null && Inflator.getEncodingType(cur.inflator) == type )
			{
				return cur.inflator;
			}
		}
		return null;
	}
}
