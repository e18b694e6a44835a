package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;

/** Shows a FileInfo as an IconFile: every file call goes to the file; the image kind is given. */
public final class SimpleFileInfoIconFileAdapater extends AbstractIconFile {

    private final FileInfo file;
    private final Icon.ImageResourceType imageResourceType;

    public SimpleFileInfoIconFileAdapater(final FileInfo file, final Icon.ImageResourceType imageResourceType) {
        this.file = file;
        this.imageResourceType = imageResourceType;
    }

    @Override
    protected final boolean isUnderlyingFileValid() {
        return file.isValid();
    }

    @Override
    protected final Dimensions<Integer> getInitDimensions() {
        return null;
    }

    @Override
    public final Icon.ImageResourceType getImageResourceType() {
        return imageResourceType;
    }

    @Override
    public final String getFilename() {
        return file.getFilename();
    }

    @Override
    public final String getDescription() {
        return file.getDescription();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return file.getInputStream();
    }

    @Override
    public final String getContentType() {
        return file.getContentType();
    }

    @Override
    public final String getContentId() {
        return file.getContentId();
    }

    @Override
    public final long getByteSize() {
        return file.getByteSize();
    }

    @Override
    public final String getFormattedSize() {
        return file.getFormattedSize();
    }

    @Override
    public final Date getLastModified() {
        return file.getLastModified();
    }

    @Override
    public final String getDirectURL(final TractionUrlGenerator urlgen) {
        return file.getDirectURL(urlgen);
    }

    @Override
    public final String getURL(final TractionUrlGenerator urlgen) {
        return file.getURL(urlgen);
    }

    @Override
    public final FileData getFileData() {
        return file.getFileData();
    }

    @Override
    public final boolean isPersistent() {
        return file.isPersistent();
    }

    @Override
    public final String toDebugString() {
        return getClass().getSimpleName() + ":{" + file + "}";
    }

    @Override
    public final String toString() {
        return toDebugString();
    }
}
