/*
 * Adapts an IFileData to the FileInfo interface by forwarding filename, description and content
 * type to the wrapped object. getFileData builds a new FileData from it on each call.
 */
package com.bralatix.sdk.file;

import java.io.File;

public abstract class AbstractFileDataInfo implements FileInfo {

    private IFileData filedata;

    public AbstractFileDataInfo(IFileData filedata) {
        this.filedata = filedata;
    }

    public File getLocalFile() {
        // No local file is tied to the wrapped data, so callers must handle a null result.
        return null;
    }

    @Override
    public String getFilename() {
        return filedata.getFilename();
    }

    @Override
    public String getDescription() {
        return filedata.getDescription();
    }

    @Override
    public String getContentType() {
        return filedata.getContentType();
    }

    @Override
    public FileData getFileData() {
        return FileData.create(filedata);
    }

}
