package com.bralatix.sdk.file;

import com.bralatix.sdk.NotFoundMessageException;

/**
 * Thrown when a requested file or directory does not exist.
 */
public class FileNotFoundException extends NotFoundMessageException {

    private static final long serialVersionUID = -4475211356843709620L;

    public FileNotFoundException() {
        super();
    }

    public FileNotFoundException(String message) {
        super(message);
    }

    public FileNotFoundException(Throwable cause) {
        super(cause);
    }

    public FileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
