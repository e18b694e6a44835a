/*
 * Wraps the outcome of one HTTP operation as an HttpOperationResult built by the Apache HC5
 * results helper. The wrapped result's request, response, typed body and IOException error are
 * then read through a single generic type. Each kind of outcome has its own static factory: setup
 * error, I/O failure, interruption, other error, success, operation failure, failure warning and
 * server error. The failure factories attach an IOException whose message is localized text chosen
 * by the response status code. Instance methods delegate to the wrapped result, and close closes
 * it.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.net.MediaType;
import com.bralatix.sdk.i18n;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;
import com.tractionsoftware.http.client.wrappers.HttpOperationResult;
import com.tractionsoftware.http.client.wrappers.apachehc5.ApacheHC5Results;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpRequest;

public final class HttpResult<T> implements AutoCloseable {

  //
  // Static items.
  //

  public static <T> HttpResult<T> createInstanceForRequestSetupError(RuntimeException e) {
    // The wrapped result holds IOException errors, so a runtime setup error is wrapped in an
    // IOException that keeps it as the cause.
    return new HttpResult<>(ApacheHC5Results.createInstanceForRequestSetupError(new IOException(e)));
  }

  public static <T> HttpResult<T> createInstanceForRequestIOFailure(HttpRequest request, IOException e) {
    return new HttpResult<>(ApacheHC5Results.createInstanceForRequestIOFailure(request, e));
  }

  public static <T> HttpResult<T> createInstanceForRequestInterrupted(HttpRequest request, InterruptedException e) {
    return new HttpResult<>(ApacheHC5Results.createInstanceForRequestInterrupted(request, e));
  }

  public static <T> HttpResult<T> createInstanceForOtherResponseError(HttpRequest request, Exception error) {
    // An IOException is passed through unchanged; any other exception is wrapped in an IOException
    // with the original as its cause.
    IOException useError;

    if (error instanceof IOException ioe) {
      useError = ioe;
    } else {
      useError = new IOException(error);
    }

    return new HttpResult<>(ApacheHC5Results.createInstanceForOtherError(request, useError));
  }

  public static <T> HttpResult<T> createResultForSuccessfulOperation(HttpRequest request, ClassicHttpResponse response, T resultObject) {
    return new HttpResult<>(ApacheHC5Results.createResultForSuccessfulOperation(request, response, resultObject));
  }

  public static <T> HttpResult<T> createResultForOperationFailure(HttpRequest request, ClassicHttpResponse response, T resultObject) {
    // The error message is derived from the response status code through
    // getMessageForHttpStatusResponseCode.
    IOException error = createIOExceptionForHttpResponse(response);
    return new HttpResult<>(ApacheHC5Results.createResultForOperationFailure(request, response, resultObject, error));
  }

  public static <T> HttpResult<T> createResultForOperationFailureWarning(HttpRequest request, ClassicHttpResponse response, T resultObject) {
    IOException error = createIOExceptionForHttpResponse(response);
    return new HttpResult<>(ApacheHC5Results.createResultForOperationFailureWarning(request, response, resultObject, error));
  }

  public static <T> HttpResult<T> createResultForServerError(HttpRequest request, ClassicHttpResponse response) {
    // A server error result carries no result object, so null is passed for it.
    return new HttpResult<>(ApacheHC5Results.createResultForServerError(request, response, null, createIOExceptionForHttpResponse(response)));
  }

  private static final IOException createIOExceptionForHttpResponse(ClassicHttpResponse response) {
    return new IOException(getMessageForHttpStatusResponseCode(response.getCode()));
  }

  private static final String getMessageForHttpStatusResponseCode(int statusCode) {
    // A negative code gets the incomplete-request message. Otherwise the key is built from the
    // code, e.g. 404 looks up "http_status_message_404", with "HTTP 404" passed alongside.
    if (statusCode < 0) {
      return i18n.core("http_request_incomplete");
    } else {
      return i18n.core("http_status_message_" + statusCode, "HTTP " + statusCode);
    }
  }


  //
  // Instance members.
  //

  private final HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> result;


  //
  // Constructors.
  //

  private HttpResult(HttpOperationResult<HttpRequest, ClassicHttpResponse, T, IOException> result) {
    this.result = result;
  }


  //
  // Context.
  //

  @Override
  public final void close() {
    // Closing is passed on to the wrapped result.
    result.close();
  }


  //
  // Getters / setters.
  //

  public boolean requestCompleted() {
    return result.requestCompleted();
  }

  public boolean operationSucceeded() {
    return result.operationSucceeded();
  }

  public HttpOperationResult.OperationStatus getOperationStatus() {
    return result.getOperationStatus();
  }

  public HttpRequest getRequest() {
    return result.getRequest();
  }

  public int getResponseStatusCode() {
    return result.getResponseStatusCode();
  }

  public String getResponseStatusMessage() {
    // Uses the same lookup as the failure factories, so this text matches the message of the
    // attached error.
    return getMessageForHttpStatusResponseCode(getResponseStatusCode());
  }

  public HttpHeaderCollection getResponseHeaders() {
    return result.getResponseHeaders();
  }

  public ClassicHttpResponse getResponse() throws IOException, InterruptedException {
    return result.getResponse();
  }

  public T getResponseBody() throws IOException, InterruptedException {
    return result.getResult();
  }

  public T getResponseBodySafe() {
    return result.getResultSafe();
  }

  public final String getErrorMessage() {
    return result.getServerErrorMessage();
  }

  public final String getResponseStatus() {
    // For example, "404: " followed by the localized message for 404.
    return getResponseStatusCode() + ": " + getResponseStatusMessage();
  }

  public final MediaType getResponseContentType() {
    return result.getResponseContentType();
  }

  public final String getBaseResponseContentType() {
    MediaType baseType = result.getBaseResponseContentType();
    // A missing base type gives null rather than a string.
    return baseType == null ? null : baseType.toString();
  }

  public String getResponseContentTypeString() {
    return result.getResponseContentTypeString();
  }

  public final Charset getResponseCharset() {
    // UTF-8 is passed as the default charset to the wrapped result.
    return result.getResponseCharset(StandardCharsets.UTF_8);
  }
}
