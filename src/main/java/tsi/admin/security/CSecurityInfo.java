/*
 * Describes a server's security setup through up to three ports, each possibly null. The default
 * methods build on the three port getters: they collect the non-null ports, gather their hosts,
 * and test whether a host name belongs to this server.
 */
package tsi.admin.security;

import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.http.TsiServletRequest;

public interface CSecurityInfo {

    public SecurityInfo getCopy();
    
    public CServerPort getPort1();
    
    public CServerPort getPort2();
    
    public CServerPort getPort3();
    
    /**
     * Ports stay in the order 1, 2, 3 and absent ones are skipped, so the list holds zero to three
     * entries.
     */
    default List<CServerPort> getPorts(){
        final List<CServerPort> ret = new ArrayList<>(3);
        CollectionsUtil.addIfNotNull(getPort1(), ret);
        CollectionsUtil.addIfNotNull(getPort2(), ret);
        CollectionsUtil.addIfNotNull(getPort3(), ret);
        return ret;
    }

    /**
     * Hosts are kept exactly as returned, so "Host" and "host" are two members, unlike the
     * case-insensitive match below.
     */
    default Set<String> getRecognizedHostsForThisServer(){
        return getPorts().stream().map( (port) -> port.getHost()).collect(Collectors.toSet());
    }
    
    default boolean isRecognizedHostForThisServer(final String host){
        if( host == null ){
            return false;
        }
        CServerPort p = null;
        // Each port is fetched once into p, then its host is compared ignoring case.
        if( ((p=this.getPort1()) != null) && host.equalsIgnoreCase(p.getHost()) ){
            return true;
        }
        if( ((p=this.getPort2()) != null) && host.equalsIgnoreCase(p.getHost()) ){
            return true;
        }
        if( ((p=this.getPort3()) != null) && host.equalsIgnoreCase(p.getHost()) ){
            return true;
        }
        return false;
    }
    
    public int getMaxSecure();

    public boolean isRequestFromAnyConfiguredPort(TsiServletRequest request);


    public CServerPort getPortForLoopbackConnection();

}
