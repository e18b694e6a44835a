package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractJournal;

import java.util.Collection;

public final class MetaFilteredIterator extends GenericTractionIterator<Entry> implements EntryIterator
	{
	private final JournalRequest_ jreq;
	private final MetaRequestManager manager;
	private final int sortOrder;
	private final StandardMetaRequestFilter request;

  /**
  A convenience accessor method for {@link #getInitializedIterator(JournalRequest_,MetaRequestParameters)}. 
  */
	public static final EntryIterator getInitializedIterator( JournalRequest_ jreq,
																										 Collection<String> types,
																										 User[] authors )
		{
		return getInitializedIterator
			(
			jreq,
			metaRequestParameters( jreq, types, authors )
			);
		}
	
	private static final MetaRequestParameters metaRequestParameters
		(
		final JournalRequest_ jreq,
		final Collection<String> requestedTypes,
		final User[] requestedAuthors
		)
		{
		return new MetaRequestParameters
			(
			jreq,
			getTypeFilters( requestedTypes ),
			MetaRequestParameters.getRequestedUserIds( requestedAuthors )
			);
		}
	private static final String[] getTypeFilters( final Collection<String> requestedTypes )
		{
		if ( requestedTypes == null )
			{
			Debug.sdk.println( "No type filters requested; warping to normal and system for meta request support." );
			return null;
			}
		Debug.sdk.println( "Requested type filters ", requestedTypes );
		return requestedTypes.toArray( new String[requestedTypes.size()] );
		}
	
  /**
  Creates a new meta-request-backed EntryIterator instance, wrapped in an
  AbstractJournal wrapper iterator.

	@param jreq Journal request object.
	@param params The meta request parameters.
	*/
	public static final EntryIterator getInitializedIterator
		(
		JournalRequest_ jreq,
		MetaRequestParameters params
		)
		{
		final MetaFilteredIterator ret = new MetaFilteredIterator
			(
			jreq,
			params
			);
		// The raw iterator is wrapped so the flags from getWrapFlags can add the behaviour this
		// iterator does not provide itself.
		return AbstractJournal.wrapEntryIterator( ret, jreq, getWrapFlags( jreq ), ret.getSortOrder() );
		}
	
	public static final int getWrapFlags( final JournalRequest_ jreq )
		{
		int ret = getRequiredWrapFlagsForSortOrder( jreq.getSortOrder() );
		// When the request has a search evaluator, bit 1 is set on top of the sort-order flags.
		if ( jreq.evaluator() != null )
			ret |= 1;
		return ret;
		}

	private static final int WRAP_FLAGS_FOR_UNSUPPORTED_SORT_ORDER = 56;
	
	private static final int WRAP_FLAGS_FOR_SUPPORTED_SORT_ORDER = 64;

	public static final int getRequiredWrapFlagsForSortOrder( final int sortOrder )
		{
		// Sort orders 0 to 2 get the supported flag set; any other order gets the flag set for
		// unsupported orders.
		switch ( sortOrder )
			{
			case 0:
			case 1:
			case 2:
				return WRAP_FLAGS_FOR_SUPPORTED_SORT_ORDER;
			default:
				return WRAP_FLAGS_FOR_UNSUPPORTED_SORT_ORDER;
			}
		}
	
	private MetaFilteredIterator( final JournalRequest_ jreq,
																final MetaRequestParameters params
		 												)
		{
		this.jreq = jreq;
		// Unsupported sort orders fall back to 2, so getSortOrder may differ from the requested
		// order.
		this.sortOrder = MetaRequestParameters.getSupportedSortOrder( jreq.getSortOrder() );
		this.request = params.getMetaRequest( jreq, params.chunkProps.min, params.chunkProps.max );
		this.manager = MetaRequestManager.getManager( params, request );
		}

	@Override
	public final Entry nextEntry()
		{
		if ( !hasNext() )
			return null;
	  try
	  	{
	  	long resultFqid = manager.nextResultFqid();
	  	// The returned id is recorded on the request; a later request with chunking active reads
	  	// it back as its seek point.
	  	jreq.setLastResultId( String.valueOf(resultFqid) );
	  	return request.getLoadedEntry( resultFqid );
			}
		catch(Exception e) { throw new TractionRuntimeException(e); }
		}
		
	@Override
	public final boolean hasNext()
		{
		// If the current chunk still has remaining results, then we know we have more results:
		if ( manager.currentChunkHasMoreResults() )
			return true;
		// If there are remaining results for which we still have a chunk request quota, then
		//	another result set needs to be loaded from the search engine.  If a valid results
		//	set can be found, then we know we have more results:
		if ( manager.willLoadAnotherChunk() )
			{
			// Returning true here assumes the new chunk is not empty; nextEntry reads the result
			// list without checking it.
			manager.loadAnotherChunk();
			return true;
			}
		// If we've fulfilled the request's max results count with results for which there is
		//	still another chunk available, then we need to tell the JournalRequest object that
		//	there are more results available. (This value could already be set, but it doesn't
		//	hurt to just set it again:)
		if ( manager.fulfilledMaxWithAnotherChunkAvailable() )
			jreq.setHadMoreResults( true );
		// If we get here, we don't have any more result set quality or capacity to find more
		//	result sets, and we don't have more results to iterate:
		return false;
		}

	@Override
	public final void reset() { manager.reset(); }
	@Override
	public final Entry next() { return nextEntry(); }
	@Override
	public final int getSortOrder() { return sortOrder; }
	}
