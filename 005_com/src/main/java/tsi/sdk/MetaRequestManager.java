/*
 * Drives a meta request in chunks. The constructor seeds the filter with the seek id and offset,
 * then runs the first find into the shared results list; subclasses decide whether more chunks
 * follow. getManager picks the multi-find subclass only when the per-chunk max is below the
 * requested max, as when a request exceeds the 5000-result cap. nextResultFqid reads by
 * nextResultIndex without a bounds check, so callers first ask currentChunkHasMoreResults or load
 * another chunk.
 */
package tsi.sdk;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;

import tsi.tsiDb;

public abstract class MetaRequestManager
	{
	public static final int MAX_RESULT_LIST_SIZE = 5000;

	public static final boolean requestedResultSetSizeTooLarge( final int requestedSize )
		{ return requestedSize > MAX_RESULT_LIST_SIZE; }
	public static final int getMaxRequestedResultSetSize()
		{ return MAX_RESULT_LIST_SIZE; }

	public static final MetaRequestManager getManager
		(
		final MetaRequestParameters params,
		final StandardMetaRequestFilter request
		)
		{
		if ( params.chunkProps.max < params.chunkProps.requestedMax )
			return new MultiFindMetaRequestManager( params, request );
		else
			return new SingleFindMetaRequestManager( params, request );
		}

	public static final void initRequest
		(
		final MetaRequestParameters params,
		final StandardMetaRequestFilter request
		)
		{
		request.setSeekFqid( params.chunkProps.seekFqid, params.chunkProps.offset );
		}

	public static final void findResults
		(
		final MetaRequestParameters params,
		final StandardMetaRequestFilter request,
		final ArrayList<Long> resultsRecipient
		)
		{
		try
			{
			tsiDb.Meta.findEntries( params.indexEntryTypes, params.authorIds, params.projectIds, resultsRecipient, request );
			return;
			}
		catch( IOException e )
			{
			// Logged and rethrown unchecked, so callers such as the iterators see a
			// TractionRuntimeException.
			Debug.logWarning( Debug.sdk, e, "Unexpected exception retrieving meta-filtered results" );
			throw new TractionRuntimeException( e );
			}
		}

	protected StandardMetaRequestFilter request;
	protected final ArrayList<Long> results;
	protected int nextResultIndex;
	protected int currentChunkResultCount;

	public MetaRequestManager
		(
		final MetaRequestParameters params,
		final StandardMetaRequestFilter request
		)
		{
		this.request = request;
		this.results = new ArrayList<Long>();
		findFirstResultSet( params );
		}

	/**
	 * Runs inside the base constructor, before subclass fields such as
	 * MultiFindMetaRequestManager.params are assigned, so it works only from its argument.
	 */
	protected final void findFirstResultSet( final MetaRequestParameters params )
		{
		initRequest( params, request );
		find( params );
		}

	protected final void find( final MetaRequestParameters params )
		{
		findResults( params, request, results );
		// The multi-find manager clears results before each later find, so this count is the size
		// of the current chunk.
		currentChunkResultCount = results.size();
		}

	public final void reset()
		{
		// The index returns to 0 before onReset, so a subclass that refills results starts reading
		// at its first entry.
		nextResultIndex = 0;
		onReset();
		}

	protected abstract void onReset();
	public abstract boolean currentChunkHasMoreResults();
	public abstract boolean willLoadAnotherChunk();
	public abstract void loadAnotherChunk();
	public abstract boolean fulfilledMaxWithAnotherChunkAvailable();

	public final long nextResultFqid() { return results.get( nextResultIndex++ ).longValue(); }
	}
