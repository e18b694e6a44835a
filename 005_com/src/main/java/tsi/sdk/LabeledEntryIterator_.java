/*
 * Gathers the ids of entries filed under the given labels, optionally narrows them to fulltext
 * search hits, sorts them chronologically and, for several labels, trims them to the newest ones.
 * It then hands them out as Entry objects, starting from the last list position. Each constructor
 * fills messlist_ and calls reset, which primes next_. nextEntry returns the entry for next_ and
 * then primes the following id.
 */
package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.entry;
import tsi.tsiDb;
import tsi.util.TsiDbNativeFulltextSearchUtil;

public class LabeledEntryIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator
	{
	protected LabelName[] labels_ = null;
	protected TractionSecurityManager_ security_ = null;
	/**
	 * Ids in ascending list order; findNext walks them from the end down, so later ids come out
	 * first.
	 */
	protected List<Long> messlist_ = null;
	protected int size_ = 0;
	/**
	 * Next list position findNext will examine; it reaches -1 once every position has been
	 * checked.
	 */
	protected int curindex_ = 0;
	protected int status_ = 0;
	/**
	 * Id that nextEntry returns next, or -1 when no remaining id passes findNext's checks.
	 */
	protected long next_ = -1;
	
	public LabeledEntryIterator_( TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelName[] labels, int status )
		{
		super(journalInfo, jreq);
		labels_ = labels;
		security_ = (TractionSecurityManager_)jreq.ctx.getSecurityManager();
		status_ = status;
		try
			{
			messlist_ = getEntries();
			}
		catch( IOException e )
			{
			// The constructor declares no checked exceptions, so a failed record lookup surfaces
			// unchecked.
			throw new RuntimeException(e);
			}
		size_ = messlist_.size();
		reset();
		}
		
	/**
	 * Uses the given ids as they are, with no lookup, sorting or trimming, though findNext still
	 * filters each one.
	 */
	public LabeledEntryIterator_( TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelName[] labels, List<Long> messlist )
		{
  	super(journalInfo, jreq);
		labels_ = labels;
		security_ = (TractionSecurityManager_)jreq.ctx.getSecurityManager();
		messlist_ = messlist;
		size_ = messlist_.size();
		reset();
		}

	@Override
	public Entry nextEntry()
		{
		try
	  	{
			if( !hasNext() )
				return null;

			final int readflags = 7;

			long fqmessid = next_;
			entry newmsg = Entry_.getEntry( fqmessid, readflags, jreq );
	     	
			Entry ret = new Entry_( journalInfo, fqmessid, newmsg, jreq, labels_ );
			
			// Advances only after the entry is built, so if reading throws, next_ still holds the
			// same id.
			next_ = findNext();

			return ret;
			}
		catch(EntryOutOfRangeException toor)
			{
			throw new TractionRuntimeException( toor );
			}
		}
	
	@Override
	public boolean hasNext()
		{
		return next_ != -1;
		}
	
	protected List<Long> getEntries()
		throws IOException
		{
		List<Long> messlist = new ArrayList<Long>();
		// Filled by the record lookups alongside messlist; search hits are matched against its
		// keys, and its surviving values decide which ids messlist keeps.
		HashMap<Long, Long> hash = new HashMap<Long, Long>();

		daterange dr = daterange.createDefaultInstance(jreq);
		short projid = (short)jreq.projectId();
		// With no project in the request, the list is empty and hasNext is false from the start.
		if(projid==-1)
			return Collections.emptyList();
		tsiDb.Meta.cvtDate2Ind( projid, dr );
		
		int min = jreq.getMinResults();
		int max = -1;

		if( labels_.length > 0 )
			Debug.sdk.println( "(", labels_[0], labels_.length > 1 ? "..." : "", ") min=", String.valueOf(min) );
		for( int i = 0; i < labels_.length; ++i )
			{
			final LabelName_ cur = (LabelName_)labels_[i];
  		if( cur.isValid() )
  			{
                             
  			// Semantic labels are looked up in the label's own project over the focus range; other
  			// labels use the request's project, the default range and the min and max bounds.
  			if( cur.isSemantic() )
  				{
  				daterange curdr = new daterange( jreq.getFocusRange() );
  				tsiDb.Meta.cvtDate2Ind( cur.pid(), curdr );
                        
  				tsiDb.Meta.findMetaRecords( (short)5, cur.pid(), curdr, (int)cur.catid(), messlist, hash );
  				}
      	else
        	{                 
    	  	switch( status_ )
	   			{
			   	default:
    			   	tsiDb.Meta.findRecords( (short)1, projid, (int)cur.catid(), dr, messlist, hash, min, max, jreq );
						   	break;
         		}
       		}

				Debug.sdk.println( "[LabeledEntryIterator_] " + messlist.size(), " after ", cur );
    		}
  		}
		Debug.sdk.println( "[LabeledEntryIterator_] " + messlist.size(), " total" );

		if ( jreq.evaluator()!= null )
  		{
  		removeNonSearchHits( TsiDbNativeFulltextSearchUtil.getMergedHits( -1, jreq.evaluator().getSearchExpressions() ), hash );
  		messlist.retainAll( new HashSet<Long>( hash.values() ) );
  		}

  	tsiDb.Meta.sortFqidsChronologicallyByEntryCreationDate(messlist);

  	if (max != -1)
  		{
  		if (messlist.size() > max)
  			messlist = messlist.subList(0, max);
  		}
  
  	if( labels_.length > 1 )
  		{
  		// Keep the newest entries from the start of the focus range on, but at least min of them.
  		final Date sdate = jreq.getFocusRange().getBeginDate();
  		// Counts from the newest end until the first entry dated before sdate. For example, with
  		// sz 10, the last 3 in range and min 5, keepCount becomes 5 and positions 5 to 9 are kept;
  		// with min 20 it is capped at 10.
  		int keepCount = 0;
  		final int sz = messlist.size();
  		for( int i = sz - 1; i >= 0; --i )
      	{
      	long curfqid = messlist.get(i).longValue();
      	Date curdate = tsiDb.Meta.getEntryDate( curfqid );
    	  if( curdate.before( sdate ) )
    	  	break;
				++keepCount;
      	}
			if( keepCount < min )
				keepCount = min;
			if( keepCount > sz )
				keepCount = sz;

			Vector<Long> keep = new Vector<Long>( keepCount );
      // Copies the last keepCount ids in their existing order, so findNext still starts from the
      // newest.
      for( int i = sz - keepCount; i < sz; ++i )
   			keep.addElement( messlist.get(i) );
			messlist = keep;
      }

		return messlist;
		}
		
	/**
	 * Entries whose search hits are found in hash are gathered into outvec; all other entries are
	 * removed from hash.
	 */
	public void removeNonSearchHits( List<Long> hits, Map<Long, Long> hash )
		{
		if (hits == null)
			return;
		if( Debug.outEnabled() )
			Debug.out.println( "Removing non-search-hits.  There were " + hits.size() + " hits." );
		List<Long> outvec = new ArrayList<Long>();
		Iterator<Long> en = hits.iterator();
		while( en.hasNext() )
			{
			Long l;
			if( (l = hash.get( en.next() ) ) != null )
				outvec.add( l );
			}
		// Removal goes by value, so a mapping whose key was not hit survives if a hit key maps to
		// the same value.
		hash.values().retainAll( new HashSet<Long>( outvec ) );
		}
		
	@Override
	public void reset()
		{
		// Restarts from the last position and reruns the filtering in findNext.
		curindex_ = size_ - 1;
		next_ = findNext();
		}
		
	protected long findNext()
		{
		while( curindex_>=0 )
			{
			long fqmessid = messlist_.get(curindex_--).longValue();

			// An id is returned only with access granted and either a draft preview or a published
			// version; rejected ids are skipped for the rest of this pass.
			if( security_.checkAccessFQID( fqmessid ) &&
					( jreq.isDraftPreviewMode( null, Engine.atoms.getEntryId(fqmessid) ) || entry.hasPublishedVersion( fqmessid ) ) )
					return fqmessid;
			}
		return -1;
		}
	
	@Override
	public int getSortOrder() { return 2; }
	}
