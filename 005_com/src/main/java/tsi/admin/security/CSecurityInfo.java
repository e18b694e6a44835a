/*
 * Exposes the security settings as three configured server ports, a maximum security level and a
 * check for whether a request came in on one of them.
 */
package tsi.admin.security;

import tsi.http.TsiServletRequest;

public interface CSecurityInfo
{
	public SecurityInfo	getCopy();
	public CServerPort	getPort1();
	public CServerPort	getPort2();
	public CServerPort	getPort3();
	public int			getMaxSecure();
	public boolean		isRequestFromAnyConfiguredPort( TsiServletRequest	request );
}
