/*
 * Base for icon files backed by a File that subclasses supply through getFileOnDisk. Filename,
 * content type, size, modification time, input stream and validity are all derived from that File.
 * When getFileOnDisk throws IOException, each method falls back to a value instead of throwing: an
 * empty string, 0, the epoch date or false, in most cases logging a warning first. The identity
 * path drives toString, getContentId and isSameFile.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;

/**
 * Represents a plain, simple file with an associated icon.
 */
public abstract class AbstractSimpleIconFile extends AbstractIconFile
{
    public AbstractSimpleIconFile()
    {
        // Passes null as the preferred dimensions to the superclass.
        this(null);
    }


    public AbstractSimpleIconFile(Dimensions<Integer> preferredDimensions)
    {
        super(preferredDimensions);
    }


    //
    // we cannot call getOriginalDimensions() here, since it may not be
    // initialized, and we want this to be safe all the time
    //

    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getSimpleName());
        ret.append(":{");
        ret.append(getIdentityFilePath());
        ret.append("}");
        return ret.toString();
    }


    @Override
    public String toDebugString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getSimpleName());
        ret.append(":{");
        ret.append(getIdentityFilePath());

        // Unlike toString, this calls getOriginalDimensions and isValid, adding the dimensions
        // only when they are non-null and an INVALID marker when the file fails validation.
        Dimensions<Integer> originalDimensions = getOriginalDimensions();
        if (originalDimensions != null)
        {
            ret.append(" (");
            ret.append(originalDimensions);
            ret.append(")");
        }

        if (!isValid())
        {
            ret.append(" [INVALID]");
        }

        ret.append("}");
        return ret.toString();
    }


    //
    // Abstract methods we implement for the entire class
    //

    @Override
    public String getFilename()
    {
        try
        {
            return getFileOnDisk().getName();
        }
        catch (IOException e)
        {
            // Falls back without logging, unlike the other file lookups in this class.
            return "";
        }
    }


    @Override
    public String getContentType()
    {
        // Goes through getFilename and therefore through getFileOnDisk; null is the default passed
        // to getExtension, and the MIME lookup receives whatever that call returns.
        String fileExtension = JavaFileUtil.getExtension(getFilename(), null);
        return ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(fileExtension);
    }


    @Override
    public String getContentId()
    {
        // Derived from the String hash of the identity path, so a path "a" (hash 97) gives "61";
        // equal paths give equal ids, but different paths may collide.
        return Integer.toHexString(getIdentityFilePath().hashCode());
    }


    @Override
    public final InputStream getInputStream() throws IOException
    {
        File file = getFileOnDisk();
        // IOException from getFileOnDisk or from opening the stream propagates to the caller.
        InputStream input = JavaFileUtil.getBufferedInputStream(file);
        try
        {
            Debug.io.println("Opened InputStream for ", file);
            input = IOUtil.getTrackedInputStream(input, file.getPath());
        }
        catch (RuntimeException | Error e)
        {
            // If wrapping fails with an unchecked exception or Error, the already-open stream is
            // closed before rethrowing, so the file handle is not left open.
            IOUtil.close(input);
            throw e;
        }

        try
        {
            // The returned stream logs when it is closed; the same close-on-failure rule applies
            // if building it fails.
            return IOUtil.getCloseNotifyingInputStream(
                    input,
                    null,
                    () -> Debug.io.println("Closed InputStream for ", file));
        }
        catch (RuntimeException | Error e)
        {
            IOUtil.close(input);
            throw e;
        }
    }


    @Override
    public final long getByteSize()
    {
        try
        {
            // File.length also returns 0 for a missing file, so 0 does not by itself show that the
            // lookup failed.
            return getFileOnDisk().length();
        }
        catch (IOException e)
        {
            Debug.logWarning(Debug.file, e, "Failed to retrieve file on disk for " + this);
            return 0;
        }
    }


    @Override
    public final Date getLastModified()
    {
        try
        {
            return new Date(getFileOnDisk().lastModified());
        }
        catch (IOException e)
        {
            Debug.logWarning(Debug.file, e, "Failed to retrieve file on disk for " + this);
            // Uses the epoch, matching what File.lastModified reports for a missing file.
            return new Date(0);
        }
    }


    //
    // Methods that need to be implemented in subclasses
    //

    public abstract File getFileOnDisk() throws IOException;


    /**
     * This file path should be unique for this particular file and always
     * available, in order to uniquely identify files (e.g. for equality and
     * hashing).
     */
    public String getIdentityFilePath()
    {
        try
        {
            return getFileOnDisk().getPath();
        }
        catch (IOException e)
        {
            Debug.logWarning(Debug.file, e, "Failed to retrieve file on disk for " + getClass().getSimpleName());
            // This logging avoids toString, since toString calls this method again.
            return "";
        }
    }


    @Override
    protected final boolean isUnderlyingFileValid()
    {
        try
        {
            // True only when getFileOnDisk succeeds and JavaFileUtil reports the file readable.
            if (!JavaFileUtil.isValidFileForRead(getFileOnDisk()))
            {
                return false;
            }
            return true;
        }
        catch (IOException e)
        {
            Debug.logWarning(Debug.file, e, "Failed to retrieve file on disk for " + this);
            return false;
        }
    }


    protected final boolean isSameFile(AbstractSimpleIconFile other)
    {
        // Compares identity paths with Objects.equals, so two null paths count as the same; other
        // itself must be non-null.
        if (Objects.equals(this.getIdentityFilePath(), other.getIdentityFilePath()))
        {
            return true;
        }

        return false;
    }

}
