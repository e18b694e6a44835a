/*
 * Sits in front of the context handler and, for each request, either passes the request straight
 * to it or sends it through a Jetty GzipHandler that wraps the same context handler. The MIME
 * types to compress come from the gzip_mimetypes server property and fall back to a fixed list
 * when that yields nothing. Instances must come from createAndRegisterDefaultInstance, which
 * subscribes the inner listener to Engine.events. A GzipMimeTypesChangedEvent then rebuilds the
 * GzipHandler and swaps it into the volatile field.
 */
package core.traction.server.jetty;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.GzipMimeTypesChangedEvent;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPort;

public class TractionGzipHandler extends HandlerWrapper {
	public static TractionGzipHandler createAndRegisterDefaultInstance(final TractionContextHandler tch) {
		TractionGzipHandler tgz = new TractionGzipHandler(tch);
		Engine.events.register(tgz.listener);
		return tgz;
	}

	public final static Set<String> getMimeTypesToGzip() {
		final Set<String> list = new HashSet<>();
		final ServerDataInterpreter sdi = ServerAdmin.getServerDataInterpreter();
		SimpleProperties.loadList(sdi.getPropertiesWithDefaults(), "gzip_mimetypes", list, 1);


		if (list.isEmpty()) {
			// Fallback defaults when no mime types are configured
			list.add("text/javascript");
			list.add("text/plain");
			list.add("text/xml");
			list.add("text/css");
			list.add("application/xml");
			list.add("application/x.atom+xml");
		}

		return list;
	}

	private final static GzipHandler createGzipHandler(final TractionContextHandler tch) {
		GzipHandler gz = new GzipHandler();

		gz.setHandler(tch);
		// Compression is limited to these request methods, which include the WebDAV PROPFIND.
		gz.setIncludedMethods("GET", "POST", "OPTIONS", "PROPFIND");
		final Set<String> mt = getMimeTypesToGzip();
		gz.setIncludedMimeTypes(mt.toArray(new String[mt.size()]));
		return gz;
	}

	private final Object listener = new Object() {@SuppressWarnings("unused")
		@Subscribe
		public void handleGzipMimeTypesChanged(final GzipMimeTypesChangedEvent e) {
			reloadMimeTypes();
		}
	};

	private volatile GzipHandler gzip;

	private final TractionContextHandler tch;

	private TractionGzipHandler(final TractionContextHandler tch) {
		this.tch = tch;
		this.gzip = createGzipHandler(tch);
	}

	@Override
	public void handle(final String target, final Request baseReq, final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
		// The gzip field is read only in the else branch, so a request uses whichever handler is
		// current at that moment, even while reloadMimeTypes is swapping it.
		if (baseReq.isHandled() || !isGzipCandidate(req)) {
			tch.handle(target, baseReq, req, resp);
		} else {
			gzip.handle(target, baseReq, req, resp);
		}


	}

	private final boolean isGzipCandidate(final HttpServletRequest req) {
		final String uri = req.getRequestURI();
		final ServerDataInterpreter sdi = ServerAdmin.getServerDataInterpreter();

		// Order matters here. With gzip disabled nothing is compressed, but a URI ending in
		// ".cache.html" is accepted before the port checks run. For example,
		// "/app/main.cache.html" is a candidate even on the WebDAV port or with local port 0.
		if (!sdi.getEnableGZIP()) {
			return false;
		} else if (uri.endsWith(".cache.html")) {
			return true;
		}

		// no gzip on the WebDAV port
		final int port = req.getLocalPort();
		if (ServerPort.isWebdavPortNumber(port)) {
			return false;
		}

		// we need to actually have a meaningful local port
		if (port == 0) {
			return false;
		}

		return true;
	}

	/**
	 * The new handler is published before the old one is stopped, so requests arriving during the
	 * swap pick up the new MIME types; a failure to stop is only logged.
	 */
	private final void reloadMimeTypes() {
		GzipHandler oldgz = gzip;
		gzip = createGzipHandler(tch);

		try {
			oldgz.stop();
		} catch (Exception e) {
			Debug.logWarning(Debug.http, e, "Problem stopping old gzip handler " + oldgz);
		}
	}
}
