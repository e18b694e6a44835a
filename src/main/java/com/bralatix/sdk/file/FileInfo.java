package com.bralatix.sdk.file;

import com.google.common.annotations.Beta;
import com.google.common.net.MediaType;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.io.LineIterator;

/**
 * Information about a file and access to its content.
 * 
 * This type covers the name, metadata, URLs and the binary or character content of a file.
 */
@SDL
public interface FileInfo {

	/** 
	 * URI scheme name for URIs addressing local file assets. 
	 */
	String SCHEME_NAME_LOCAL = "local";

	/** 
	 * URI prefix for local assets. 
	 * @see #SCHEME_NAME_LOCAL
	 */
	String SCHEME_PREFIX_LOCAL = SCHEME_NAME_LOCAL + ":";
	
	/**
	 * Checks whether this instance is in a usable state.
	 */
	public boolean isValid();
	
	/**
	 * Returns the unqualified filename portion of this file without the path.
	 */
    public String getFilename();

    /**
     * Reports whether this file is a directory.
     */
    public default boolean isDirectory() {
    	// Plain files are the default; implementations backed by a folder override this, and
    	// getBase64() and isImage() both return early when it is true.
    	return false;
    }
    
    /**
     * Returns an {@link InputStream} for subsequent binary content access.
     * 
     * The caller is responsible for closing the returned stream.
     */
    public InputStream getInputStream() throws IOException;
	
	/**
	 * Returns a new <code>Reader</code> for subsequent character data access in this file's current {@link #getCharset()}.
	 * 
	 * The caller is responsible for closing the returned reader, which will also close the underlying stream from {@link #getInputStream()}.
	 * 
	 * @see #getReader(Charset)
	 */
	public default BufferedReader getReader() throws IOException {
		return getReader(null);
	}
	
	/**
	 * Returns a new <code>Reader</code> for subsequent character data access in the given <code>charset</code>.
	 * If <code>charset</code> is <code>null</code>, uses the file's current {@link #getCharset()}.
	 * 
	 * The caller is responsible for closing the returned reader, which will also close the underlying stream from {@link #getInputStream()}.
	 */
	public default BufferedReader getReader(Charset charset) throws IOException {
		// A null charset falls back to getCharset(), which is asked only when needed; the returned
		// reader owns the stream from getInputStream() and closes it when closed.
		return IOUtil.getBufferedReader(getInputStream(), ObjectsUtil.defaultIfNull(charset, this::getCharset));
	}
	
	/**
	 * Reads the entirety of the file's character data in the file's current {@link #getCharset()} into a single string.
	 * For very large files, this may consume unreasonable amounts of memory.
	 * Unless scripting, use {@link #getInputStream()} or {@link #getReader()} instead.
	 * 
	 * @see #readString(Charset)
	 */
	@SDL(ignore=true)
	public default String readString() throws IOException {
		return readString(null);
	}
	
	/**
	 * Reads the entirety of the file's character data in the given <code>charset</code> into a single string.  If <code>charset</code> is <code>null</code>, uses the file's current {@link #getCharset()}.
	 * For very large files, this may consume unreasonable amounts of memory.
	 * Unless scripting, use {@link #getInputStream()} or {@link #getReader(Charset)} instead.
	 */
	@SDL(ignore=true)
	public default String readString(Charset charset) throws IOException {
		// The null fallback is resolved here as well as in getReader(Charset), so either path
		// reads in the same charset; try-with-resources closes the reader and its stream even when
		// reading fails.
		try (final var r = getReader(ObjectsUtil.defaultIfNull(charset, this::getCharset))) {
			return IOUtil.readContent(r);
		}
	}
	
	/**
	 * @return a digest input stream wrapping the stream returned from {@link #getInputStream()}.
	 */
	public default DigestInputStream getDigestInputStream() throws IOException {
		// The digest algorithm comes from the server's configured crypt utility, not from this
		// file, so the running server configuration must be loaded before this is called.
		return new DigestInputStream(getInputStream(), ServerConfiguration.getInstance().getServer().getCryptUtil().getMessageDigest());
	}
	
	/**
	 * Returns the file's MD5 content hash bytes.
	 * 
	 * The client must not modify the returned data.
	 */
    public default byte[] getMD5() {
        // Each call digests the content again through MD5Util; callers wanting both the bytes and
        // the hex form should keep one result instead of calling twice.
        return MD5Util.digest(this).hashBytes();
    }
	
	/**
	 * Returns the file's MD5 content hash in hexadecimal format.
	 */
    public default String getMD5Hash() {
        return MD5Util.digest(this).hashString();
    }

    /**
     * Returns the file's MD5 content hash in padded hexadecimal format.
     */
    public default String getPaddedMD5Hash() {
        return MD5Util.digest(this).paddedHashString();
    }
    
	/**
	 * Infers the encoding used to store this resource, taken from the content type declaration with a fallback of {@link StandardCharsets#UTF_8}.
	 */
	public default Charset getCharset() {
		// A missing content type, a type without a charset parameter and an unparsable type all
		// fall back to UTF-8, so this never returns null.
		final String contentTypeSpec = getContentType();
		if (contentTypeSpec != null) try {
			return MediaType.parse(contentTypeSpec).charset().toJavaUtil().orElse(StandardCharsets.UTF_8);
		}
		catch (final IllegalArgumentException e) {
			// A malformed content type is only logged at info level and then treated as UTF-8; it
			// never reaches the caller as an exception.
			Debug.logInfo(Debug.file, e, "Can't parse content-type spec '" + contentTypeSpec + "'");
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * Returns the published form of the filename; by default, the current filename.
	 */
	@SDL(ignore=true)
	public default String getPublishedFilename() {
	    return getFilename();
	}
	
	/**
	 * Returns the file extension of this file.
	 */
    public default String getExtension() {
        return JavaFileUtil.getExtension(getFilename(), null);
    }

    /** 
     * Returns this file's description.
     */
    public String getDescription();
    
    /**
     * Returns the content type of this file, if known.
     */
    public String getContentType();

    /**
     * Returns an identifier for this file, based on a hash of {@link #getDirectURL(TractionUrlGenerator)}. 
     */
    public default String getContentId() {
    	// The URL is taken with a null generator, so the id depends only on what getDirectURL
    	// returns for null; Objects.hash of one value gives a varargs hash, and a null URL still
    	// yields a fixed id.
    	return Integer.toHexString(Objects.hash(getDirectURL((TractionUrlGenerator) null)));
    }
    
    /**
     * Returns the size of this file in bytes.
     */
    public long getByteSize();

    /**
     * Returns the size of this file in a human-facing form (K, M, G, ...).
     */
    public String getFormattedSize();
    
    /**
     * Returns a human-facing form of {@link #getByteSize()} with number formatting.
     */
    public default String getFormattedByteSize() {
        return i18n.getFormattedNumber(getByteSize());
    }
    
    /**
     * Returns the time of the last modification.
     */
    public Date getLastModified();
    
    /**
     * Returns the direct URL referring to this file.
     * 
     * @param urlgen the generator to use
     */ 
    public String getDirectURL(TractionUrlGenerator urlgen);
 
    /**
     * Returns the URL that this file responds to.
     * 
     * @param urlgen the generator to use
     */ 
    public String getURL(TractionUrlGenerator urlgen);

    /**
     * Returns the URL to embed into external documents to reference this file.
     * 
     * By default, the result of {@link #getDirectURL(TractionUrlGenerator)} is used, however implementations may return more friendly URLs.
     */
    public default String getEmbeddingURL(TractionUrlGenerator urlgen) {
        return getDirectURL(urlgen);
    }

    /**
     * Returns the data of this file.
     */
    @SDL(ignore=true)
    public FileData getFileData();

    /**
     * Returns a data URL representation of this file, or <code>null</code> if the data cannot be accessed.
     */
    public default String getDataUrl() {
    	try {
    		return UrlUtil.getDataUrl(this);
    	}
    	catch (final IOException e) {
    		// Read failures become null rather than an exception, so callers must check for null.
    		return null;
    	}
    }
    
    /**
     * Reports whether this is a persisted file.  Implementations which are transient should return <code>false</code>.
     */
    @SDL(ignore=true)
    public default boolean isPersistent() {
    	return true;
    }
    
    /**
     * Returns a local URL for this file.
     * By default, access is forbidden.
     */
    @SDL(ignore=true)
    public default String getLocalURL() {
    	// Implementations that can give local access must override this; the default throws on
    	// every call.
    	throw new ForbiddenException();
    }

	/**
	 * Returns the Base64 encoding of the file content, or <code>null</code> if unable.
	 */
	public default String getBase64() {
		// Directories have no byte content to encode, so null is returned without opening a
		// stream.
		if (isDirectory()) {
			return null;
		}
		try {
			try (InputStream input = getInputStream()) {
				return UrlUtil.getBase64EncodedStringForDataUrl(input);
			}
		}
		catch (Exception e) {
			Debug.logWarning(Debug.file, e, "Unable to Base64 encode the file " + this);
			return null;
		}
	}

    /**
     * Reports whether this file "appears to be an image", judged by its extension and content type.
     * A <code>false</code> value does not imply with certainty that it's not image data.
     */
    public default boolean isImage() {
    	if (isDirectory()) {
    		return false;
    	}
        // Only the extension and the declared content type are checked; the content itself is
        // never read.
        return AbstractFile.appearsToBeImage(getExtension(), getContentType());
    }
    
    /**
     * Returns a representation of the file as an {@link Icon image}, without size limits.
     */
    @SDL(ignore=true)
	public default Icon getImage() {
		return getImage((Dimensions) null);
	}
    
    /**
     * Returns a representation of the file as an {@link Icon image}, limited to the request's maximum dimensions.
     */
	@SDL(tag="html.image", tagNamespace="image")
	public default Icon getImage(CJournalRequest jrequest) {
		// The request only supplies size limits; the null-dimension case of getImage(Dimensions)
		// applies when it gives none.
		return getImage(CJournalRequest.getMaximumDimensions(jrequest));
	}
    
	/**
	 * Returns a representation of the file as an {@link Icon image}.
	 * 
	 * @param dimensions
	 *            limiting dimensions, or <code>null</code> to ignore size
	 */
    @SDL(ignore=true)
	public Icon getImage(Dimensions<Integer> dimensions);
    
    /**
     * Reports whether this file has a text <code>Content-Type</code>.
     * @see #isPlainText()
     * @see #isHtml()
     */
    @Beta
    @SDL(tag="istext")
    public default boolean isText() {
    	return MimeTypeUtil.isTextContentType(getContentType());
    }	
    
    /**
     * Tells whether this file has <code>text/plain</code> as its <code>Content-Type</code>.
     * @see #isHtml()
     * @see #isText()
     */
    @Beta
    @SDL(tag="isplaintext")
    public default boolean isPlainText() {
    	return MimeTypeUtil.isTextPlainContentType(getContentType());
    }
    
    /**
     * Tells whether this file has <code>text/html</code> as its <code>Content-Type</code>.
     * @see #isPlainText()
     * @see #isText()
     */
    @Beta
    @SDL(tag="ishtml")
    public default boolean isHtml() {
    	return MimeTypeUtil.isTextHtmlContentType(getContentType());
    }    
    
    /**
     * Obtains a line iterator over the file's character data.
     * So long as full iteration is done, the underlying reader will be closed. 
     */
    @Beta
    @SDL(ignore=true)
    public default Iterator<String> getLineIterator() throws IOException {
    	// The iterator closes the reader only after it has been read to the end; a caller that
    	// stops early must close it by other means, or the stream stays open.
    	return new LineIterator(getReader());
    }
}
