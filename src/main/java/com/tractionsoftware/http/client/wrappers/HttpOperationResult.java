package com.tractionsoftware.http.client.wrappers;

import com.google.common.net.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The outcome of one HTTP operation: the request, the response (if one came), the object made from
 * it and the error, if any. Subclasses read status, headers and content type from the response
 * type of one HTTP client library.
 *
 * @param <Q> the request type
 * @param <R> the response type
 * @param <T> the type of the object made from the response
 * @param <E> the type of the error
 */
public abstract class HttpOperationResult<Q, R, T, E extends Exception> implements AutoCloseable {

    /**
     * How the operation ended.
     */
    public enum OperationStatus {
        /** The request could not be built; nothing was sent. */
        REQUEST_SETUP_ERROR(false),
        /** Sending the request or reading the response failed. */
        REQUEST_IO_FAILURE(false),
        /** The thread was interrupted before the response came. */
        REQUEST_INTERRUPTED(false),
        /** Another error kept the request from completing. */
        OTHER_ERROR(false),
        /** A response came and the operation succeeded. */
        SUCCESS(true),
        /** A response came and the operation failed. */
        OPERATION_FAILURE(true),
        /** A response came and the operation failed in a way that only merits a warning. */
        OPERATION_FAILURE_WARNING(true),
        /** The server answered with an error. */
        SERVER_ERROR(true);

        private final boolean requestCompleted;

        private OperationStatus(boolean requestCompleted) {
            this.requestCompleted = requestCompleted;
        }

        public final boolean isRequestCompleted() {
            return this.requestCompleted;
        }
    }

    /**
     * Reads what is left of the stream, then closes it, ignoring errors, so that the connection
     * it came from can be reused.
     */
    public static final void consumeAndClose(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.skip(Long.MAX_VALUE);
            final byte[] buf = new byte[8192];
            while (in.read(buf) >= 0) {
                // drain
            }
        } catch (IOException e) {
            // The stream is closed below either way.
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private final OperationStatus status;
    private final Q request;
    private final R response;
    private final T result;
    private final E error;
    private final InterruptedException interruption;

    protected HttpOperationResult(OperationStatus status, Q request, R response, T result, E error,
            InterruptedException interruption) {
        this.status = status;
        this.request = request;
        this.response = response;
        this.result = result;
        this.error = error;
        this.interruption = interruption;
    }

    // response access, per library

    /** The status code of the response, or -1 for none. */
    protected abstract int getStatusCode(R response);

    protected abstract HttpHeaderCollection getHeaders(R response);

    /** The Content-Type header's value, or null. */
    protected abstract String getContentTypeHeader(R response);

    protected abstract void closeResponse(R response) throws IOException;

    // state

    public final OperationStatus getOperationStatus() {
        return this.status;
    }

    /** Whether a response came. */
    public final boolean requestCompleted() {
        return this.status.isRequestCompleted() && (this.response != null);
    }

    public final boolean operationSucceeded() {
        return this.status == OperationStatus.SUCCESS;
    }

    public final Q getRequest() {
        return this.request;
    }

    public final int getResponseStatusCode() {
        return (this.response == null) ? -1 : getStatusCode(this.response);
    }

    /** The response headers; empty when no response came. */
    public final HttpHeaderCollection getResponseHeaders() {
        return (this.response == null) ? HttpHeaderCollection.createEmptyInstance() : getHeaders(this.response);
    }

    /**
     * The response.
     *
     * @throws E the error, when the request did not complete
     * @throws InterruptedException when the waiting thread was interrupted
     */
    public final R getResponse() throws E, InterruptedException {
        throwIfIncomplete();
        return this.response;
    }

    /**
     * The object made from the response.
     *
     * @throws E the error, when the request did not complete
     * @throws InterruptedException when the waiting thread was interrupted
     */
    public final T getResult() throws E, InterruptedException {
        throwIfIncomplete();
        return this.result;
    }

    /** The object made from the response, or null; throws nothing. */
    public final T getResultSafe() {
        return this.result;
    }

    /** The message of the error (or of the interruption), or null when there is none. */
    public final String getServerErrorMessage() {
        if (this.error != null) {
            return this.error.getMessage();
        }
        return (this.interruption == null) ? null : this.interruption.getMessage();
    }

    public final String getResponseContentTypeString() {
        return (this.response == null) ? null : getContentTypeHeader(this.response);
    }

    /** The parsed content type, or null when there is none or it can't be parsed. */
    public final MediaType getResponseContentType() {
        final String spec = getResponseContentTypeString();
        if (spec == null) {
            return null;
        }
        try {
            return MediaType.parse(spec.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The content type without its parameters, or null. */
    public final MediaType getBaseResponseContentType() {
        final MediaType type = getResponseContentType();
        return (type == null) ? null : type.withoutParameters();
    }

    /** The charset named by the content type, or the default. */
    public final Charset getResponseCharset(Charset defaultCharset) {
        final MediaType type = getResponseContentType();
        if (type != null) {
            try {
                return type.charset().or(defaultCharset);
            } catch (RuntimeException e) {
                // unknown or illegal charset name
            }
        }
        return defaultCharset;
    }

    /** Closes the response, if any. */
    @Override
    public final void close() {
        if (this.response != null) {
            try {
                closeResponse(this.response);
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private void throwIfIncomplete() throws E, InterruptedException {
        if (this.interruption != null) {
            throw this.interruption;
        }
        if ((this.response == null) && (this.error != null)) {
            throw this.error;
        }
    }
}
