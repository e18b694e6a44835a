/*
 * Builds the server's up to three listening ports from the server properties and writes them back.
 * load reads the primary port from top-level keys and the optional second and third ports from the
 * port2 and port3 namespaces. If the primary port is absent, load falls back to port 80, and it
 * records the highest secure level among the loaded ports. Callers then match requests against the
 * ports or pick one for loopback use.
 */
package tsi.admin.security;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.UserContext;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.AdminRecord_;

/** The server port entries. */
public class SecurityInfo implements Cloneable, CSecurityInfo {
  //////////////////////////////////////////////////////////////////////
  //
  // CLASS
  //
  //////////////////////////////////////////////////////////////////////

  private final static String PORT2 = "port2";
  private final static String PORT3 = "port3";

  /**
   * Private, so instances come only from load or from getCopy and its fallback.
   */
  private SecurityInfo() { }

  /** Returns a copy. */
  public @Override SecurityInfo getCopy() {
    try {
      // Object.clone makes a shallow copy, so the copy shares the same ServerPort objects and the
      // same maxSecure value.
      return (SecurityInfo)this.clone();
    } catch(CloneNotSupportedException e) {
      Debug.err.println("SecurityInfo:copy(): This should never happen: "+e.toString());
      return new SecurityInfo();
    }
  }

  ////////////////////////////////////////////////////////////
  //
  // Calculated maximum off all the port secure property settings
  //
  ////////////////////////////////////////////////////////////

  private int maxSecure = 0;

  /**
   * Set only inside load. For example, port secure 0, port2 secure 3 and no port3 give 3.
   */
  public @Override int getMaxSecure() {
    return maxSecure;
  }

  ////////////////////////////////////////////////////////////
  //
  // Server ports
  //
  ////////////////////////////////////////////////////////////

  private ServerPort port1 = null;
  private ServerPort port2 = null;
  private ServerPort port3 = null;

  public @Override CServerPort getPort1() {
    return port1;
  }

  public void setPort1(ServerPort p) {
    port1=p;
  }

  public @Override CServerPort getPort2() {
    return port2;
  }

  public @Override CServerPort getPort3() {
    return port3;
  }

  @Override
  public boolean isRequestFromAnyConfiguredPort(TsiServletRequest req) {
    // A request with no port matches nothing. Otherwise isIdenticalTo decides, checked against
    // port1, port2 and port3 in turn, and any of these may be null.
    CServerPort port = req.getPort();
    if(port == null) {
      return false;
    } else if(port.isIdenticalTo(port1)) {
      return true;
    } else if(port.isIdenticalTo(port2)) {
      return true;
    } else if(port.isIdenticalTo(port3)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Return a ServerPort instance that can be used for connections
   * directly on the local machine, for uses like waiting for the server
   * to start or to shut down.
   */
  public @Override CServerPort getPortForLoopbackConnection() {
    // Picks the first of port1, port2 and port3, in that order, that accepts connections from the
    // local machine.
    if(port1 != null && port1.supportsLocalConnection()) {
      return port1;
    } else if(port2 != null && port2.supportsLocalConnection()) {
      return port2;
    } else if(port3 != null && port3.supportsLocalConnection()) {
      return port3;
    } else {
      // When none does, port1 is returned anyway, so the result may not accept loopback
      // connections and is null if port1 is.
      return port1;
    }
  }

  /**
   * Plain HTTP on port 80, not secure, with no bind address and binding turned off.
   */
  public static ServerPort getDefaultPort() {
    ServerPort p1 = new ServerPort();
    p1.setPort(80);
    p1.setSecure(0);
    p1.setBindAddress(null);
    p1.setEnableBind(false);
    return p1;
  }

  public static CSecurityInfo load() {
    SecurityInfo ret = new SecurityInfo();

    ServerPort p1 = new ServerPort();
    GetProperty readOnlyProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
    // loadInstance reports false when 'port' reads as -1, its default for a missing key. Only then
    // is the default port used and the warning printed.
    if(!p1.loadInstance(readOnlyProps)) {
      // Use a default port of 80
      p1=getDefaultPort();
      Debug.err.println("\n*************************************************************************");
      Debug.err.println("Warning: the Traction.properties file does not specify a value for 'port'.");
      Debug.err.println("The server will attempt to run on port "+p1.getPort()+".");
      Debug.err.println("If this fails, the server will exit immediately, ");
      Debug.err.println("even if 'port2' and/or 'port3' is specified.\n");
      Debug.err.println("To fix this problem, make sure that you specify a vaild 'port' in the");
      Debug.err.println("Traction.properties file, and that port "+p1.getPort()+" is not being used by another");
      Debug.err.println("process.  If you are running on a Unix system, you must be root to run");
      Debug.err.println("processes on ports numbered less than 1024.");
      Debug.err.println("*************************************************************************");
    }
    
    // The second port's keys are read with the port2 prefix and a '.' separator, for example
    // port2.port and port2.secure.
    GetProperty nextPortProps = readOnlyProps.getNamespace(PORT2, '.');
    ServerPort p2 = new ServerPort();
    if (!p2.loadInstance(nextPortProps)) {
      p2 = null;
      // With no second port, maxSecure starts from the primary port alone, and the third port can
      // only raise it.
      ret.maxSecure = p1.getSecure();
    } else {
      ret.maxSecure = Math.max(p1.getSecure(), p2.getSecure());
    }

    nextPortProps = readOnlyProps.getNamespace(PORT3, '.');
    ServerPort p3 = new ServerPort();
    if (!p3.loadInstance(nextPortProps)) {
      p3 = null;
    } else {
      if(p3.getSecure() > ret.maxSecure)
        ret.maxSecure = p3.getSecure();
    }

    ret.port1 = p1;
    ret.port2 = p2;
    ret.port3 = p3;

    return ret;
  }

  /**
   * The primary port is written to top-level keys and the others under their prefixes, and null
   * ports are skipped. Returns true whenever no exception is thrown.
   */
  public boolean save(UserContext adminUserContext) throws IOException, SettingsChangeException {
    PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(adminUserContext);
    GetPutProperty portProps = serverProps.toReadWrite();
    if(port1 != null)
      port1.saveInstance(portProps);
    if(port2 != null)
      port2.saveInstance(portProps.getNamespace(PORT2, '.'));
    if(port3 != null)
      port3.saveInstance(portProps.getNamespace(PORT3, '.'));
    // Nothing is persisted until this commit, and any exception it throws reaches the caller.
    serverProps.commitChanges(AdminRecord_.createInstance());
    return true;
  }
}
