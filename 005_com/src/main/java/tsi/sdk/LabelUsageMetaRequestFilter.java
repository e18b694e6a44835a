/*
 * Filters meta-request records by entry: each candidate id is resolved to a traction id and its
 * entry is loaded for the request. The private check then rejects the entry if it is hidden and
 * the request does not include hidden articles, if it was erased, or if the request context denies
 * visibility in draft-check mode. Errors during loading or checking are rethrown as an unchecked
 * TractionRuntimeException.
 */
package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.meta_request;

public class LabelUsageMetaRequestFilter extends meta_request

	{
	public static final int READ_FLAGS = 7;
	private final JournalRequest_ jreq;
	
	public LabelUsageMetaRequestFilter(daterange idt, int iflags, int imin, int imax, JournalRequest_ ireq)
		{
		super(idt, iflags, imin, imax, ireq);
		jreq = ireq;
		}
		
	@Override
	public boolean isWanted(Object arecObj)
		{
		// The record object must be a Long entry id; a wrong type fails this cast before the try
		// block, so that error is not wrapped.
		Long messid = (Long) arecObj;
		TsiDbTractionId tid = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getEntryId(messid);
	  try
	  	{
 			int readFlags = 71;
			entry newmsg = Entry_.getEntry( messid, readFlags, jreq );
			Entry_ ourmsg = new Entry_( journalInfo(), tid, newmsg, jreq );
			return isWanted( newmsg, ourmsg, messid );
			}
		catch(Exception e) { throw new TractionRuntimeException(e); }
		}

		
  private final boolean isWanted( entry newmsg, Entry_ ourmsg, long messid )
  	throws EntryOutOfRangeException
  	{
		// The cheap flag checks run first, so the costlier visibility check runs only for entries
		// that are neither hidden-and-excluded nor erased.
		if(  ourmsg.isHidden() && !jreq.includeHiddenArticles() )
			return false;
			
		if( ourmsg.wasErased() )
			return false;
  
  	if( !jreq.ctx.checkEntryVisibleToUser( new TsiDbEntryInfo(ourmsg.getMsg()), jreq, CheckDraft.MODE ).isAllowed() )
			return false;

	 	return true;
  	}
	}
