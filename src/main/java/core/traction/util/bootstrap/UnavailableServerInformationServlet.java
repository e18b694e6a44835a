/*
 * Answers every GET and POST with the platform's standard error page and status 503, using a
 * message chosen by the engine's server type. Both HTTP handlers funnel into one private method,
 * which casts the servlet objects to the Tsi types the shared error-page helper takes.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.MessageException;

import core.traction.Engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class UnavailableServerInformationServlet extends AbstractTractionHttpServlet {

	private static final long serialVersionUID = -456551797654028716L;

	/**
	 * Every server type currently gets the same message; Engine.traction must already be set, or
	 * getType throws a NullPointerException.
	 */
	public static final String getServerUnavailableMessage() {
		switch (Engine.traction.getType()) {
			default: {
				return "The server is temporarily unavailable.";
			}
		}
	}
	
	protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}
	
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}
	
	/**
	 * Every GET or POST gets a 503 error page with that message.
	 */
	private final void process(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		// The casts assume the container passes Tsi request and response objects; any other type
		// throws ClassCastException before a response is written.
		final TsiServletRequest req = (TsiServletRequest) request;
		final TsiServletResponse res = (TsiServletResponse) response;
		// The message is built on each request, so Engine.traction is read when the request is
		// served, not when the servlet starts.
		AbstractTractionHttpServlet.sendStandardErrorPage(
				req,
				res,
				new MessageException(getServerUnavailableMessage()),
				HttpServletResponse.SC_SERVICE_UNAVAILABLE
			);
	}
	
}
