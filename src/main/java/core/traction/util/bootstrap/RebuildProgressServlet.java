/*
 * Serves an HTML page showing how far an indices rebuild has progressed, answering HEAD, GET and
 * POST the same way. Each request checks that the engine is running a rebuild, fetches the
 * progress object from the journal manager, and renders its HTML string in a standard info page,
 * or sends an error page instead.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.MessageException;

import core.traction.Engine;
import core.traction.journal.admin.RebuildIndicesProgress;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for displaying the progress of an indices rebuild operation.
 */
public final class RebuildProgressServlet extends AbstractTractionHttpServlet {
	/*
	 * EVENTS
	 */

	@Override
  protected final void doHead(final HttpServletRequest req, final HttpServletResponse res) throws ServletException,
	    IOException {
		// HEAD, GET and POST all share one handler, so each method returns the same page or error.
		this.process(req, res);
	}

	@Override
  protected final void doGet(final HttpServletRequest req, final HttpServletResponse res)
	    throws ServletException, IOException {
		this.process(req, res);
	}

	@Override
  protected final void doPost(final HttpServletRequest req, final HttpServletResponse res)
	    throws ServletException, IOException {
		this.process(req, res);
	}

	private final void process(final HttpServletRequest req, final HttpServletResponse res)
			throws IOException, ServletException {
		// Outside a rebuild there is no progress to show, so the client gets a 503 rather than an
		// empty page.
		if (!Engine.traction.getType().isRebuild()) {
			AbstractTractionHttpServlet.sendStandardErrorPage(req, res, new IllegalStateException(
					"There is no rebuild indices operation taking place."), HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return; // nothing to report
		}

		final RebuildIndicesProgress rebuildProgress = Engine.admin.getJournalManager()
				.getRebuildIndicesProgress();
		// Even during a rebuild the journal manager can return no progress object; that case is
		// answered with a 404.
		if (rebuildProgress == null) {
			AbstractTractionHttpServlet.sendStandardErrorPage(req, res, new MessageException(
					"Unable to retrieve rebuild indices progress information."), HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The page body is whatever HTML the progress object produces; the title is fixed.
		AbstractTractionHttpServlet.sendStandardInfoPage(req, res, "Rebuild Indices Progress",
				rebuildProgress.toHtmlString());
	}
}
