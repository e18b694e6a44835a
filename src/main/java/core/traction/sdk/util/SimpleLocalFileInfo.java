/*
 * Exposes a file on local disk as a FileInfo, taking its name, size, modification time, directory
 * flag and content from the File itself, and its description, content type and file data from a
 * separate metadata object. Instances come only from the static factories, which reject a null
 * file or metadata and fill in a missing image resource type. No URLs are produced for such a
 * file, and images are rendered by handing the file to SimpleIconFile on each request.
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
    private final File localFile;
    private final IFileData metadata;
    private final Icon.ImageResourceType imageResourceType;
    
    public static final SimpleLocalFileInfo createInstance(File localFile, IFileData metadata) {
        return createInstance(localFile, metadata, null);
    }
    
    public static final SimpleLocalFileInfo createInstance(File localFile, IFileData metadata, Icon.ImageResourceType imageResourceType) {
        Objects.requireNonNull(localFile, "file");
        Objects.requireNonNull(metadata, "metadata");
        // A null imageResourceType becomes OTHER, so the field is never null when getImage passes
        // it to SimpleIconFile.
        return new SimpleLocalFileInfo(localFile, metadata, ObjectUtils.getIfNull(imageResourceType, Icon.ImageResourceType.OTHER));
    }

    private SimpleLocalFileInfo(File localFile, IFileData metadata, Icon.ImageResourceType imageResourceType) {
        this.localFile = localFile;
        this.metadata = metadata;
        this.imageResourceType = imageResourceType;
    }
        
    /**
     * Validity means the local file is a readable file or directory.
     */
    @Override
    public final boolean isValid() {
        // A path that is neither a readable file nor a readable directory, including one that no
        // longer exists, is reported as invalid.
        if(JavaFileUtil.isValidFileForRead(localFile) || JavaFileUtil.isValidDirectoryForRead(localFile)) {
            return true;
        }
        return false;
    }

    @Override
    public final String getFilename() {
        return localFile.getName();
    }

    @Override
    public final boolean isDirectory() {
        return localFile.isDirectory();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return IOUtil.getBufferedTrackedInputStream(localFile);
    }
    
    @Override
    public final String readString(Charset charset) throws IOException {
        // The whole file is read into memory; when the caller passes a null charset, the charset
        // from getCharset() is used instead.
        return Files.readString(localFile.toPath(), ObjectsUtil.defaultIfNull(charset, this::getCharset));
    }
    
    @Override
    public final String getDescription() {
        return metadata.getDescription();
    }

    @Override
    public final String getContentType() {
        // An explicit content type in the metadata wins; otherwise the MIME type is looked up from
        // the file name's extension, with an empty string as the extension when the name has none.
        return ObjectsUtil.defaultIfNull(
                metadata.getContentType(),
                () -> MimeTypeManager.getMimeType(JavaFileUtil.getExtension(localFile.getName(), "")));
    }

    @Override
    public final long getByteSize() {
        // File.length() yields 0 for a file that does not exist.
        return localFile.length();
    }

    @Override
    public final String getFormattedSize() {
        return AbstractFile.getFormattedSize(getByteSize());
    }

    @Override
    public final Date getLastModified() {
        // File.lastModified() yields 0 for a missing file, giving a Date at the epoch.
        return new Date(localFile.lastModified());
    }

    @Override
    public final String getURL(TractionUrlGenerator urlgen) {
        // A local file has no web address, so both URL methods return null and callers must handle
        // that.
        return null;
    }

    @Override
    public final String getDirectURL(TractionUrlGenerator urlgen) {
        return null;
    }

    @Override
    public final FileData getFileData() {
        return FileData.createCopy(metadata);
    }

    @Override
    public final Icon getImage(Dimensions<Integer> maxDimensions) {
        // A new SimpleIconFile is built on every call, so nothing is cached between image
        // requests.
        return SimpleIconFile.createInstance(
                localFile,
                imageResourceType)
            .getImage(maxDimensions);
    }
}
