/*
 * Connects to an XMPP server with the Smack library and opens chats for sending messages, keeping
 * one logged-in connection per account in a cache shared by the whole process. Callers describe
 * the account through ServerConnectionProperties, read from settings or from some other source.
 * createMessage checks the recipient, gets a cached or new connection through getXmppConnection,
 * and opens a chat on it. Connections are keyed by user name, password, server and port. All cache
 * access goes through one synchronized method on the single shared instance. The test helpers send
 * a fixed message and report failure either as a return value or as an exception.
 */
package com.bralatix.jabber;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import tsi.admin.ServerAdmin;

public final class JabberService
{
	public static final String PROP_JABBER_USERNAME = "jabber_username";
	public static final String PROP_JABBER_PASSWORD = "jabber_password";
	public static final String PROP_JABBER_SERVER = "jabber_server";
	public static final String PROP_JABBER_PORT = "jabber_port";
	public static final String PROP_SECURE_CONNECTION = "jabber_secure";

	/**
	 * Account and logging details read by getCachedOrNewXmppConnection. Each getter is called on
	 * every connection request, so the values may change between calls, and a change in user,
	 * password, server or port leads to a different cache entry.
	 */
	public interface ServerConnectionProperties
	{
		String getServerHostOrIpAddressSpec();

		int getPort();

		boolean useSecure();

		String getUsername();

		String getPassword();

		NamedLogWriter getLogWriter();

		String getLogNamespace();
	}

	/**
	 * Reads account values from a GetProperty source under the PROP_ keys, and subclasses supply
	 * only the logging members. A missing server or user name comes back as an empty string, which
	 * the service rejects.
	 */
	public static abstract class DefaultServerConnectionProperties implements ServerConnectionProperties
	{
		private final GetProperty settings;

		protected DefaultServerConnectionProperties(GetProperty settings)
		{
			this.settings = settings;
		}

		public final String getServerHostOrIpAddressSpec()
		{
			return SimpleProperties.loadString(settings, PROP_JABBER_SERVER, "");
		}

		public final int getPort()
		{
			// The default port depends on useSecure: with jabber_secure true and no jabber_port
			// set this gives 5223, otherwise 5222.
			return SimpleProperties.loadInt(settings, PROP_JABBER_PORT, (useSecure() ? 5223 : 5222));
		}

		public final boolean useSecure()
		{
			return SimpleProperties.loadBoolean(settings, PROP_SECURE_CONNECTION, false);
		}

		public final String getUsername()
		{
			return SimpleProperties.loadString(settings, PROP_JABBER_USERNAME, "");
		}

		public final String getPassword()
		{
			// Read through loadLicenseEncrypted and defaults to null when absent; a null password
			// still goes to login and into the cache key.
			return SimpleProperties.loadLicenseEncrypted(settings, PROP_JABBER_PASSWORD, null);
		}
	}

	public static final class SimpleServerConnectionProperties extends DefaultServerConnectionProperties
	{
		private final NamedLogWriter log;
		private final String logNamespace;

		public SimpleServerConnectionProperties(GetProperty settings, NamedLogWriter log, String logNamespace)
		{
			super(settings);
			this.log = log;
			this.logNamespace = logNamespace;
		}

		public final NamedLogWriter getLogWriter()
		{
			return log;
		}

		public final String getLogNamespace()
		{
			return logNamespace;
		}
	}

	/**
	 * Single shared instance; the session cache below lives in it, so every caller shares the same
	 * connections.
	 */
	private static final JabberService instance = new JabberService();

	public static final JabberService getInstance()
	{
		return instance;
	}

	/**
	 * Joins the four values with '|', so user bot, password pw, server host and port 5222 give
	 * "bot|pw|host|5222"; a null value appears as the text null.
	 */
	private static final String connectionKey(String username, String password, String server, int port)
	{
		StringBuilder ret = new StringBuilder();
		ret.append(username);
		ret.append("|");
		ret.append(password);
		ret.append("|");
		ret.append(server);
		ret.append("|");
		ret.append(port);
		return ret.toString();
	}

	/**
	 * Keyed by connectionKey, and read and written only inside the synchronized
	 * getCachedOrNewXmppConnection, since HashMap is not synchronized itself.
	 */
	private final Map<String, XMPPConnection> jabberSessionCache = new HashMap<String, XMPPConnection>();

	public final Chat createMessage(String recipientUserName, ServerConnectionProperties props)
		throws XMPPException, ConfigurationException, IllegalArgumentException
	{
		// A blank or all-whitespace recipient is rejected before any connection is attempted.
		if (recipientUserName == null || recipientUserName.trim().length() == 0) {
			throw new IllegalArgumentException("No recipient was specified.");
		}

		Chat ret;

		try {
			ret = this.getXmppConnection(props, false).createChat(recipientUserName);
		} catch (XMPPException fail) {
			Debug.logWarning(props.getLogWriter(), fail, "First attempt to connect to XMPP service failed");

			// One retry with the same arguments. A failed login leaves nothing in the cache, so in
			// that case this attempt builds and logs in a fresh connection. A second failure is
			// logged and rethrown.
			try {
				ret = this.getXmppConnection(props, false).createChat(recipientUserName);
			} catch (XMPPException fail2) {
				Debug.logWarning(props.getLogWriter(), fail2, "Second attempt to connect to XMPP service failed");
				throw fail2;
			}
		}

		return ret;
	}

	public final XMPPConnection getXmppConnection(ServerConnectionProperties props, boolean forceRefresh)
		throws XMPPException
	{
		XMPPConnection ret = this.getCachedOrNewXmppConnection(props, forceRefresh);
		return ret;
	}

	/**
	 * Synchronized on the shared instance so that two threads cannot both miss the cache and open
	 * duplicate connections for one key.
	 */
	private final synchronized XMPPConnection getCachedOrNewXmppConnection(ServerConnectionProperties props,
		boolean refresh)
		throws XMPPException
	{
		String username = props.getUsername();
		String server = props.getServerHostOrIpAddressSpec();

		// Checked before the password is read, so incomplete settings fail with
		// ConfigurationException without reading the password or touching the network.
		if (username == null || username.trim().length() == 0) {
			throw new ConfigurationException("The Jabber server settings are incomplete: the user name for the account has not been specified.");
		} else if (server == null || server.trim().length() == 0) {
			throw new ConfigurationException("The Jabber server settings are incomplete: the host name or IP address of the Jabber service has not been specified.");
		}

		String password = props.getPassword();
		int port = props.getPort();

		String key = connectionKey(username, password, server, port);

		XMPPConnection ret;

		// With refresh set the cache lookup is skipped and a new connection is made; the put below
		// then replaces the cached one, which gets closed.
		if (refresh) {
			ret = null;
		} else {
			ret = this.jabberSessionCache.get(key);
		}

		NamedLogWriter log = props.getLogWriter();

		String debugNamespace = props.getLogNamespace();

		if (ret != null) {
			log.println("[", debugNamespace, "] reusing existing ",
				(ret.isSecureConnection() ? "secure" : "standard"),
				" connection to ", server, " on port ", port,
				" as user ", username);
		} else {

			if (props.useSecure()) {
				log.println("[", debugNamespace, "] attempting to create a secure connection to ",
					server, " on port ", port);
				ret = new SSLXMPPConnection(server, port);
				log.println("[", debugNamespace, "] successfully created a secure connection to ",
					server, " on port ", port);
			} else {
				log.println("[", debugNamespace, "] attempting to create a standard connection to ",
					server, " on port ", port);
				ret = new XMPPConnection(server, port);
				log.println("[", debugNamespace, "] successfully created a standard connection to ",
					server, " on port ", port);
			}

			try {
				// On a failed login the new connection is closed and the error propagates, so
				// nothing is cached for this key.
				ret.login(username, password);
			} catch (XMPPException e) {
				ret.close();
				throw e;
			}
			log.println("[", debugNamespace, "] successfully logged in as user ", username);

			// put returns the previous entry for the key; closing it when it differs keeps at most
			// one open connection per key.
			XMPPConnection old = this.jabberSessionCache.put(key, ret);
			if (old != null && old != ret) {
				old.close();
			}
		}

		return ret;
	}

	public final String getFqAddress(String jabberuser)
	{
		if (jabberuser == null || jabberuser.trim().length() == 0) {
			return null;
		}

		StringBuilder ret = new StringBuilder(25);

		ret.append(jabberuser);

		// The domain always comes from the global server settings, not from any
		// ServerConnectionProperties.
		String server = SimpleProperties.loadTrimmedOrEmpty(ServerAdmin.getServerSettings(), JabberService.PROP_JABBER_SERVER);

		// Only bare names get a domain: with server host, "bot" becomes "bot@host", while
		// "bot@other" is returned unchanged.
		if (jabberuser.indexOf('@') == -1) {
			ret.append('@');
			ret.append(server);
		}

		return ret.toString();
	}

	/**
	 * Repeats the checks in getCachedOrNewXmppConnection without connecting, so callers can tell
	 * whether a send could be attempted.
	 */
	public final boolean hasMinimumRequiredProperties(ServerConnectionProperties props)
	{
		String username = props.getUsername();
		String server = props.getServerHostOrIpAddressSpec();

		if (username == null || username.trim().length() == 0) {
			return false;
		} else if (server == null || server.trim().length() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the fixed test message. Any exception, including a blank recipient or incomplete
	 * settings, is logged and turned into false.
	 */
	public final boolean testQ(String recipient, ServerConnectionProperties props)
	{
		try {
			Chat chat = this.createMessage(recipient, props);
			String msg = "This is a test of TeamPage's connection with the Jabber server.";
			chat.sendMessage(msg);
			return true;
		} catch (Exception e) {
			Debug.logWarning(
				props.getLogWriter(),
				e,
				"JabberService test failed for "
					+ props.getServerHostOrIpAddressSpec() + " jabber server connection.");
			return false;
		}
	}

	public final void testX(String recipient, ServerConnectionProperties props)
		throws ConfigurationException
	{

		try {
			Chat chat = this.createMessage(recipient, props);
			String msg = "This is a test of TeamPage's connection with the Jabber server.";
			chat.sendMessage(msg);
		} catch (Exception e) {
			Debug.logWarning(
				props.getLogWriter(),
				e,
				"JabberService test failed for "
					+ props.getServerHostOrIpAddressSpec() + " jabber server connection.");

			// Unchecked exceptions pass through unchanged; checked ones such as XMPPException are
			// wrapped in ConfigurationException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new ConfigurationException(e);
			}

		}
	}
}
