package com.bralatix.sdk.file;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when a file or directory cannot be created because something already exists under its name.
 */
public final class FileOrDirectoryAlreadyExistsException extends MessageException {

    private static final long serialVersionUID = 1853279126404655718L;

    public FileOrDirectoryAlreadyExistsException(String message) {
        super(message);
    }

    @Override
    public final int getHttpResponseStatusCode() {
        // WebDAV answers an attempt to create over an existing resource with 405.
        return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
    }
}
