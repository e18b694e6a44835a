/*
 * Holds immutable directory, file and byte totals for a collection of files. Values come from the
 * constructor, from the all-zero factory, or from a Builder that is fed each File as a Consumer
 * (for example through forEach) and then turned into a snapshot by build.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.File;

import java.util.function.Consumer;

/**
 * Basic implementation of {@link FileCollectionStats}.
 */
public final class ComputedFileCollectionStats
	implements FileCollectionStats
{
	public static final class Builder
		implements Consumer<File>
	{
		private int directoryCount;
		private int fileCount;
		private double totalByteSize;

		@Override
		public final void accept(File file)
		{
			// Directories only raise the directory count; only non-directories add their byte size
			// to the total.
			if (file.isDirectory())
			{
				directoryCount++;
			}//end if
			else
			{
				fileCount++;
				totalByteSize += file.getByteSize();
			}//end else
		}//end accept()

		/**
		 * Copies the current totals, so the builder can keep accepting files and build again
		 * later.
		 */
		public final FileCollectionStats build()
		{
			return new ComputedFileCollectionStats(directoryCount, fileCount, totalByteSize);
		}//end build()
	}//end Builder

	public static final Builder builder()
	{
		return new Builder();
	}//end builder()

	/**
	 * All three totals are zero, which gives "0 files taking up" followed by the formatted zero
	 * size.
	 */
	public static final ComputedFileCollectionStats createInstanceForZero()
	{
		return new ComputedFileCollectionStats(0, 0, 0.0d);
	}//end createInstanceForZero()

	//----

	private final int directoryCount;
	private final int fileCount;
	private final double totalByteSize;

	public ComputedFileCollectionStats(int directoryCount, int fileCount, double totalByteSize)
	{
		this.directoryCount = directoryCount;
		this.fileCount = fileCount;
		this.totalByteSize = totalByteSize;
	}//end ComputedFileCollectionStats()

	@Override
	public final int getDirectoryCount()
	{
		return directoryCount;
	}//end getDirectoryCount()

	@Override
	public final int getFileCount()
	{
		return fileCount;
	}//end getFileCount()

	@Override
	public final double getByteSize()
	{
		return totalByteSize;
	}//end getByteSize()

	@Override
	public final String toString()
	{
		StringBuilder ret = new StringBuilder();
		// The directory part is left out when the count is zero, so 0 directories and 3 files
		// gives "3 files taking up ...", while 2 directories gives "2 directories and 3 files
		// taking up ...".
		if (directoryCount > 0)
		{
			ret.append(directoryCount);
			ret.append(" directories and ");
		}//end if

		ret.append(fileCount);
		ret.append(" files taking up ");
		ret.append(AbstractFile.getFormattedSize(totalByteSize));
		return ret.toString();
	}//end toString()

}//end class ComputedFileCollectionStats
