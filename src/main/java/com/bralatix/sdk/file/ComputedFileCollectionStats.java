package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.File;

import java.math.BigInteger;
import java.util.function.Consumer;

/**
 * Counts and total size are fixed at construction, and nothing in this class checks that they are
 * non-negative or that the size is non-null.
 */
public final class ComputedFileCollectionStats implements FileCollectionStats {
	/**
	 * Builder for an immutable {@link FileCollectionStats} summary of a set of files.
	 */
	public static final class Builder implements Consumer<File> {
		// ----- PRIVATE ----- //
		private int directoryCount;
		private int fileCount;
		/**
		 * Sizes are summed as BigInteger so that many large files cannot overflow a long; for
		 * example, two files of Long.MAX_VALUE bytes each still give an exact total.
		 */
		private BigInteger totalByteSize = BigInteger.ZERO;
		// ----- BUILD METHODS ----- //
		/**
		 * Append a {@link File} to this {@link Builder}, increments {@link #directoryCount} or {@link #fileCount}
		 * accordingly. If the {@link File} represents a regular file, size information is incremented in
		 * {@link #totalByteSize}.
		 * @param file
		 * 		A {@link File}. Must be non-<code>null</code>. If {@link File#isDirectory()}
		 * 		returns <code>false</code>, consider it {@link File#isFile() file}.
		 */
		@Override
		public final void accept(File file) {
			// Anything that is not a directory counts as a file, including entries for which
			// isFile() would return false, so fileCount plus directoryCount always equals the
			// number of accepted entries.
			if (file.isDirectory()) {
				directoryCount++;
				}
			else {
				fileCount++;
				// Only non-directories add to the byte total, so the byte size of a directory
				// never counts, even when it is non-zero.
				totalByteSize = totalByteSize.add(BigInteger.valueOf(file.getByteSize()));
				}
			}
		/**
		 * @return
		 * 		A {@link FileCollectionStats} representing the current state of this {@link Builder}.
		 */
		public final FileCollectionStats build() {
			// Each call takes a snapshot of the current counts, so calling accept() again
			// afterwards does not change stats that were already built.
			return new ComputedFileCollectionStats(directoryCount, fileCount, totalByteSize);
			}
		}
	// ----- PUBLIC METHODS ----- //
	/**
	 * @return
	 * 		A new {@link Builder}. Will not return <code>null</code>.
	 */
	public static final Builder builder() {
		return new Builder();
		}
	/**
	 * Provides an instance for 0 directories, 0 files and 0 bytes (empty).
	 * - - -
	 * @return
	 * 		<code>new ComputedFileCollectionStats(0,0,BigInteger.ZERO)</code>
	 */
	public static final ComputedFileCollectionStats createInstanceForZero() {
		return new ComputedFileCollectionStats(0,0,BigInteger.ZERO);
		}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getDirectoryCount() {
		return directoryCount;
		}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getFileCount() {
		return fileCount;
		}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final BigInteger getByteSize() {
		return totalByteSize;
		}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		final StringBuilder ret=new StringBuilder();
		// The directory part is left out when the count is zero, so a builder fed only files
		// prints, for example, "3 files taking up ..." with no leading "0 directories and ".
		if (directoryCount>0) {
			ret.append(directoryCount).append(" directories and ");
			}
		ret.append(fileCount).append(" files taking up ");
		ret.append(AbstractFile.getFormattedSize(totalByteSize));
		return ret.toString();
		}
	// ----- PUBLIC CTOR ----- //
	public ComputedFileCollectionStats(int directoryCount, int fileCount, BigInteger totalByteSize){
		super();
		this.directoryCount=directoryCount;
		this.fileCount=fileCount;
		this.totalByteSize=totalByteSize;
		}
	// ----- PRIVATE ----- //
	private final int directoryCount;
	private final int fileCount;
	private final BigInteger totalByteSize;
	}
