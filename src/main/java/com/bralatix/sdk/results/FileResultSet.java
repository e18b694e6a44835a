package com.bralatix.sdk.results;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;

/**
 * {@link TractionResultSet} of {@link File}s returned from the Traction file system.
 *
 */
public interface FileResultSet<F extends File>
	extends DocumentResultSet<F>
{

	/**
	 * Gets the {@link FileRequest} that was used to generate this {@code FileResultSet}.
	 *
	 * @return the {@code FileRequest}
	 */
	FileRequest<F> getFileRequest();

	/**
	 * Gets the sort order.
	 *
	 * @return the sort order
	 *
	 * @see FileRequest#getSortOrder()
	 */
	default FileRequest.SortOrder getSortOrder()
	{
		// Both defaults delegate to getFileRequest, so it must not return null.
		return getFileRequest().getSortOrder();
	}

	/**
	 * Gets the directory sort option.
	 *
	 * @return the directory sort option
	 *
	 * @see FileRequest#getDirectorySortOption()
	 */
	default FileRequest.DirectorySortOption getDirectorySortOption()
	{
		return getFileRequest().getDirectorySortOption();
	}

	final class EmptyFileResultSet<F extends File>
		extends AbstractEmptyResultSet<FileRequest<F>, F>
		implements FileResultSet<F>
	{

		/**
		 * Private, so only code nested in FileResultSet can construct an empty file result set.
		 */
		private EmptyFileResultSet(final FileRequest<F> request)
		{
			super(request);
		}

		@Override
		public final CJournalRequest getJournalRequest()
		{
			// The journal request comes from the file request rather than being stored separately.
			return request.getJournalRequest();
		}

		@Override
		public final FileRequest<F> getFileRequest()
		{
			return request;
		}

	}

}
