package com.bralatix.sdk.file;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;

import java.math.BigInteger;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Information about a collection of {@link File}s; holder for {@link #getFileCount() file}, {@link #getDirectoryCount()
 * directory} and {@link #getByteSize() size} information.
 */
@SDL
public interface FileCollectionStats {
	/**
	 * EMPTY is an empty {@link FileCollectionStats}.
	 */
	public static final FileCollectionStats EMPTY=new FileCollectionStats() {
		/**
		 * Always returns 0.
		 */
		@Override
		public final int getDirectoryCount() {
			// The constant always reports zero and inherits every default method, so its summary
			// and property views behave like those of any other instance with zero counts.
			return 0;
			}
		/**
		 * Always returns 0.
		 */
		@Override
		public final int getFileCount() {
			return 0;
			}
		/**
		 * Always returns {@link BigInteger#ZERO}.
		 */
		@Override
		public final BigInteger getByteSize() {
			return BigInteger.ZERO;
			}
		};
	/**
	 * @return
	 * 		The number of directories represented by this {@link FileCollectionStats}.
	 */
	int getDirectoryCount();
	/**
	 * @return
	 * 		The number of files represented by this {@link FileCollectionStats}.
	 */
	int getFileCount();
	/**
	 * @return
	 * 		A {@link BigInteger} numbering the total size of all {@link File}s represented by this {@link FileCollectionStats}.
	 */
	BigInteger getByteSize();
	/**
	 * Summary String of this {@link FileCollectionStats} formatted using localized messages and byte sizes.
	 * @return
	 * 		<code>"{@link #getFormattedFileCount()} files ({@link #getFormattedDirectoryCount()} directories), {@link #getSizeSummary()}"</code>
	 * @see #getSizeSummary()
	 */
	default String getSummary() {
		// A count of exactly 1 uses the singular message, which takes no number argument. Zero and
		// every count greater than one use the plural message, which is passed the formatted
		// count.
		final StringBuilder ret=new StringBuilder()
			.append((getFileCount()==1)
				? i18n.core("cfi_filedetails_directorysize_filecount_singular")
				: i18n.core("cfi_filedetails_directorysize_filecount_plural",new String[] { getFormattedFileCount() })
				)
			.append(" (")
			.append((getDirectoryCount()==1)
				? i18n.core("cfi_filedetails_directorysize_directorycount_singular")
				: i18n.core("cfi_filedetails_directorysize_directorycount_plural",new String[] { getFormattedDirectoryCount() })
				)
			.append("), ")
			.append(getSizeSummary());
		return ret.toString();
		}
	/**
	 * Summary String of the size of this {@link FileCollectionStats} given by {@link #getByteSize()}.
	 * @return
	 * 		<code>"{@link #getFormattedSize()} ({@link #getFormattedByteSize()} B)"</code>
	 */
	default String getSizeSummary() {
		// The size appears twice, first in human-readable form and then as the exact number of
		// bytes followed by " B".
		final StringBuilder ret=new StringBuilder()
			.append(getFormattedSize())
			.append(" (")
			.append(getFormattedByteSize())
			.append(" B)");
		return ret.toString();
		}
	/**
	 * @return
	 * 		{@link AbstractFile#getFormattedSize(BigInteger) AbstractFile.getFormattedSize(}{@link #getByteSize()}{@link AbstractFile#getFormattedSize(BigInteger) )}
	 */
	default String getFormattedSize() {
		return AbstractFile.getFormattedSize(getByteSize());
		}
	/**
	 * @return
	 * 		<code>i18n.getFormattedNumber(</code>{@link #getByteSize()}<code>)</code>
	 */
	default String getFormattedByteSize() {
		return i18n.getFormattedNumber(getByteSize());
		}
	/**
	 * @return
	 * 		<code>i18n.getFormattedNumber(</code>{@link #getDirectoryCount()}<code>)</code>
	 */
	default String getFormattedDirectoryCount() {
		return i18n.getFormattedNumber(getDirectoryCount());
		}
	/**
	 * @return
	 * 		<code>i18n.getFormattedNumber(</code>{@link #getFileCount()}<code>)</code>
	 */
	default String getFormattedFileCount() {
		return i18n.getFormattedNumber(getFileCount());
		}
	/**
	 * Provides a {@link GetProperty} wrapper for this {@link FileCollectionStats}.
	 * - - -
	 * @return
	 * 		A new {@link GetProperty} for this {@link FileCollectionStats}. Will not be <code>null</code>.
	 */
	default GetProperty asGetProperty() {
		return new GetProperty() {
			@Override
			public final Set<String> getPropertyNames() {
				// This set lists only the canonical names. getProperty also accepts the aliases
				// "directorycount", "formatteddirectories", "filecount" and "formattedfiles",
				// which are not listed here.
				return ImmutableSet.of(
					"bytesize",
					"formattedsize","formattedbytesize",
					"directories",
					"formatteddirectorycount",
					"files",
					"formattedfilecount",
					"summary"
					);
				}
			@Override
			public final String getProperty(String name) {
				final String ret;
				// A null name is mapped to "" so that the string switch does not throw, and it
				// then falls to the default branch.
				switch (StringUtils.defaultString(name)) {
					case "summary":
						ret=getSummary();
						break;
					case "bytesize":
						// The raw byte count is returned without locale formatting, so it can be
						// parsed back as a number; "formattedbytesize" is the grouped, localized
						// form.
						ret=getByteSize().toString();
						break;
					case "formattedsize":
						ret=getFormattedSize();
						break;
					case "formattedbytesize":
						ret=getFormattedByteSize();
						break;
					case "directories":
					case "directorycount":
						ret=NativeTypeConversion.intToString(getDirectoryCount());
						break;
					case "formatteddirectories":
					case "formatteddirectorycount":
						ret=getFormattedDirectoryCount();
						break;
					case "files":
					case "filecount":
						ret=NativeTypeConversion.intToString(getFileCount());
						break;
					case "formattedfiles":
					case "formattedfilecount":
						ret=getFormattedFileCount();
						break;
					default:
						// Unknown property names yield null instead of throwing.
						ret=null;
					}
				return ret;
				}
			};
		}
	}
