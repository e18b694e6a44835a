/*
 * Reports the record log processor's progress over HTTP, and GET and POST are handled the same
 * way. Each request is cast to the Tsi wrapper types and initialised. An "ajax" flag then chooses
 * between streaming raw progress data and building a MessageException that shows the stats. The
 * "testing" flag is passed to the stats lookup.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.io.TsiOutputStream;

public class RecordLogProcessorProgressServlet extends AbstractTractionHttpServlet {

	private static final long serialVersionUID = 4454616631968728724L;

	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}
	
	private final void process(ServletRequest q, ServletResponse s) throws IOException, ServletException {
		// These casts assume the container supplies Tsi wrappers; any other request or response
		// type throws ClassCastException here.
		final var req = (TsiServletRequest) q;
		final var res = (TsiServletResponse) s;
		req.init();		
				
		// An ajax request gets raw JSON data; any other request gets a readable progress message
		// shown through the error page.
		if (SimpleProperties.loadBoolean(req.getDataParser(), "ajax", false)) {
			RecordLogProcessorProgress.printData(new TsiOutputStream(res.getOutputStream()), false);
		} else {
			final var stats = RecordLogProcessorProgress.getStats(SimpleProperties.loadBoolean(req.getDataParser(), "testing", false));			
			// The shared error handler is how the progress message reaches the user, even when
			// nothing failed.
			AbstractTractionHttpServlet.handleError(req, res, getMessageException(stats));
		}	
	}
	
	private final MessageException getMessageException(RecordLogProcessorProgress.Stats stats) {
		// Stats are null outside an import or rebuild when testing is off.
		if (stats == null) {
			return new MessageException("No import or rebuild is in progress.");
		}
		// The percentage comes from RecordLogProcessor applied to this snapshot's totals and
		// progress, and is prefixed with the stats type.
		return new MessageException(stats.type + " Progress: " + RecordLogProcessor.getPercentRecordProcessingComplete(stats.totals, stats.progress));
	}
}
