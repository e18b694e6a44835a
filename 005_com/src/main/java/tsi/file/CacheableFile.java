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

public final class CacheableFile implements CacheableObject {

	/**
	 * Files above this size are rejected by fromFile rather than held in memory.
	 */
	private final static long MAX_CACHE_FILE_BYTE_SIZE = 16L * 1024L * 1024L; // 16 MB

	// Fixed per-instance overhead added to the byte size estimate.
	private final static int INSTANCE_FIELD_OVERHEAD_BYTES = 16;

	private static final String TIMER_LOG_FORMAT = "       * cacheable file %s served in ";

	private final byte[] rawBytes; // The contents of the file to be cached.
	private final long lastMod; // Orginal lastmod on file
	/**
	 * Lazily filled by getGzippedBytes; concurrent callers may each compress once, which is
	 * harmless since the result is identical.
	 */
	private volatile byte[] gzippedBytes;  // GZipped version of rawBytes

	/** Remove this file from the caches. */
	public static final void expire(File file) {
		// A zero max lifetime or dev mode means the file cache is off, so there is nothing to
		// expire.
		CacheableClass cls = CacheableClasses.getClass(0);
		if (cls.getMaxLifetimeMilliseconds() == 0 || Engine.startup.getArguments().dev) return;
		CacheManager.remove(cls, new StringKey(file.getPath()));
	}

	/**
	 * Get (from cache, loading from disk as needed) a CacheableFile, but only
	 * if the embedded file cache is enabled.
	 *
	 * @param filePath
	 *            the file to load
	 * @return the file as cacheableFile if caching is enabled; else null
	 **/
	public static final CacheableFile getOrLoadInstanceIfEnabledAndSupported(String filePath) {
		CacheableClass cls = CacheableClasses.getClass(0);
		// Returning null here tells callers to read the file directly instead of through the
		// cache.
		if (cls.getMaxLifetimeMilliseconds() == 0 || Engine.startup.getArguments().dev) return null;
		return (CacheableFile) CacheManager.getOrLoad(cls, new StringKey(filePath));
	}

	/**
	 * Load from an exact file path, throwing any failure cause from loading the
	 * file as a checked or unchecked exception.
	 *
	 * @throws IOException if any failure loading the file
	 */
	public static final CacheableFile fromFilePath(String filePath)
			throws IOException, NullPointerException, IllegalArgumentException {
		Objects.requireNonNull(filePath, "file path");
		return fromFile(new File(filePath));
	}

	/**
	 * Load from file, throwing any failure cause from loading the file as a
	 * checked or unchecked exception.
	 *
	 * @throws IOException if any failure loading the file
	 */
	public static final CacheableFile fromFile(File file)
			throws IOException, NullPointerException, IllegalArgumentException {
		Objects.requireNonNull(file, "file");

		// Checks run in this order so a missing file is reported as not found before readability
		// or type is considered.
		if (!file.exists()) {
			throw new FileNotFoundException(file + " not found");
		} else if (!file.canRead()) {
			throw new IOException(file + " not readable");
		} else if (file.isDirectory()) {
			throw new IllegalArgumentException("The cache target file " + file + " is a directory, not a file.");
		}
		// The size limit is enforced on the reported length before reading, so an oversized file
		// is never loaded.
		long reportedFileByteSize = file.length();
		if (reportedFileByteSize > MAX_CACHE_FILE_BYTE_SIZE) {
			throw new IllegalArgumentException("The cache target file " + file +
					" is too large (" + NumberFormats.getFormattedByteSize(reportedFileByteSize) +
					" > " + NumberFormats.getFormattedByteSize((double) MAX_CACHE_FILE_BYTE_SIZE) + ").");
		}
		// Ideally, reportedFileByteSize equals the number of bytes read from the file being cached, but if the file is
		// being changed concurrently for some reason, this may be different at this moment. We won't prevent the code
		// from moving forward, since the file cache has an expiration date, but it's worth noting.
		byte[] rawBytes = Files.readAllBytes(file.toPath());
		long actualNumberOfBytesRead = rawBytes.length;
		if (reportedFileByteSize != actualNumberOfBytesRead) {
			Debug.logWarning("The cached version of the file " + file + ", " +
			NumberFormats.getFormattedByteSize(actualNumberOfBytesRead) + ", did not match the reported file size " +
			NumberFormats.getFormattedByteSize(reportedFileByteSize) + ".");
		}
		// The modification time is read after the contents, so a file changed mid-read may pair
		// new bytes with a later timestamp.
		return new CacheableFile(rawBytes, file.lastModified());
	}

	/*****************************************************************************
	 * Internal Methods
	 *****************************************************************************/
	private CacheableFile(byte[] rawData, long lastMod) {
		this.rawBytes = rawData;
		this.lastMod = lastMod;
		this.gzippedBytes = null;
	}

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("CacheableFile:{");
		ret.append(NumberFormats.getFormattedByteSize(rawBytes.length));
		ret.append("/");
		ret.append(DateFormats.getHttpDateFormat().format(new Date(lastMod)));
		ret.append("}");
		return ret.toString();
	}

	@Override
	public final long bytesize() {
		// Counts the gzipped copy only once it exists, so the cache size estimate grows after the
		// first compressed request.
		long ret = INSTANCE_FIELD_OVERHEAD_BYTES;
		ret += rawBytes.length;
		if (gzippedBytes != null) ret += gzippedBytes.length;
		return ret;
	}

	/** Get the length of the stored file. */
	public final long length() {
		return rawBytes.length;
	}

	/** Get the bytes for this file */
	public final byte[] getBytes() {
		// The internal array is returned directly; callers must not modify it, since cached
		// instances are shared.
		return rawBytes;
	}

	/** Get an input stream for the embedded bytes. */
	public final InputStream getInputStream() {
		return new ByteArrayInputStream(rawBytes);
	}

	/**
	 * Get a reader for the embedded bytes, assuming their character encoding is
	 * the indicated charset, or UTF-8 if no charset is indicated.
	 *
	 * @param charset
	 *            the charset in which the bytes are encoded, or null if UTF-8
	 * @return an appropriately configured reader
	 */
	public final Reader getReader(Charset charset) {
		// A null charset falls back to UTF-8.
		return new InputStreamReader(getInputStream(), ObjectUtils.defaultIfNull(charset, StandardCharsets.UTF_8));
	}

	/** Get a reader for the bytes, assuming their character encoding is UTF-8. */
	public final Reader getUtf8Reader() {
		return getReader(StandardCharsets.UTF_8);
	}

	/** Get the gzipped bytes for this file. */
	public final byte[] getGzippedBytes() {
		if (gzippedBytes == null) gzippedBytes = CompressionUtil.gzipBytes(rawBytes);
		return gzippedBytes;
	}

	public final long lastModified() {
		return lastMod;
	}

	/** Make a servable from the data for this file. */
	public final Servable getServable(String useFileName) {
		return new ByteArrayServable(rawBytes, lastMod, useFileName, true,
				AbstractServable.getTimer(useFileName, TIMER_LOG_FORMAT));
	}

}
