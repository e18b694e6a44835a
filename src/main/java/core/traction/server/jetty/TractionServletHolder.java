/*
 * Wraps a servlet so that each request is either handed to the server's WebDAV handling or run
 * through the shared request pipeline in WebServerUtils. Normal requests get response headers
 * chosen from server settings, a request ID, and Jetty-backed request and response wrappers.
 * WebServerUtils.handle receives a callback that runs the servlet through handleDefault with those
 * wrappers. WebServerUtils.onAfterHandle runs after every request, whichever branch was taken.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.server.RecursiveRequestContext;
import core.traction.server.WebServerUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletHolder;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;

/** Simple implementation of a servlet holder that uses the JettyServer
 * reference to route requests to the right place.
 */
public class TractionServletHolder extends ServletHolder {
	private final JettyServer jetty;

	public static final TractionServletHolder createInstance(JettyServer jetty, Servlet servlet) {
		return new TractionServletHolder(jetty, servlet);
	}

	/**
	 * Each string-valued property, including those from the Properties defaults, becomes a servlet
	 * init parameter.
	 */
	public static final TractionServletHolder createInstance(JettyServer jetty, Servlet servlet, Properties p) {
		TractionServletHolder tsh = new TractionServletHolder(jetty, servlet);

		for (String propName : p.stringPropertyNames()) {
			tsh.setInitParameter(propName, p.getProperty(propName));
		}

		return tsh;
	}

	private TractionServletHolder(JettyServer jetty, Servlet servlet) {
		super(servlet);
		this.jetty = jetty;
	}

	@Override
	public final void handle(Request baseRequest, ServletRequest request, ServletResponse response) throws ServletException, IOException {
		try {
			if (WebServerUtils.shouldHandleAsWebdavRequest(getServlet(), baseRequest)) {
				Debug.logInfo(Debug.webdav, "Using webdavServletHolder because webdav request for " + baseRequest.getRequestURI() + " -> " + baseRequest.getServletName());
				jetty.handleAsWebdavRequest(baseRequest, request, response);
			} else {
				handleNormal(baseRequest, (HttpServletRequest) request, (HttpServletResponse) response);
			}
		} catch (IOException e) {
			//IOExceptions do happen occasionally, so they are only logged as warnings.
			Debug.logWarning(Debug.http, e, "An IO problem was encountered while handling this request");
			// The IOException is swallowed here, while a ServletException still propagates to the
			// caller; in both cases the finally block runs onAfterHandle.
			return;
		} finally {
			WebServerUtils.onAfterHandle();
		}
	}

	private final void handleNormal(final Request baseRequest, final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) throws ServletException, IOException {
		WebServerUtils.onBeforeHandleNormal(httpResponse);

		RecursiveRequestContext recursive = RecursiveRequestContext.get(httpRequest);
		ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
		CServerPort port = jetty.getPort(baseRequest);
		// A request counts as internal when it is recursive or arrives on the WebDAV port.
		// Internal requests always get the Server header and never the Strict-Transport-Security
		// header. On a secure external port with a max age of 3600 seconds, that header reads
		// "max-age=3600".
		boolean internal = (recursive != null || port.isWebDAV());

		if (internal || serverData.shouldSetServerResponseHeader()) {
			//Always set for internal requests.
			httpResponse.setHeader("Server", ServerAdmin.getVersionIdentifierForHeader());
		}

		if (!internal && port.isSecure() && serverData.shouldSetStsResponseHeader()) {
			final int maxAge = serverData.getStrictTransportSecurityMaxAgeSeconds();
			httpResponse.setHeader("Strict-Transport-Security", "max-age=" + maxAge);
		}

		String requestID;

		// A recursive request reuses its context's ID; otherwise the ID comes from the worker
		// thread, so a thread named "qtp-7" gives "X-qtp-7".
		if (recursive != null) {
			requestID = recursive.getRequestId();
		} else {
			String threadname = Thread.currentThread().getName();
			requestID = "X-" + threadname;
		}

		JettyBasedServletResponse jettyResponse = new JettyBasedServletResponse(baseRequest.getResponse(), httpResponse);
		JettyBasedServletRequest jettyRequest = new JettyBasedServletRequest(baseRequest, httpRequest, jettyResponse, getServlet(), port, requestID, recursive);

		// The servlet call is passed as a callback. When it runs, the wrappers rather than the raw
		// request and response reach ServletHolder.handle.
		WebServerUtils.handle(recursive, jettyRequest, jettyResponse, internal, () -> handleDefault(baseRequest, jettyRequest, jettyResponse));
	}

	private final void handleDefault(Request baseRequest, JettyBasedServletRequest jettyRequest, JettyBasedServletResponse jettyResponse) throws ServletException, IOException {
		super.handle(baseRequest, jettyRequest, jettyResponse);
	}

	private boolean isWebdavServlet() throws ServletException {
		return WebServerUtils.isWebdavServlet(getServlet());
	}
}
