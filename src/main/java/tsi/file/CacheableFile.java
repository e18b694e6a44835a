package tsi.file;

import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

import tsi.cache.CacheManager;
import tsi.cache.CacheableClass;
import tsi.cache.CacheableClasses;
import tsi.cache.StringKey;
import tsi.http.AbstractServable;
import tsi.http.ByteArrayServable;
import tsi.http.Servable;

/**
 * A cacheable file, where its content is held in memory.
 */
public final class CacheableFile implements CacheableObject
{
	/**
	 * The maximum byte size of underlying the file to be cached.
	 */
	private static final long MAX_CACHE_FILE_BYTE_SIZE = 1024 * 1024 * 16;

	/**
	 * The estimated overhead of the instance fields in {@link CacheableFile}, in bytes (for
	 * calculating {@link #bytesize()}).
	 */
	private static final int INSTANCE_FIELD_OVERHEAD_BYTES = 16;

	/**
	 * The log file format for serving a cacheable file.
	 */
	private static final String TIMER_LOG_FORMAT = "       * cacheable file %s served in ";

	/**
	 * The raw, uncompressed file data.
	 */
	private final byte[] rawBytes;

	/**
	 * The {@link File#lastModified() last modified} timestamp of the file corresponding to {@link
	 * #rawBytes}.
	 */
	private final long lastMod;

	/**
	 * The byte array of {@link #rawBytes} in GZip format, created on demand.
	 */
	private volatile byte[] gzippedBytes;

	/**
	 * Immediately expires the entry for this file from the data cache.
	 

	@param file The file to expire.
	 */
	public static final void expire(File file)
	{
		// Class 0 is the file cache class; expiry and lookup read the same class and key so that a
		// removal here hits the entry that getOrLoadInstanceIfEnabledAndSupported created.
		CacheableClass cls = CacheableClasses.getClass(0);

		// With a zero lifetime or in dev mode nothing is cached, so there is no entry to remove
		// and the call returns at once.
		if (cls.getMaxLifetimeMilliseconds() == 0
				|| Engine.startup.getArguments().dev)
			return;

		// The key is the file's path string exactly as given, so a path spelled differently
		// (relative against absolute) names a different entry and leaves the cached one in place.
		CacheManager.remove(cls, new StringKey(file.getPath()));
	}

	/**
	 * Returns a cacheable file corresponding to the file path, or null if caching isn't {@linkplain
	 * CacheableClass#getMaxLifetimeMilliseconds() enabled} or the server runs in dev mode.
	 

	@param filePath The path of the file to return a cacheable file of.
	

	@return The cacheable file instance. May be null if file caching isn't enabled or the server
	runs in dev mode.
	 */
	public static final CacheableFile getOrLoadInstanceIfEnabledAndSupported(
										String  filePath)
	{
		CacheableClass cls = CacheableClasses.getClass(0);

		// Callers get null here and must read the file themselves; a zero max lifetime means file
		// caching is turned off.
		if (cls.getMaxLifetimeMilliseconds() == 0
				|| Engine.startup.getArguments().dev)
			return null;

		// The cache manager builds the entry on a miss. A load failure surfaces however
		// CacheManager reports it, not as an IOException from this method.
		return (CacheableFile) CacheManager.getOrLoad(cls, new StringKey(filePath));
	}

	/**
	 * Returns a cacheable file for the corresponding {@code filePath}.
	 

	@param  filePath The non-null path to the file to create the cacheable file of.
	

	@return The cacheable file, which will never be null.
	
	@throws NullPointerException If {@code filePath} was null.
	@throws IOException          If the file either didn't {@link File#exists() exist} or couldn't
								 be
								 {@link File#canRead() read}.
	@throws IllegalArgumentException If the file was a {@link File#isDirectory()} or was too large to cache.
	See {@link #MAX_CACHE_FILE_BYTE_SIZE}.
	 */
	public static final CacheableFile fromFilePath(String filePath) throws IOException,
																	  NullPointerException,
																	  IllegalArgumentException
	{
		Objects.requireNonNull(filePath, "file path");

		return fromFile(new File(filePath));
	}

	/**
	 * Returns a cacheable file for the corresponding {@code file}.
	 

	@param  file The non-null file to create the cacheable file of.
	

	@return The cacheable file, which will never be null.
	
	@throws NullPointerException     If {@code file} was null.
	@throws IOException          If the file either didn't {@link File#exists() exist} or couldn't be
								 {@link File#canRead() read}.
	@throws IllegalArgumentException If the file was a {@link File#isDirectory()} or was too large to cache.
	See {@link #MAX_CACHE_FILE_BYTE_SIZE}.
	 */
	public static final CacheableFile fromFile(File file) throws IOException,
																												   NullPointerException,
																												   IllegalArgumentException
	{
		Objects.requireNonNull(file, "file");

		// The checks run in this order so a missing file reports FileNotFoundException before the
		// readability and directory checks give less specific errors.
		if (!file.exists())
			throw new FileNotFoundException(file + " not found");

		if (!file.canRead())
			throw new IOException(file + " not readable");

		if (file.isDirectory())
			throw new IllegalArgumentException("The cache target file " +
					file + " is a directory, not a file.");

		// The reported length is checked before reading so a file over 16 MiB (1024 * 1024 * 16 =
		// 16,777,216 bytes) is never loaded into memory.
		long reportedFileByteSize = file.length();

		if (reportedFileByteSize > MAX_CACHE_FILE_BYTE_SIZE)
			throw new IllegalArgumentException("The cache target file " + file +
					" is too large (" + NumberFormats.getFormattedByteSize(reportedFileByteSize) +
					" > " + NumberFormats.getFormattedByteSize((double) MAX_CACHE_FILE_BYTE_SIZE) + ").");

		byte[] rawBytes = Files.readAllBytes(file.toPath());

		long actualNumberOfBytesRead = rawBytes.length;

		// The file can change between length() and the read. The bytes actually read are what get
		// cached, and a mismatch is only logged.
		if (reportedFileByteSize != actualNumberOfBytesRead)
			Debug.logWarning("The cached version of the file " + file + ", " + 
					NumberFormats.getFormattedByteSize(actualNumberOfBytesRead) +
					", did not match the reported file size " +
					NumberFormats.getFormattedByteSize(reportedFileByteSize) + ".");

		// lastModified() is read after the content, so a write landing between the two can pair
		// older bytes with a newer timestamp.
		return new CacheableFile(rawBytes, file.lastModified());
	}

	/**
	 * Constructs an instance.
	 

	@param rawData The {@link #getBytes() raw file data}.
	@param lastMod The {@link File#lastModified() last modified} timestamp of the file corresponding
				   to {@code rawData}.
	 */
	private CacheableFile(byte[] rawData, long lastMod)
	{
		this.rawBytes = rawData;
		this.lastMod = lastMod;

		gzippedBytes = null;
	}

	@Override
	public final String toString()
	{
		StringBuilder ret = new StringBuilder();

		ret.append("CacheableFile:{");

		ret.append(NumberFormats.getFormattedByteSize(rawBytes.length));
		ret.append("/");
		ret.append(DateFormats.getHttpDateFormat().format(new Date(lastMod)));

		ret.append("}");

		return ret.toString();
	}

	@Override
	public final long bytesize()
	{
		// This is an estimate for the cache's memory accounting: a fixed field overhead plus both
		// arrays. The gzip copy only counts once it has been built, so the size can grow after the
		// entry is cached.
		long ret = INSTANCE_FIELD_OVERHEAD_BYTES;

		ret += rawBytes.length;

		if (gzippedBytes != null)
			ret += gzippedBytes.length;

		return ret;
	}

	/**
	 * Returns the length of the uncompressed file data.
	 

	@return The length of the non-gzipped file
	 */
	public final long length()
	{
		return rawBytes.length;
	}

	/**
	 * Returns the raw, uncompressed file data.
	 

	@return The file data.
	 */
	public final byte[] getBytes()
	{
		// This returns the cached array itself, so callers must not modify it or they change what
		// every later reader and servable sees.
		return rawBytes;
	}

	/**
	 * Returns an input stream of the {@linkplain #getBytes() raw byte data}.
	 

	@return An input stream of the uncompressed file data.
	 */
	public final InputStream getInputStream()
	{
		return new ByteArrayInputStream(rawBytes);
	}

	/**
	 * Returns a reader of the {@linkplain #getBytes() raw byte data}.
	 

	@param charset The character set of the received byte input. May be {@code null}, meaning the
				   default UTF-8 character set.
	

	@return A reader of the uncompressed file data.
	 */
	public final Reader getReader(Charset charset)
	{
		// A null charset falls back to UTF-8 and not to the platform default.
		return new InputStreamReader(getInputStream(), ObjectUtils.getIfNull(charset, 
				StandardCharsets.UTF_8));
	}

	/**
	 * Returns a reader of the {@linkplain #getBytes() raw byte data}, decoded per {@link
	 * StandardCharsets#UTF_8}.
	 

	@return A reader of the uncompressed file data.
	 */
	public final Reader getUtf8Reader()
	{
		return getReader(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the gzipped byte[] form of the {@link #getBytes()}. The first call to this method
	 * triggers the gzip operation; subsequent calls will return the previously created array.
	 

	@return The GZipped output form of this file data.
	 */
	public final byte[] getGzippedBytes()
	{
		// Two threads can both see null and gzip at once. Each result is equivalent and the
		// volatile write publishes a complete array, so the duplicate work costs time but gives no
		// wrong data.
		if (gzippedBytes == null)
			gzippedBytes = CompressionUtil.gzipBytes(rawBytes);

		return gzippedBytes;
	}

	/**
	 * Returns the {@link File#lastModified() last modified} timestamp of the relative {@link File file}.
	 

	@return The {@link File#lastModified() file last modified} timestamp.
	 */
	public final long lastModified()
	{
		return lastMod;
	}

	/**
	 * Returns a servable for this data file. 
	 

	@param useFileName The file name to use for the servable.
	

	@return The servable.
	
	@see ByteArrayServable
	 */
	public final Servable getServable(String useFileName)
	{
		// This passes the shared raw array and not the gzipped form; the ByteArrayServable is
		// built from it on every call.
		return new ByteArrayServable(rawBytes, lastMod, useFileName, true, AbstractServable
				.getTimer(useFileName, TIMER_LOG_FORMAT));
	}
}
