/*
 * Servlet that answers every request with the same tiny empty HTML page.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.TsiServletRequest;

/**
 * Returns a minimal blank HTML document.
 */
public class BlankServlet extends AbstractTractionHttpServlet {
	private static final long serialVersionUID = -7168794403591648031L;
	
	private static final String MINIMAL_HTML_DOCUMENT_CONTENT = "<html></html>\r\n";

	public BlankServlet() {}

	//============================================
	// protected functions
	//============================================

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Turns off logging for this request when the container supplies a TsiServletRequest.
		if (request instanceof TsiServletRequest req) {
			req.setLogLevel(TsiServletRequest.LogLevel.NONE);
		}
		// The character count equals the byte count here because the content is pure ASCII.
		response.setContentLength(MINIMAL_HTML_DOCUMENT_CONTENT.length());
		response.getWriter().print(MINIMAL_HTML_DOCUMENT_CONTENT);
	}
}
