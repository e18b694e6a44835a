package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.meta_request;
import tsi.tsiDb;

/**
 * Iterates entries written by a given set of authors, fetched from the metadata index in chunks of
 * at most 100 ids and filtered by access and entry format.
 */
public class AuthoredEntryIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator {
	protected JournalRequest_ jreq_ = null;
	
	private EntryFormat format_ = null;
	
	protected TractionSecurityManager_ security_ = null;
	
	//
	// endpoints and iteractor position
	//
	protected List<Long> messlist_ = null;
	/**
	 * Position of the next id to hand out within messlist_; findNext() resets it to 0 whenever a
	 * new chunk is loaded.
	 */
	protected int curindex_ = 0;
	/**
	 * Fqid of the entry nextEntry() will return, or -1 when the iteration is exhausted.
	 */
	protected long next_ = -1;
	protected boolean requestedOldestFirst; // true if oldest-first, false if newest-first
	
	//
	// original request info
	//
	private int[] authors_ = null;
	
	//
	// meta request and seek pos
	//
	private meta_request metar_ = null;
	/**
	 * -1 means no chunk has been loaded yet; getMetaRequest() and findNext() use this to tell a
	 * first load from a continuation.
	 */
	private int curchunkpos = -1;
	private final MetaRequestParameters params;
	
	public AuthoredEntryIterator_(TsiDbJournalInfo journalInfo, User[] authors, JournalRequest_ jreq) {
		super(journalInfo, jreq);
		format_ = jreq.getEntryFormat();
		// A sort order of 1 means oldest first; any other value is treated as newest first.
		requestedOldestFirst = jreq.getSortOrder() == 1;
		security_ = (TractionSecurityManager_) jreq.ctx.getSecurityManager();
		
		//
		// cache user IDs
		//
		authors_ = new int[authors.length];
		for (int i = 0; i < authors.length; ++i)
			authors_[i] = authors[i].getId();
				
		// Built once, so every later chunk reuses the project list and chunk size of the initial
		// request.
		params = makeParams(jreq, requestedOldestFirst);
		
		// Preloads the first entry so that hasNext() is correct straight after construction.
		reset();
	}
	
	//
	// THIS IS A MULTI USER AND THREAD EXPOSED METHOD!
	//
	@Override
	public Entry nextEntry() {
		try {
			if (hasNext()==false) {
				return null;
			}
			
			//
			// NOTE: we use getEntry(...)+Entry_(...) instead of atoms().getEntry()
			//       so that we can pass in jreq to help filter away hidden articles
			//       and erased comments
			//
			long fqid = next_;
			entry msg = Entry_.getEntry(fqid, 7, jreq);
			Entry ret = new Entry_(journalInfo, fqid, msg, jreq, null);
			// Advancing only after the entry is built means a thrown EntryOutOfRangeException
			// leaves next_ unchanged.
			next_ = findNext();
			return ret;
		}
		catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);     // rethrow as runtime exception
		}
	}

	@Override
	public boolean hasNext() {
		return next_!=-1;
	}
	
	//
	// THIS IS A MULTI USER AND THREAD EXPOSED METHOD!
	//
	@Override
	public void reset() {
		curindex_ = 0;
		curchunkpos = -1;
		metar_ = null;
		next_ = findNext();
	}
	
	private static final MetaRequestParameters makeParams(JournalRequest_ jreq, boolean requestedOldestFirst) {
		short[] projids = Journal_.requestedProjectIDs(jreq);

		// Maps to the index's sort flag: 1 is oldest first, 2 is newest first.
		int sorto = requestedOldestFirst ? 1 : 2;

		int max = jreq.getMaxResults(); // could be -1 for "no max"
		int min = jreq.getMinResults();

		// A negative max means no limit; it is then capped to 100 below, so every chunk holds at
		// most 100 ids.
		if (max < 0)
			max = Integer.MAX_VALUE;
		if (min < 0)
			min = 0;
		
		// cap the chunk size
		if (max > 100)
			max = 100;

		MetaRequestParameters.ChunkingProperties chunkProps = new MetaRequestParameters.ChunkingProperties(min, max, max, jreq.getLastResultValidVisibleFqid(), 0);
		
		return new MetaRequestParameters(new String[0], null, projids, (TsiDbProject) jreq.getOnlyProject(), sorto, chunkProps);
	}
	
	//
	// return the list of entries for the requested authors
	//
	protected List<Long> getEntries() throws IOException {
		if (authors_==null)
			return new Vector();
		// A project id of -1 yields an empty list, so the iterator ends at once.
		if (jreq.projectId()==-1)
			return new Vector();
		
		ArrayList<Long> messlist = new ArrayList();
		findEntries(messlist);
		return messlist;
	}
	
	//
	// find IDS and add to passed-in list
	//
	protected final void findEntries(List<Long> results) throws IOException {
		metar_ = getMetaRequest();
		// The list is cleared here because findNext() passes the current chunk's list back in to
		// receive the next chunk.
		results.clear();
		tsiDb.Meta.findUserRecords(params.projectIds, authors_, results, metar_);
	}
	
	//
	// filter by access and entry format
	//
	private final boolean isWanted(long fqid) {
		if (security_.checkAccessFQID(fqid)==false)
			return false;
		//
		// load the entry_
		//
		TsiDbTractionId tractionId = atoms().getEntryId(fqid);
		try {
			entry msg = Entry_.getEntry(fqid, 71, jreq);
			Entry_ candidate = new Entry_(journalInfo, tractionId, msg, jreq);
			// Applies the same visibility and format rules that ChronIterator_ uses.
			return ChronIterator_.isWanted(jreq, format_, msg, candidate);
		}
		catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.sdk, e, "Unexpected error loading "+tractionId);
			return false;
		}
	}
	
	//
	// return a meta_request for the given parameters
	//
	private final meta_request getMetaRequest() {
		meta_request req = new meta_request(daterange.createDefaultInstance(jreq),
				params.sortFlag,
				(metar_ == null) ? params.chunkProps.min : 0, params.chunkProps.max, jreq) {
			@Override
			public boolean isWanted(Object o) {
				return AuthoredEntryIterator_.this.isWanted((Long) o);
			}
		};

		if (metar_ == null) {
			//
			// first request: seek from the last valid visible result of the request
			//
			req.setSeekFqid(params.chunkProps.seekFqid, 0);
			req.setUserData(new HashSet());
		}
		else {
			// Carrying the previous user data across requests keeps state shared between chunks.
			req.setUserData(metar_.getUserData());
			if (messlist_.isEmpty()==false) {
				long lastfqid = ((Long)messlist_.get(messlist_.size()-1)).longValue();
				// Seeks past the last id of the previous chunk so the next chunk continues after
				// it rather than repeating it.
				req.setSeekFqid(lastfqid, 0);
			}
		}

		return req;
	}
	
	//
	// called from nextEntry() and reset() above
	//
	protected long findNext() {
		if (curchunkpos != -1) {
			if (curindex_ < messlist_.size()) {
				return messlist_.get(curindex_++);
			}
		}
		//
		// get the next chunk
		//
		try {
			// IOException is swallowed; an unreadable or empty index simply ends the iteration
			// with -1.
			if (curchunkpos == -1) {
				//
				// load first chunk
				//
				messlist_ = getEntries();
				++curchunkpos;
			}
			else {
				//
				// load next chunk
				//
				// the following creates a new meta_request carrying over the previous one's user data
				// and seeking past the last entry found, so that we can continue from where we left off
				// last time. The parameters (project list and chunk size) are therefore limited to those
				// of the initial request
				//
				++curchunkpos;
				findEntries(messlist_);
			}
		} 
		// possible events:
		// - no entries waiting
		// - metadata index corrupted
		catch (IOException e) {
		}
		if (messlist_ == null || messlist_.isEmpty()==true) {
			return -1;
		}
		curindex_ = 0;
		return (messlist_.get(curindex_++));
	}

	public int getSortOrder() {
		return requestedOldestFirst ? 1 : 2;
	}

}

//end AuthoredEntryIterator_
