/*
 * Serves a request whose requested maximum exceeds the per-chunk max by running repeated finds,
 * each resuming after the last result already read. remainingRequiredResults starts as
 * requestedMax minus the first chunk's max and shrinks as each later chunk is sized. Another chunk
 * is loaded only while that count is positive and the current filter reports more results.
 */
package tsi.sdk;

final class MultiFindMetaRequestManager extends MetaRequestManager
	{
	protected final MetaRequestParameters params;
	protected int remainingRequiredResults;

	protected MultiFindMetaRequestManager
		(
		final MetaRequestParameters params,
		final StandardMetaRequestFilter request
		)
		{
		super( params, request );
		this.params = params;
		this.remainingRequiredResults = params.chunkProps.requestedMax - params.chunkProps.max;
		}

	@Override
	protected void onReset()
		{
		remainingRequiredResults = params.chunkProps.requestedMax - params.chunkProps.max;
		results.clear();
		// Reset builds a fresh filter and reruns the first find, because loading chunks replaced
		// request with one that seeks past earlier results.
		request = params.getMetaRequest( request.getJournalRequest(), params.chunkProps.min, params.chunkProps.max );
		findFirstResultSet( params );
		}

	@Override
	public boolean currentChunkHasMoreResults() { return nextResultIndex < currentChunkResultCount; }
	@Override
	public boolean willLoadAnotherChunk()
		{ return remainingRequiredResults > 0 && request.hasMoreResults(); }
	@Override
	public void loadAnotherChunk()
		{
		if ( !willLoadAnotherChunk() ) return;
		findNextResultSet();
		}
	@Override
	public boolean fulfilledMaxWithAnotherChunkAvailable()
		{ return remainingRequiredResults <= 0 && request.hasMoreResults(); }
	
	private final void findNextResultSet()
		{
		reInitRequest();
		nextResultIndex = 0;
		results.clear();
		find( params );
		}

	private final void reInitRequest()
		{
		int max;
		// Example: requestedMax 12000 and max 5000 leave 7000 after the first chunk; the second
		// chunk takes 5000, leaving 2000, and the third takes the final 2000, setting the count to
		// 0.
		if ( remainingRequiredResults > params.chunkProps.max )
			{
			// Only part of the remaining requested results come from this chunk:
			max = params.chunkProps.max;
			remainingRequiredResults -= params.chunkProps.max;
			}
		else
			{
			// We'll be totally done after processing this next chunk:
			max = remainingRequiredResults;
			remainingRequiredResults = 0;
			}
		request = params.getMetaRequest( request.getJournalRequest(), 0, max );
		// Seeks past the last id handed out, so this must run before findNextResultSet clears
		// results and resets the index, and at least one result must have been read.
		request.setSeekFqid( results.get( nextResultIndex - 1 ).longValue(), 0 );
		}
	}
