package tsi.file;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;
import core.traction.server.RequestHandlingUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.auth.AuthException;
import tsi.http.RequestHeaderUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Serves files through a {@link FileRequestHandler} chosen by {@link FileRequestHandlerBuilder}.
 */
public final class FileServlet extends AbstractTractionHttpServlet {
	
	private static final long serialVersionUID = -6708967935281421049L;

	/**
	 * Sending a redirect always ends the request by throwing ViewCompleteException.
	 */
	@Beta
	/**
	 * A simple record for both a redirectUrl and whether we are providing the internal
	 * URL or the external (public) URL.
	 */
	public record Redirect(String url, boolean useInternal) {
		
		/**
		 * Never returns normally; callers must not expect to continue after send.
		 */
		public final void send(TsiServletResponse res) throws IOException {
			res.sendRedirect(url, useInternal);
			throw new ViewCompleteException();
		}

	}

	/**
	 * Rather than actually specify a redirect URL, we lazily compute the
	 * redirect based on the request in this supplier.  This announces whether we
	 * do redirect, and provides the redirect URL and whether it is the
	 * internal or external redirect URL.
	 */
	public interface RedirectSupplier {
		/**
		 * @return {@code null} to indicate that the file serving process should be allowed to proceed
		 * (un-redirected)
		 */
		public Redirect getRedirect(final TsiServletRequest req, TsiServletResponse res);
	}

	/**
	 * Wrapper for isolating access to actual requests.
	 */
	private static final class RealRequestParameters implements FileRequestParameters {
		
		private final TsiServletRequest req;

		private RealRequestParameters(final TsiServletRequest req) {
			this.req = req;
		}

		@Override
		public final String getMethod() {
			return RequestHeaderUtil.getMethodName(req);
		}

		@Override
		public final String getRequestedPath() {
			return req.getEffectiveRequestedPath();
		}

		@Override
		public final User_ getUser() throws AuthException {
			return (req.getUser());
		}

		@Override
		public final UserAgent getUserAgent() {
			return (req.getUserAgent());
		}

		@Override
		public final String toString() {
			return "TsiServletRequest FileRequestParameters: " + getRequestedPath();
		}

		@Override
		public final String getFullRequestUrl() {
			return req.getFullUri();
		}
		
	}

	/**
	 * Consulted in order before a file is served; copy-on-write for safe concurrent registration.
	 */
	private final List<RedirectSupplier> redirectSuppliers = new CopyOnWriteArrayList<>();

	@Override
	public final String getServletInfo() {
		return "Example Server 'File' Servlet (c) Example Software, Inc.";
	}
	
	/**
	 * HEAD and GET share one path; only whether the body is sent differs.
	 */
	public final void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		tryToServeRequestedFile((TsiServletRequest) req, (TsiServletResponse) res, true);
	}

	public final void doHead(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		tryToServeRequestedFile((TsiServletRequest) req, (TsiServletResponse) res, false);
	}

	public final void addRedirectHandler(RedirectSupplier supplier) {
		redirectSuppliers.add(supplier);
	}

	/**
	 * Stats exit is in finally so the counter is balanced even when serving throws.
	 */
	private final void tryToServeRequestedFile(TsiServletRequest req, TsiServletResponse res, final boolean includeFileBody) {
		long start = Stats.files.enter();
		try {
			tryToServeRequestedFile_(req, res, includeFileBody);
		} finally {
			Stats.files.exit(start);
		}
	}
	
	/**
	 * All throwables, including ViewCompleteException from a redirect, go to the shared error
	 * handling, and the response stream is always shut down.
	 */
	private final void tryToServeRequestedFile_(TsiServletRequest req, TsiServletResponse res, final boolean includeFileBody) {
		try {
			// init must run before redirect suppliers read the request.
			req.init();
			// The first supplier returning a redirect wins; later suppliers are not consulted.
			for (RedirectSupplier redirectSupplier : redirectSuppliers) {
				Redirect redirect = redirectSupplier.getRedirect(req, res);
				if (redirect != null) {
					redirect.send(res);
					return;
				}
			}
			FileRequestParameters params = new RealRequestParameters(req);
			final FileRequestHandler fileReq = FileRequestHandlerBuilder.getRequestHandler(params);
			Debug.fileservlet.println(params, " -> ", fileReq);
			fileReq.handle(req, res);
		} catch (Throwable t) {
			Debug.fileservlet.println("Handling error raised in FileServlet.tryToServeRequestedFile_: ", t);
			RequestHandlingUtil.handleError(req, res, t);
		} finally {
			RequestHandlingUtil.shutdownStream(res);
		}
	}

}
