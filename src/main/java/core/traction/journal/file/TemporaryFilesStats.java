/*
 * Pairs stats for referenced temp files with stats for unreferenced ones.
 */
package core.traction.journal.file;

import com.bralatix.sdk.file.FileCollectionStats;

public interface TemporaryFilesStats {
	public FileCollectionStats getReferenced();
	public FileCollectionStats getUnreferenced();
}
