/*
 * Wraps a file on disk and a separate metadata object as a FileInfo. Facts about the file itself
 * come from the File: its name, size, directory flag, last-modified time and content. The
 * description and declared content type come from the metadata. When the metadata gives no content
 * type, one is looked up from the file name's extension. No URL is ever returned, and getImage
 * hands the file and its stored image resource type to SimpleIconFile. Instances are made only
 * through createInstance, which rejects a null file or null metadata.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

import tsi.config.MimeTypeManager;

public final class SimpleLocalFileInfo implements FileInfo {

	public static final SimpleLocalFileInfo createInstance(File localFile, IFileData metadata) {
		return createInstance(localFile, metadata, null);
	}

	public static final SimpleLocalFileInfo createInstance(File localFile, IFileData metadata, Icon.ImageResourceType imageResourceType) {

		Objects.requireNonNull(localFile, "file");
		Objects.requireNonNull(metadata, "metadata");

		// A null image resource type becomes OTHER here, so the field is never null. This matters
		// because SimpleIconFile.createInstance, called from getImage, rejects a null type.
		return new SimpleLocalFileInfo(localFile, metadata, ObjectUtils.defaultIfNull(imageResourceType, Icon.ImageResourceType.OTHER));
	}

	private final File localFile;
	private final IFileData metadata;
	private final Icon.ImageResourceType imageResourceType;

	private SimpleLocalFileInfo(File localFile, IFileData metadata, Icon.ImageResourceType imageResourceType) {
		this.localFile = localFile;
		this.metadata = metadata;
		this.imageResourceType = imageResourceType;
	}

	/**
	 * True if the path is a readable file or directory.
	 */
	@Override
	public final boolean isValid() {
		// A path passes if it is either a readable file or a readable directory, so callers must
		// still check isDirectory before reading content.
		if (JavaFileUtil.isValidFileForRead(this.localFile) || JavaFileUtil.isValidDirectoryForRead(this.localFile))
			return true;
		else
			return false;
	}

	@Override
	public final String getFilename() {
		return this.localFile.getName();
	}

	@Override
	public final boolean isDirectory() {
		return this.localFile.isDirectory();
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		return IOUtil.getBufferedTrackedInputStream(this.localFile);
	}

	@Override
	public final String readString(final Charset charset) throws IOException {
		// The getCharset supplier runs only when the caller passes a null charset.
		// Files.readString throws an IOException if the bytes cannot be decoded in the chosen
		// charset.
		return Files.readString(this.localFile.toPath(), ObjectsUtil.defaultIfNull(charset, this::getCharset));
	}

	@Override
	public final String getDescription() {
		return this.metadata.getDescription();
	}

	@Override
	public final String getContentType() {
		// The MIME lookup runs only when the metadata's content type is null. For example, a null
		// type and the name report.pdf lead to a lookup of the pdf extension.
		return ObjectsUtil.defaultIfNull(this.metadata.getContentType(), () -> MimeTypeManager.getMimeType(JavaFileUtil.getExtension(this.localFile.getName(), "")));
	}

	@Override
	public final long getByteSize() {
		// File.length returns 0 for a file that does not exist, so a missing file reports zero
		// bytes rather than failing.
		return this.localFile.length();
	}

	@Override
	public final String getFormattedSize() {
		return AbstractFile.getFormattedSize(getByteSize());
	}

	@Override
	public final Date getLastModified() {
		// File.lastModified returns 0 when the file is missing, which gives a Date at the epoch.
		return new Date(this.localFile.lastModified());
	}

	@Override
	public final String getURL(TractionUrlGenerator urlgen) {
		// Returns null, like getDirectURL, because a local file has no URL here.
		return null;
	}

	@Override
	public final String getDirectURL(TractionUrlGenerator urlgen) {
		// Local files do not have direct access URLs.
		return null;
	}

	@Override
	public final FileData getFileData() {
		return FileData.createCopy(this.metadata);
	}

	@Override
	public final Icon getImage(Dimensions<Integer> maxDimensions) {

		// Return an Icon for this file, using the image resource type.
		return SimpleIconFile.createInstance(this.localFile, this.imageResourceType).getImage(maxDimensions);
	}
}
