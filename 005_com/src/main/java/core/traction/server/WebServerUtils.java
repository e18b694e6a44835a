/*
 * Runs internal HTTP GET requests on behalf of a user against the server's own Jetty
 * LocalConnector, either in the calling thread, in a separate thread with a bounded wait, or as a
 * queued task. Each path builds an HttpRequest from a URL, request id and headers, then ends in
 * runRecursiveRequestInCurrentThread. That method opens a RecursiveRequestContext, sends the
 * generated request bytes, copies the response body to the caller's stream and returns the servlet
 * request the context captured. RecursiveRequest wraps one such call so the resulting connection
 * can be read after a worker finishes. Failures are logged rather than thrown.
 */
package core.traction.server;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.Taskable;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;

import tsi.admin.ServerAdmin;
import tsi.http.HttpRequest;
import tsi.http.TsiServletRequest;

public final class WebServerUtils {

	private WebServerUtils() { }

	/**
	 * Holds the inputs for one request and keeps its result in a volatile field, so the thread
	 * that started the work can read what the worker thread wrote.
	 */
	private static final class RecursiveRequest implements Runnable {

		private final HttpRequest req;
		private final User_ user;
		private final OutputStream out;

		/**
		 * Null until run returns, and still null afterwards if the request failed, because
		 * runRecursiveRequestInCurrentThread returns null on any exception.
		 */
		private volatile TsiServletRequest conn;

		private final class TaskImpl implements Taskable {

			private final AutoCloseable closeAfterConnection;

			private TaskImpl(final AutoCloseable closeAfterConnection) {
				this.closeAfterConnection = closeAfterConnection;
			}

			@Override
			public final void run() {
				// The finally block closes the supplied resource even when the request throws, so
				// it is released once the connection has ended either way.
				try {
					RecursiveRequest.this.run();
				} finally {
					IOUtil.close(closeAfterConnection);
				}
			}

			@Override
			public final int getPriority() { return Thread.NORM_PRIORITY; }

			@Override
			public final String toString() {
				return "recursive request task " + req.requestId + " for [" + req.uri + "] as " + user;
			}
		}

		/**
		 * Set by markCompleted only after the waiting thread sees the worker finish within the
		 * time limit.
		 */
		private volatile boolean completed = false;

		public RecursiveRequest(final HttpRequest req, final User_ user, final OutputStream out) {
			this.req = req;
			this.user = user;
			this.out = out;
		}

		@Override
		public final void run() {
			conn = runRecursiveRequestInCurrentThread(req, user, out);
		}

		public final TsiServletRequest getCompletedConnection() {
			return conn;
		}

		public final void markCompleted() {
			completed = true;
		}

		public final Taskable getTaskable(final AutoCloseable closeAfterConnection) {
			return new TaskImpl(closeAfterConnection);
		}
	}

	public static final String serverName = "Traction";

	public static final String serverVersion = ServerAdmin.getServerVersion();
	public static final String DEFAULT_USER_AGENT_NAME = "mozilla";


	/**
	 * Uses default headers, discards the response body and drops the returned connection.
	 */
	public static final void runRecursiveRequestInSeparateThread(final String requestId, final String url,
			final User_ user) {
		runRecursiveRequestInSeparateThread(requestId, url, user, createDefaultHeaders(),
				OutputStream.nullOutputStream());
	}

	public static final TsiServletRequest runRecursiveRequestInSeparateThread(final String requestId, final String url,
			final User_ user, final HttpHeaderCollection headers, final OutputStream out) {
		final RecursiveRequest req = new RecursiveRequest(createRequest(requestId, url, headers), user, out);
		// markCompleted runs only when the wait call returns true; otherwise the worker may still
		// be running, conn may still be null, and null is returned to the caller.
		if (ThreadsUtil.runInSeparateThreadWaitingForCompletion(req, getMaxRecursiveRequestWaitTimeMinutes(),
				TimeUnit.MINUTES)) {
			req.markCompleted();
		}
		return req.getCompletedConnection();
	}

	/**
	 * Falls back to 600 minutes (ten hours) when the property is not configured.
	 */
	public static final int getMaxRecursiveRequestWaitTimeMinutes() {
		return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().
				getIntProperty("recursive_request_max_wait_time_minutes", 600);
	}

	public static final void enqueueTaskForRecursiveRequest(final String requestId, final String url,
			final User_ user, final AutoCloseable closeOnCompletion, final boolean critical) {
		enqueueTaskForRecursiveRequest(requestId, url, user, closeOnCompletion, createDefaultHeaders(),
				NullOutputStream.INSTANCE, critical);
	}

	public static final void enqueueTaskForRecursiveRequest(final String requestId, final String url, final User_ user,
			final AutoCloseable closeOnCompletion, final HttpHeaderCollection headers, final OutputStream out,
			final boolean critical) {
		// A task that never reaches the queue never runs TaskImpl's finally block, so this catch
		// logs the error and closes closeOnCompletion itself.
		try {
			enqueueTaskForRecursiveRequestImpl(requestId, url, user, closeOnCompletion, headers, out, critical);
		}
		catch (RuntimeException | Error e) {
			Debug.logSevere(e, "Could not enqueue recursive request task");
			IOUtil.close(closeOnCompletion);
		}
	}

	public static final void enqueueTaskForRecursiveRequestImpl(final String requestId, final String url,
			final User_ user, final AutoCloseable closeAfterConnection, final HttpHeaderCollection headers,
			final OutputStream out, final boolean critical) {
		final RecursiveRequest req = new RecursiveRequest(createRequest(requestId, url, headers), user, out);
			// The critical flag selects which general processor receives the task; the Taskable
			// carries the resource to close after the request.
			TaskProcessor.getGeneralProcessor(critical).enqueue(req.getTaskable(closeAfterConnection));
	}

	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final String requestId,
			final String url, final User_ user) {
		return runRecursiveRequestInCurrentThread(createRequest(requestId, url), user, NullOutputStream.INSTANCE);
	}

	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final String requestId,
			final String url, final User_ user, final HttpHeaderCollection headers) {
		return runRecursiveRequestInCurrentThread(createRequest(requestId, url, headers), user, NullOutputStream.INSTANCE);
	}

	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final String requestId,
			final String url, final User_ user, final HttpHeaderCollection headers, final EventContext eventContext) {
		return runRecursiveRequestInCurrentThread(createRequest(requestId, url, headers, eventContext),
				user, NullOutputStream.INSTANCE);
	}

	@SuppressWarnings("resource")
	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final HttpRequest request,
			final User_ user, final OutputStream out) {
		// The context is opened before the request is sent so that getServletRequest can
		// afterwards return the servlet request it recorded; try-with-resources closes it on every
		// exit.
		try (final RecursiveRequestContext recursive = RecursiveRequestContext.create(request, user, out)) {
			final HttpTester.Request http = HttpTester.newRequest();
			// Forces the Host header to loopback, overwriting any value in the caller's header
			// collection, which is modified in place.
			request.headers.set("Host", "127.0.0.1");
			for (final HttpHeaderCollection.Header header : request.headers.all()) {
				http.setHeader(header.getName(), header.getValue());
			}
			http.setMethod("GET");
			http.setURI(request.uri);
			final LocalConnector connector = WebServer.getInstance().getLocalConnector();
			final ByteBuffer input = http.generate();
			// A 365-day timeout leaves this call effectively unbounded; callers that need a limit
			// use the separate-thread path.
			final ByteBuffer output = connector.getResponse(input, 365L, TimeUnit.DAYS);
			final HttpTester.Response response = HttpTester.parseResponse(output);
			final TsiServletRequest tsiReq = recursive.getServletRequest();
			// A null here means the request never reached the point that fills the context;
			// throwing sends control to the catch below, so the method returns null.
			if (tsiReq == null) {
				throw new TractionRuntimeException("The recursive request does not seem to have reached the web service.");
			}
			// Stores the parsed response info under "responseInfo" so code holding the servlet
			// request can read it later.
			tsiReq.getInternalRequestState().setValue("responseInfo", response.getInfo());
			// The body is written only after the servlet request is confirmed; with
			// NullOutputStream it is simply discarded.
			out.write(response.getContentBytes());
			out.flush();
			return tsiReq;
		} catch (final Exception e) {
			Debug.logSevere(e, "Recursive request failed");
		}
		return null;
	}

	public static final HttpRequest createRequest(final String requestId, final String url) {
		return createRequest(requestId, url, createDefaultHeaders());
	}

	public static final HttpRequest createRequest(final String requestId, final String url,
			final HttpHeaderCollection headers) {
		return createRequest(requestId, url, headers, null);
	}

	public static final HttpRequest createRequest(final String requestId, final String url,
			final HttpHeaderCollection headers, final EventContext eventContext) {
		return new HttpRequest(url, headers, requestId, eventContext);
	}

	/**
	 * Null or blank arguments fall back to "mozilla" for User-Agent and "-" for X-Request-ID, so
	 * Map.of never receives a null value.
	 */
	public static final HttpHeaderCollection createDefaultHeaders(final String userAgentName,
			final String reqUuid) {
		return HttpHeaderCollection.createInstance(Map.of(
			"User-Agent", List.of(StringUtils.defaultIfBlank(userAgentName, DEFAULT_USER_AGENT_NAME)),
			"X-Request-ID", List.of(StringUtils.defaultIfBlank(reqUuid, "-"))
		));
	}

	public static final HttpHeaderCollection createDefaultHeaders() {
		return createDefaultHeaders(null, null);
	}

	public static final String getRequestTooLargeErrorMessage(final long actualSizeBytes,
			final long permittedSizeBytes) {
		// Formats the actual size with AbstractFile.getFormattedSize and passes it as the only
		// argument to the localized message.
		return i18n.core("request_size_limit_exceeded_message",
				new String[]{AbstractFile.getFormattedSize(actualSizeBytes)});
	}
}
