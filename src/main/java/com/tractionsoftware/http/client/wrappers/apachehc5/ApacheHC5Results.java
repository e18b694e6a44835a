package com.tractionsoftware.http.client.wrappers.apachehc5;

import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;
import com.tractionsoftware.http.client.wrappers.HttpOperationResult;
import com.tractionsoftware.http.client.wrappers.HttpOperationResult.OperationStatus;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;

/**
 * Makes {@link HttpOperationResult} instances over Apache HttpClient 5 classic requests and
 * responses.
 */
public final class ApacheHC5Results {

    private ApacheHC5Results() {
    }

    private static final class Result<T> extends HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> {

        private Result(OperationStatus status, HttpRequest request, ClassicHttpResponse response, T result,
                IOException error, InterruptedException interruption) {
            super(status, request, response, result, error, interruption);
        }

        @Override
        protected final int getStatusCode(ClassicHttpResponse response) {
            return response.getCode();
        }

        @Override
        protected final HttpHeaderCollection getHeaders(ClassicHttpResponse response) {
            final HttpHeaderCollection ret = HttpHeaderCollection.createEmptyInstance();
            for (Header h : response.getHeaders()) {
                ret.add(h.getName(), h.getValue());
            }
            return ret;
        }

        @Override
        protected final String getContentTypeHeader(ClassicHttpResponse response) {
            final Header h = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
            return (h == null) ? null : h.getValue();
        }

        @Override
        protected final void closeResponse(ClassicHttpResponse response) throws IOException {
            response.close();
        }
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createInstanceForRequestSetupError(
            IOException error) {
        return new Result<T>(OperationStatus.REQUEST_SETUP_ERROR, null, null, null, error, null);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createInstanceForRequestIOFailure(
            HttpRequest request, IOException error) {
        return new Result<T>(OperationStatus.REQUEST_IO_FAILURE, request, null, null, error, null);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createInstanceForRequestInterrupted(
            HttpRequest request, InterruptedException interruption) {
        return new Result<T>(OperationStatus.REQUEST_INTERRUPTED, request, null, null, null, interruption);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createInstanceForOtherError(
            HttpRequest request, IOException error) {
        return new Result<T>(OperationStatus.OTHER_ERROR, request, null, null, error, null);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createResultForSuccessfulOperation(
            HttpRequest request, ClassicHttpResponse response, T result) {
        return new Result<T>(OperationStatus.SUCCESS, request, response, result, null, null);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createResultForOperationFailure(
            HttpRequest request, ClassicHttpResponse response, T result, IOException error) {
        return new Result<T>(OperationStatus.OPERATION_FAILURE, request, response, result, error, null);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createResultForOperationFailureWarning(
            HttpRequest request, ClassicHttpResponse response, T result, IOException error) {
        return new Result<T>(OperationStatus.OPERATION_FAILURE_WARNING, request, response, result, error, null);
    }

    public static final <T> HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> createResultForServerError(
            HttpRequest request, ClassicHttpResponse response, T result, IOException error) {
        return new Result<T>(OperationStatus.SERVER_ERROR, request, response, result, error, null);
    }
}
