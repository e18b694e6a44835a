package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * An {@link IconFile} backed by a {@link URL}.  <i>It is up to the caller to determine if the pointed-to file is an image file.</i>
 * <p>
 * The file contents are never loaded by this class; only the URL and any properties supplied by the creator are kept.
 * Methods that would need the contents or an internal location throw {@link UnsupportedOperationException}.
 */
@Beta
public final class UnloadedIconFileForUrl extends AbstractIconFile {

	/** The location of the file, or <code>null</code> if no usable URL could be resolved. */
	private final URL url;

	/** Properties of this object, used if they can be determined by the creator of the object. */
	private final FileData metadata;

	/** The file name to use if neither the metadata nor the URL provide one. */
	private final String defaultFileName;

	/** Create an instance for the specified locator from which we will attempt to determine the file properties
	 * (when we need them). */
	public static final UnloadedIconFileForUrl createInstanceForUrl(String urlSpec, String defaultFileName) {
		// Only the default file name is kept; metadata and dimensions stay null, so the file name
		// comes from the URL path or this default, and the content type is null.
		return new UnloadedIconFileForUrl(getUrl(urlSpec), null, null, defaultFileName);
	}

	/** Create an instance for the specified locator and the specified properties for it, avoiding trying to determine the file properties (when we need them) based on the locator.
	 * If a parameter can't be determined by the caller, just pass <code>null</code>. */
	public static final UnloadedIconFileForUrl createInstanceForUrlWithKnownProperties(String urlSpec,
			FileData metadata, Dimensions<Integer> dimensions) {
		// No default file name is kept, so getFilename falls back to the URL path and then to
		// "file" when the metadata has no name.
		return new UnloadedIconFileForUrl(getUrl(urlSpec), metadata, dimensions, null);
	}

	/** Returns a valid URL for the specified string, or <code>null</code> if the string does not represent a valid URL. */
	private static final URL getUrl(String urlSpec) {
		// must not be a data or file URL, they have separate handling
		if (UrlUtil.isDataUrl(urlSpec) || UrlUtil.isFileUrl(urlSpec)) {
			// Data and file URLs yield a null URL here, so the instance reports itself invalid
			// through isUnderlyingFileValid and returns a null direct URL.
			return null;
		}

		// A string that cannot be parsed as a URL also leaves the URL null instead of throwing.
		return UrlUtil.tryToCreateUrl(urlSpec);
	}

	/** Ctor. */
	private UnloadedIconFileForUrl(URL url, FileData metadata, Dimensions<Integer> dimensions, String defaultFileName) {
		super(dimensions);
		this.url = url;
		this.metadata = metadata;
		this.defaultFileName = defaultFileName;
	}

	@Override
	public final FileData getFileData() {
		// The caller's metadata is returned as a copy, so callers cannot change the properties
		// held by this instance.
		return metadata != null ? metadata.getCopy() : super.getFileData();
	}

	/** {@inheritDoc} */
	@Override
	public final Icon.ImageResourceType getImageResourceType() {
		return Icon.ImageResourceType.EXTERNAL;
	}

	/** {@inheritDoc} */
	@Override
	public final String toDebugString() {
		StringBuilder ret = new StringBuilder();
		ret.append(getClass().getSimpleName()); ret.append(":{");
			if (this.url == null) {
				ret.append("[NO URL]");
			} else {
				ret.append(this.url);
			}
		ret.append("}");

		return ret.toString();
	}

	/** @throws UnsupportedOperationException if called. */
	@Override
	public final InputStream getInputStream() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final String getFilename() {
		String fromMetadata;
		// The lookup order is metadata name, then the last path segment of the URL, then the
		// default name, then "file".
		if (this.metadata != null && (fromMetadata = this.metadata.getFilename()) != null) {
			return fromMetadata;
		}

		String fromUrlPath;
		// A URL whose path yields null falls through to the default name.
		if (this.url != null && (fromUrlPath = JavaFileUtil.stripPath(this.url.getPath())) != null) {
			return fromUrlPath;
		}

		// A blank or null default name becomes "file", so this method never returns null from this
		// step.
		return StringUtils.defaultIfBlank(this.defaultFileName, "file");
		}

	/**
	 * @return The associated file's content type, or <code>null</code> if it is not resolved <i>by the caller</i>.
	 */
	@Override
	public final String getContentType() {
		return this.metadata != null ? this.metadata.getContentType() : null;
	}

	/** @throws UnsupportedOperationException if called. */
	@Override
	public final String getContentId() {
		throw new UnsupportedOperationException("external");
	}

	/** @return -1. */
	@Override
	public final long getByteSize() {
		// The size is unknown because the contents are never loaded.
		return -1;
	}

	/** @return <code>null</code>. */
	@Override
	public final Date getLastModified() {
		return null;
	}

	/** @throws UnsupportedOperationException if called. */
	@Override
	public final String getDataUrl() {
		throw new UnsupportedOperationException("external");
	}

	@Override
	public final boolean isPersistent() {
		// The instance holds only a reference to an external location.
		return false;
	}

	/** @return <code>true</code> if we resolved a {@link URL URL} at construction time, <code>false</code> otherwise. */
	@Override
	protected final boolean isUnderlyingFileValid() {
		return this.url != null;
	}

	/**
	 * Return the direct URL to the file.
	 * 
	 * @return The URL at construction time.
	 */
	@Override
	public final String getURL(TractionUrlGenerator urlgen) {
		return getDirectURL(urlgen);
	}

	/**
	 * Get a URL for this file that points directly to the content
	 * 
	 * @return The URL at construction time.
	 */
    @Override
    public final String getDirectURL(TractionUrlGenerator urlgen) {
    	// Returns null when no URL was resolved at construction; the URL generator is not used.
    	return this.url == null ? null : this.url.toString();
	}

	@Override
	protected final Dimensions<Integer> getInitDimensions() {
		// Dimensions come only from the value passed to the constructor, never from the file
		// itself.
		return null;
	}
}
