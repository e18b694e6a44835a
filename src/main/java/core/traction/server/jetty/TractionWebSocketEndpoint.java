/*
 * Serves the "/ws" WebSocket endpoint and admits only sockets whose HTTP session holds a login for
 * a named account. On open, it gets the HTTP session from TractionWebsocketConfigurator and
 * records the login's user ID. getOpenStatus then decides whether to register the socket with the
 * server's MessageRouter, close it with a reason, or close it plainly. Incoming text and close
 * events reach the router only when a user ID was recorded, and outgoing text is sent
 * asynchronously. Endpoints compare and hash by their client Session.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.http.RequestReadFailureMessageException;
import com.bralatix.sdk.http.ResponseWriteFailureMessageException;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.server.ProblemInfo_;
import core.traction.server.WebServer;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.websocket.core.exception.WebSocketTimeoutException;

import tsi.admin.ServerAdmin;

/**
 * Jetty-based implementation of a WebSocket endpoint.
 */
@ServerEndpoint(value = "/ws", configurator = TractionWebsocketConfigurator.class)
public class TractionWebSocketEndpoint {
	/**
	 * A status that refuses the socket without a close reason makes open call onOpenDenied instead
	 * of closing with a reason.
	 */
	protected interface OpenStatus {
		boolean isAllowed();
		default CloseReason getCloseReason() {
			return null;
		}
	}

	protected static final OpenStatus OPEN_STATUS_DISALLOWED_GENERIC = new OpenStatus() {
		@Override
		public final boolean isAllowed() {
			return false;
		}
	};

	protected static final OpenStatus OPEN_STATUS_ALLOWED_GENERIC = new OpenStatus() {
		@Override
		public final boolean isAllowed() {
			return true;
		}
	};

	protected final static class DisallowedOpenStatus implements OpenStatus {
		private final CloseReason reason;
		private DisallowedOpenStatus(CloseReason reason) {
			this.reason = reason;
		}

		@Override
		public final boolean isAllowed() {
			return false;
		}

		@Override
		public final CloseReason getCloseReason() {
			return reason;
		}
	}

	/**
	 * Send results are discarded, so sendMessageAsync never sees a failed asynchronous send.
	 */
	private final static class NoOpResultHandler implements SendHandler {
		public void onResult(SendResult result) {}
	}

	public final static MessageRouter getRouter() {
		return WebServer.getInstance().getMessageRouter();
	}

	private Session client;
	private HttpSession httpSession;
	/**
	 * -102 marks that no user was accepted, and it stays that way unless open finds a named
	 * account. message, close and getOpenStatus all test against it.
	 */
	private int userId = -102;
	/**
	 * -1 until onOpenAllowed starts the lifecycle meter; close ends the meter only when it was
	 * started.
	 */
	private long openNanos = -1L;

	@OnOpen
	public void open(Session client, EndpointConfig config) throws IOException {
		this.client = client;

		this.httpSession = TractionWebsocketConfigurator.getSession(config);

		Login<?> login = SessionLoginManager.getLoginInSession(httpSession);

		if (login != null) {
			String uname = login.getUsername();

			if (uname != null) {
				User user = Engine.atoms.getUser(uname);

				//Only named accounts are permitted.
				if (user.isNamedAccount()) {
					this.userId = user.getId();
				}
			}
		}

		// The user ID must be resolved before this call, because getOpenStatus refuses sockets
		// that still hold -102.
		OpenStatus status = getOpenStatus(config);

		if (status.isAllowed()) {
			onOpenAllowed();
		} else if (status.getCloseReason() != null) {
			client.close(status.getCloseReason());
		} else {
			onOpenDenied();
		}
	}

	@OnMessage
	public void message(String message) throws IOException, EncodeException {
		if (userId != -102) {
			getRouter().onSocketMessage(this, message);
		}
	}

	@OnClose
	public void close() {
		// A socket with a recorded user is reported closed to the router even when getOpenStatus
		// refused it, because userId is set before that check. Only openNanos shows whether
		// onOpenAllowed ran.
		if (userId != -102) {
			getRouter().onSocketClose(this);

			if (openNanos != -1L) {
				Meter.websocketLifecycle.end(openNanos);
			}
		}
	}

	@OnError
	public void error(Session session, Throwable t) throws IOException {
		// A closed channel is reported as a read failure and a timeout as a write failure; other
		// errors are logged unchanged, with status code -1.
		if (t instanceof ClosedChannelException) {
			t = new RequestReadFailureMessageException(t);
		} else if (t instanceof WebSocketTimeoutException) {
			t = new ResponseWriteFailureMessageException(t);
		}

		ProblemInfo_.forErrorAndResponseStatusCode(null, t, -1).log();
	}

	public HttpSession getHttpSession() {
		return httpSession;
	}

	public String getSessionId() {
		return httpSession.getId();
	}

	public Session getClient() {
		return client;
	}

	public int getUserId() {
		return userId;
	}

	public User_ getUser() {
		return Engine.atoms.getUser(getUserId());
	}

	public void sendMessageAsync(String message) {
		// The meter brackets only the dispatch, since sendText returns before delivery. Any
		// Throwable is logged rather than passed to the caller.
		long msgStart = Meter.websocketSendMessage.start();
		try {
			if (client.isOpen()) {
				client.getAsyncRemote().sendText(message, new NoOpResultHandler());
			}
		} catch (Throwable t) {
			Debug.logError(t, "Exception during sendMessageAsync");
		} finally {
			Meter.websocketSendMessage.end(msgStart);
		}
	}

	@Override
	public int hashCode() {
		return client.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TractionWebSocketEndpoint) {
			TractionWebSocketEndpoint other = (TractionWebSocketEndpoint) obj;
			return this.client.equals(other.client);
		} else {
			return false;
		}
	}

	protected OpenStatus getOpenStatus(EndpointConfig config) {
		// Checks run in order: disabled support, then a missing user, then the BrowserID match.
		// The first failure decides the outcome.
		if (!ServerAdmin.getServerSettings().supportsWebSockets()) {
			Debug.http.println("Ignoring and immediately closing websocket request (websocket support is disabled).");
			return OPEN_STATUS_DISALLOWED_GENERIC;
		}

		if (userId == -102) {
			Debug.http.println("Ignoring and immediately closing websocket request from invalid / unauthenticated / non-named user.");
			return OPEN_STATUS_DISALLOWED_GENERIC;
		}

		MessageException e1 = TractionWebsocketConfigurator.getBrowserIdMismatchError(config);

		if (e1 == null) {
			return OPEN_STATUS_ALLOWED_GENERIC;
		} else {
			Debug.logInfo(Debug.http, e1, "Websocket upgrade for user " + getUser() + ": failed to match BrowserID cookie with browserid request parameter. This may indicate a CSRF attack or just an out-of-date client.");
			// A WebSocket close frame's reason may hold at most 123 bytes, so the message is
			// shortened to that many UTF-8 bytes with a "..." marker.
			return new DisallowedOpenStatus(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, SnippetUtil.truncateEncodedBytes(e1.getMessage(), 123, StandardCharsets.UTF_8, "...")));
		}
	}

	private final void onOpenAllowed() {
		openNanos = Meter.websocketLifecycle.start();
		getRouter().onSocketOpen(this);
	}

	private final void onOpenDenied() throws IOException {
		// A denied socket whose status carries no reason is closed without one.
		client.close();
	}
}
