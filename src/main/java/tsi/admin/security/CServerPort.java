package tsi.admin.security;

import java.net.InetAddress;

/**
 * Read-only view of one server port's settings; getCopy returns the mutable ServerPort form.
 */
public interface CServerPort
{
	public ServerPort	getCopy();
	public int			getPort();
	public int			getSecure();
	/** Any security level above none (0) means the port speaks https. */
	public default boolean	isSecure() { return getSecure() > 0; }
	public boolean		isWebDAV();
	public InetAddress	getBindAddress();
	public boolean		getEnableBind();

	public String	getSecureDisplay();
	public String	getStartupErrorMessage();
	public String	getStartupMessage();
	public String	getShutdownMessage();
	public String	getDisplayName();
	public boolean	isDefaultForSecurityLevel();
	public boolean	isIdenticalTo( CServerPort other );
	public String	getUrl();
	/** The URL with the given host name in place of the configured one. */
	public String	getUrl( String useHostName );
	/** The URL that reaches this port from the server itself. */
	public String	getLoopbackUrl();
	/** The bind host name, or the local host name when binding is off. */
	public String	getHost();
	/** Host and port without the protocol. */
	public String	getAddressWithPort( String useHostName );
	/** Whether a connection from the server itself can reach this port. */
	public boolean	supportsLocalConnection();
}
