/*
 * Holds the two FileCollectionStats passed to its constructor, referenced first and unreferenced
 * second, and returns them unchanged through the TemporaryFilesStats getters.
 */
package core.traction.journal.file;

import com.bralatix.sdk.file.FileCollectionStats;

public final class SimplestTemporaryFileStats implements TemporaryFilesStats {
	private final FileCollectionStats referenced;
	private final FileCollectionStats unreferenced;

	public SimplestTemporaryFileStats (FileCollectionStats r, FileCollectionStats u) {
		this.referenced = r;
		this.unreferenced = u;
	}

	@Override
	public final FileCollectionStats getReferenced() {
		return referenced;
	}

	@Override
	public final FileCollectionStats getUnreferenced() {
		return unreferenced;
	}
}
