package core.traction.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import tsi.admin.security.CServerPort;
import tsi.admin.security.ServerPort;

public final class ServerPortRegistry
{
	private final List<CServerPort> ports = new CopyOnWriteArrayList<CServerPort>();

	public final void addPort( CServerPort port ) { this.ports.add( port ); }

	/**Returns the registered port matching the request's server port, or a placeholder for that port if none is registered. */
	public final CServerPort getPort( HttpServletRequest request )
	{
		int port = request.getServerPort();

		for( CServerPort p : this.ports )
		{
			if( port == p.getPort() )
				return p;
		}

		return ServerPort.createPlaceholderInstance( port );
	}
}
