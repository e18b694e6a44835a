/*
 * Holds what a meta request needs: entry types, author ids, project ids, an optional single
 * project, a sort flag and chunking limits. The request-based constructors take the projects from
 * the request and derive the sort flag and chunk properties from its sort order. They then pass
 * everything to the constructor that assigns the fields. getMetaRequest turns these values into a
 * StandardMetaRequestFilter over the request's default date range, with a given min and max.
 */
package tsi.sdk;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;

import tsi.atom.TsiDbProject;
import tsi.daterange;

public final class MetaRequestParameters
	{
	public static final class ChunkingProperties
		{
		public final int min;
		public final int max;
		/**
		 * requestedMax is what the caller asked for after the offset, and max is that value capped
		 * at MetaRequestManager's limit; the gap between them decides whether multiple finds are
		 * used.
		 */
		public final int requestedMax;
		public final long seekFqid;
		public final int offset;
		
		public ChunkingProperties
			(
			final int min,
			final int max,
			final int requestedMax,
			final long seekFqid,
			final int offset
			)
			{
			this.min = min;
			this.max = max;
			this.requestedMax = requestedMax;
			Debug.sdk.println( "Using last result FQID (seek FQID) ", seekFqid );
			this.seekFqid = seekFqid;
			this.offset = offset;
			}
		}
	
	public final String[] indexEntryTypes;
	public final int[] authorIds;
	public final short[] projectIds;
	public final TsiDbProject singleProject;
	public final int sortFlag;
	public final ChunkingProperties chunkProps;
	
	public MetaRequestParameters( final JournalRequest_ jreq, final String[] indexEntryTypes, final int[] authorIds )
		{
		this
			(
			jreq,
			indexEntryTypes,
			authorIds,
			getRequestedProjectIds(jreq),
			(TsiDbProject) jreq.getOnlyProject()
			);
		}
	
	public MetaRequestParameters
		(
		final JournalRequest_ jreq,
		final String[] indexEntryTypes,
		final int[] authorIds,
		final short[] projectIds,
		final TsiDbProject singleProject
		)
		{
		this
			(
			indexEntryTypes,
			authorIds,
			projectIds,
			singleProject,
			getMetaRequestSortFlag( getSupportedSortOrder( jreq.getSortOrder() ) ),
			getChunkingProperties( jreq )
			);
		}
	
	public MetaRequestParameters
		(
		final String[] indexEntryTypes,
		final int[] authorIds,
		final short[] projectIds,
		final TsiDbProject singleProject,
		final int sortFlag,
		final ChunkingProperties chunkProps
		)
		{
		this.indexEntryTypes = indexEntryTypes;
		this.authorIds = authorIds;
		this.projectIds = projectIds;
		this.singleProject = singleProject;
		this.sortFlag = sortFlag;
		this.chunkProps = chunkProps;
		}
	
	public static final short[] getRequestedProjectIds( final JournalRequest_ jreq )
		{
		final Project[] jreqProjs = jreq.projects();
		final int projCount = jreqProjs.length;
		final short[] projectIds = new short[projCount];
		for ( int i = 0; i < projCount; i++ )
			projectIds[i] = (short) jreqProjs[i].getId();
		return projectIds;
		}

	public static final int[] getRequestedUserIds( User[] authors )
		{
		// A null or empty author array gives null rather than an empty array.
		final int userCount = authors == null ? 0 : authors.length;
		if ( userCount == 0 )
			return null;
		final int[] userIds = new int[userCount];
		for ( int i = 0; i < userCount; i++ )
			userIds[i] = authors[i].getId();
		return userIds;
		}
	
	public static final int getSupportedSortOrder( final int requestedSortOrder )
		{
		// Only 1 and 2 pass through; every other value, including 0, maps to 2.
		switch( requestedSortOrder )
			{
			case 2:
				return 2;
			case 1:
				return 1;
			default:
				return 2;
			}
		}

	public static final int getMetaRequestSortFlag( final int sortOrder )
		{
		// Sort order 1 gives flag 1; anything else gives 2.
		switch ( sortOrder )
			{
			case 1:
				return 1;
			default:
				return 2;
			}
		}
	
	public StandardMetaRequestFilter getMetaRequest( final JournalRequest_ jreq, final int min, final int max )
		{
		return new StandardMetaRequestFilter
			(
			daterange.createDefaultInstance(jreq),
			this.sortFlag,
			min,
			max,
			jreq,
			this.singleProject
			);
		}
	
	public static final ChunkingProperties getChunkingProperties( final JournalRequest_ jreq )
		{
		// Sort orders 0 to 2 resume from the request's offset and last result id. Other orders
		// start with seek id -1, offset 0 and requestedMax Integer.MAX_VALUE; against a max of
		// 5000, that makes getManager choose multi-find.
		switch ( jreq.getSortOrder() )
			{
			case 0:
			case 1:
			case 2:
				return getChunkingPropertiesChunkingActive( jreq );
			default:
				return getChunkingPropertiesChunkingInactive( jreq );
			}
		}

	public static final ChunkingProperties getChunkingPropertiesChunkingActive( final JournalRequest_ jreq )
		{
		final int resultsOffset = jreq.getResultsOffset();
		// Example: max results 120 with offset 20 gives 100; max results -1 with offset 0 gives
		// -1, which becomes Integer.MAX_VALUE and so caps max at 5000.
		int requestedMax = jreq.getMaxResults() - resultsOffset;
		int min = jreq.getMinResults();
		int max;
		if ( requestedMax < 0 )
			requestedMax = Integer.MAX_VALUE;
		// A negative minimum is clamped to 0.
		if ( min < 0 )
			min = 0;
		if ( MetaRequestManager.requestedResultSetSizeTooLarge( requestedMax ) )
			max = MetaRequestManager.getMaxRequestedResultSetSize();
		else
			max = requestedMax;
		return new ChunkingProperties( min, max, requestedMax, jreq.getLastResultValidVisibleFqid(), resultsOffset );
		}

	private static final ChunkingProperties getChunkingPropertiesChunkingInactive( final JournalRequest_ jreq )
		{
		int min = jreq.getMinResults();
		if ( min < 0 )
			min = 0;
		return new ChunkingProperties
			(
			min,
			MetaRequestManager.getMaxRequestedResultSetSize(),
			Integer.MAX_VALUE,
			-1,
			0
			);
		}
	}
