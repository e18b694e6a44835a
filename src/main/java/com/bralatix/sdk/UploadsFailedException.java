/*
 * Holds a non-empty list of failed temporary uploads with a localized message, and renders them as
 * an HTML list of escaped filenames and errors.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.file.TempFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * An exception used to indicate that failed uploads occurred.
 */
public final class UploadsFailedException extends MessageException {

	private static final long serialVersionUID = 7636603622341095132L;
	private final List<TempFile> failedUploads;
	
    public UploadsFailedException(List<TempFile> failedUploads) {
        super(i18n.core("uploads_failed_exception"));
        // Null input throws NullPointerException and an empty list throws
        // IllegalArgumentException, so each instance has at least one failure.
        Objects.requireNonNull(failedUploads);
        if (failedUploads.isEmpty())
            throw new IllegalArgumentException("empty list of failed uploads");
        this.failedUploads = failedUploads;
    }


    /**
     * @return a mutable list.
     */
    public final List<TempFile> getErrors() {
        // Each call returns a fresh copy, so callers can change it without affecting this
        // exception.
        return new ArrayList<>(failedUploads);
    }
    

    public final String getErrorHtml() {
        StringBuilder ret = new StringBuilder(getMessage());
        ret.append("<ul>");
        for (TempFile failedUpload : failedUploads) {
            ret.append("<li>");
            // Escaping keeps characters like < in names or errors from being read as markup.
            ret.append(StringEscapeUtils.escapeHtml4(failedUpload.getFilename()));
            ret.append(": ");
            ret.append(StringEscapeUtils.escapeHtml4(failedUpload.getErrorMessage()));
            ret.append("</li>");
        }
        ret.append("</ul>");
        return ret.toString();
    }
}
