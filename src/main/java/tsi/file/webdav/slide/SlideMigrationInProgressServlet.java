/*
 * Answers HEAD, GET and POST with one standard information page that reports how far the migration
 * from the classic file store to the WebDAV attachment store has progressed. The percentage comes
 * from MigrateFilesToWebdav and is read again on every request.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.AbstractTractionHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SlideMigrationInProgressServlet extends AbstractTractionHttpServlet {
	private static final long serialVersionUID = -143358348764858110L;

	@Override
	protected final void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res);
	}

	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res);
	}

	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res);
	}

	private final void process(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// The page is sent through the superclass helper, which supplies the surrounding page
		// layout.
		sendStandardInfoPage(req, res, "Attachment Store Migration", "Classic File to WebDAV attachment store migration:"
				+ "<br>"
				+ MigrateFilesToWebdav.getPercentComplete() + "% Complete");
	}

}
