package com.bralatix.sdk.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;

import java.util.LinkedHashMap;
import tsi.config.ConfigurationManager;

/**
 * The metadata of a file: its name, description, content type and where its content is kept.
 */
public class FileData implements IFileData, ComplexProperty {

    /**
     * @return A new FileData holding a copy of the metadata of {@code source}.
     */
    public static FileData create(IFileData source) {
        final FileData ret = new FileData();
        IFileData.copy(source, ret);
        return ret;
    }

    /**
     * @return A new FileData holding a copy of the metadata of {@code source}, or null when it is null.
     */
    public static FileData createCopy(IFileData source) {
        return source == null ? null : create(source);
    }

    /**
     * Copies all metadata of {@code source} to {@code destination}.
     */
    public static void copyTo(IFileData source, IFileData destination) {
        IFileData.copy(source, destination);
    }

    /**
     * Copies all metadata of this to {@code destination}.
     */
    public void copyTo(IFileData destination) {
        IFileData.copy(this, destination);
    }

    public static FileData createFromFileName(String filename) {
        return createFromFileNameAndContentType(filename, null);
    }

    public static FileData createFromFileNameAndContentType(String filename, String contentType) {
        final FileData ret = new FileData();
        ret.setFilename(filename);
        ret.setContentType(contentType);
        return ret;
    }

    /**
     * Creates the metadata of a resource that has no file name of its own: the name is made from
     * {@code baseName} and an extension that fits the content type.
     */
    public static FileData createInstanceForUnnamedResource(String baseName, String contentType, String description) {
        final FileData ret = createFromFileNameAndContentType(
            JavaFileUtil.getMinimallyValidFileName(null, () -> baseName, contentType), contentType);
        ret.setDescription(description);
        return ret;
    }

    /**
     * @return The metadata of the given file: its name, description, content type and content id; an attachment's
     *         number and path, as a reference to the stored file.
     */
    public static FileData createFromFileInfo(FileInfo info) {
        final FileData ret = createFromFileNameAndContentType(info.getFilename(), info.getContentType());
        ret.setDescription(info.getDescription());
        ret.setContentId(info.getContentId());
        if (info instanceof Attachment attachment) {
            // An attachment is a stored file: its number (its id's), its path (under /db/attachments/).
            ret.setNumber(attachment.getTractionId().getId());
            ret.setFileResourcePath(attachment.getPath());
            ret.setReferenceToPersistedFile(true);
        }
        return ret;
    }

    // The names under which saveInstance stores the metadata.
    private static final String PROP_FILENAME = "fname";
    private static final String PROP_FILE_RESOURCE_PATH = "localfname";
    private static final String PROP_CONTENT_TYPE = "mimetype";
    private static final String PROP_DESCRIPTION = "desc";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_REFERENCE = "isref";
    private static final String PROP_CONTENT_ID = "contentid";
    private static final String PROP_CONTENT_LOCATION = "contentlocation";
    private static final String PROP_CONTENT_BASE = "contentbase";
    private static final String PROP_ERROR = "error";

    // The metadata fields are public for the callers that set them directly.

    /** The file name. */
    public String fname;
    /** Where the content is kept: a temp file path, or the path below the attachments directory. */
    public String localfname;
    public String description;
    /** The content type. */
    public String mimetype;
    public int number;
    /** Whether this refers to a stored (persisted) file rather than a temp file. */
    public boolean isref;
    /** The message of an error met while getting the file, or null. */
    public String error;

    private String contentId;
    private String contentLocation;
    private String contentBase;

    public FileData() {
    }

    /**
     * @return A new FileData holding a copy of this metadata.
     */
    public FileData getCopy() {
        return create(this);
    }

    /**
     * @return The file this metadata describes: the temp file holding it until it is stored, else the stored
     *         file in the file repository; null if there is none.
     */
    public FileInfo getFileInfo(Context context) {
        if (!isReferenceToPersistedFile()) {
            return Engine.files.getExistingTempFile(this);
        }
        try {
            return ConfigurationManager.getFileRepositories().getDefault().getFileInfo(context.getDefaultJournalRequest(), this);
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Stores this metadata in the given properties; see {@link #loadInstance(GetProperty)}.
     */
    @Override
    public void saveInstance(GetPutProperty props) {
        putOrRemove(props, PROP_FILENAME, fname);
        putOrRemove(props, PROP_FILE_RESOURCE_PATH, localfname);
        putOrRemove(props, PROP_CONTENT_TYPE, mimetype);
        putOrRemove(props, PROP_DESCRIPTION, description);
        props.putIntProperty(PROP_NUMBER, number);
        props.putBooleanProperty(PROP_REFERENCE, isref);
        putOrRemove(props, PROP_CONTENT_ID, contentId);
        putOrRemove(props, PROP_CONTENT_LOCATION, contentLocation);
        putOrRemove(props, PROP_CONTENT_BASE, contentBase);
        putOrRemove(props, PROP_ERROR, error);
    }

    private static void putOrRemove(GetPutProperty props, String name, String value) {
        if (value == null) {
            props.removeProperty(name);
        } else {
            props.putProperty(name, value);
        }
    }

    /**
     * Reads metadata stored by {@link #saveInstance(GetPutProperty)}.
     *
     * @return Whether the properties held a file (a file name or a file resource path).
     */
    @Override
    public boolean loadInstance(GetProperty props) {
        fname = props.getProperty(PROP_FILENAME);
        localfname = props.getProperty(PROP_FILE_RESOURCE_PATH);
        mimetype = props.getProperty(PROP_CONTENT_TYPE);
        description = props.getProperty(PROP_DESCRIPTION);
        number = props.getIntProperty(PROP_NUMBER, 0);
        isref = props.getBooleanProperty(PROP_REFERENCE, false);
        contentId = props.getProperty(PROP_CONTENT_ID);
        contentLocation = props.getProperty(PROP_CONTENT_LOCATION);
        contentBase = props.getProperty(PROP_CONTENT_BASE);
        error = props.getProperty(PROP_ERROR);
        return fname != null || localfname != null;
    }

    @Override
    public String getFilename() {
        return fname;
    }

    @Override
    public void setFilename(String fname) {
        this.fname = fname;
    }

    @Override
    public String getFileResourcePath() {
        return localfname;
    }

    @Override
    public void setFileResourcePath(String filePath) {
        this.localfname = filePath;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getContentType() {
        return mimetype;
    }

    @Override
    public void setContentType(String mimetype) {
        this.mimetype = mimetype;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public boolean isReferenceToPersistedFile() {
        return isref;
    }

    @Override
    public void setReferenceToPersistedFile(boolean reference) {
        this.isref = reference;
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    @Override
    public void setContentId(String id) {
        this.contentId = id;
    }

    @Override
    public String getContentLocation() {
        return contentLocation;
    }

    @Override
    public void setContentLocation(String loc) {
        this.contentLocation = loc;
    }

    @Override
    public String getContentBase() {
        return contentBase;
    }

    @Override
    public void setContentBase(String contentBase) {
        this.contentBase = contentBase;
    }

    /**
     * Fills in the metadata that this one lacks (a blank name, description, content type, content id,
     * location or base) from {@code fileData}; what is set already stays.
     */
    @Override
    public void setMissingMutableMetadata(IFileData fileData) {
        if (fileData == null) {
            return;
        }
        if (fname == null || fname.isBlank()) {
            fname = fileData.getFilename();
        }
        if (description == null || description.isBlank()) {
            description = fileData.getDescription();
        }
        if (mimetype == null || mimetype.isBlank()) {
            mimetype = fileData.getContentType();
        }
        if (contentId == null) {
            contentId = fileData.getContentId();
        }
        if (contentLocation == null) {
            contentLocation = fileData.getContentLocation();
        }
        if (contentBase == null) {
            contentBase = fileData.getContentBase();
        }
    }

    /**
     * @return This metadata as properties (as {@link #saveInstance(GetPutProperty)} stores it), with the
     *         URL of the file where there is one.
     */
    public GetPutProperty asGetPutProperty(Context context) {
        final GetPutProperty ret = SimpleProperties.asGetPutProperty(new LinkedHashMap<String, String>());
        saveInstance(ret);
        final FileInfo info = getFileInfo(context);
        if (info != null) {
            ret.putProperty("url", info.getURL(context.getUrl().getUrlGenerator()));
        }
        return ret;
    }

    public boolean isReference() {
        return isref;
    }

    public void setReference(boolean reference) {
        this.isref = reference;
    }

    public String getLocalFilename() {
        return localfname;
    }

    public void setLocalFilename(String localFilename) {
        this.localfname = localFilename;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        return error;
    }

    public void setErrorMessage(String errorMessage) {
        this.error = errorMessage;
    }

    @Override
    public String toString() {
        return "FileData[" + fname + ", " + mimetype + ", " + localfname + "]";
    }
}
