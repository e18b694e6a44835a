/*
 * Holds up to three server listening ports read from the server properties, together with the
 * highest security level among them. load() reads port 1 from the top-level keys, falling back to
 * port 80 with no security and printing a warning. It reads the other two from the "port2" and
 * "port3" namespaces and leaves them null when absent. save() writes each non-null port back under
 * the same keys and commits once. A loaded instance is used to match a request's port against the
 * configured ones and to choose a port for loopback connections.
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

public class SecurityInfo implements Cloneable, CSecurityInfo {

  private static final String PORT2 = "port2";
  private static final String PORT3 = "port3";

  /**
   * Instances come only from load() or getCopy().
   */
  private SecurityInfo() { }

  @Override
  public SecurityInfo getCopy() {
    try {
      // Object.clone copies fields shallowly, so the copy shares its ServerPort objects with the
      // original.
      return (SecurityInfo)clone();
    }
    catch(CloneNotSupportedException e) {
      Debug.err.println(
        "SecurityInfo:copy(): This should never happen: "
        + e.toString()
      );
    }
    // Reached only if clone throws; the result has all ports null and maxSecure 0.
    return new SecurityInfo();
  }

  /**
   * Computed only in load(); setPort1 does not recompute it.
   */
  private int maxSecure = 0;

  @Override
  public int getMaxSecure() {
    return maxSecure;
  }

  private ServerPort port1 = null;
  private ServerPort port2 = null;
  private ServerPort port3 = null;

  @Override
  public CServerPort getPort1() {
    return port1;
  }

  public void setPort1(ServerPort port1) {
    this.port1 = port1;
  }

  @Override
  public CServerPort getPort2() {
    return port2;
  }

  @Override
  public CServerPort getPort3() {
    return port3;
  }

  @Override
  public boolean isRequestFromAnyConfiguredPort(TsiServletRequest req) {
    CServerPort requestPort = req.getPort();
    if(requestPort == null) {
      return false;
    }
    // ServerPort.isIdenticalTo compares display names (URL plus security mode) and returns false
    // for null, so an unset port2 or port3 never matches.
    if(
      (requestPort.isIdenticalTo(port1))
      || (requestPort.isIdenticalTo(port2))
      || (requestPort.isIdenticalTo(port3))
    ) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public CServerPort getPortForLoopbackConnection() {
    // Ports are tried in order 1, 2, 3 and the first that accepts local connections wins. For
    // example, if port1 is bound to a non-loopback address and port2 is unbound, port2 is
    // returned.
    if(
      port1 != null
      && (port1.supportsLocalConnection())
    ) {
      return port1;
    }
    if(
      port2 != null
      && (port2.supportsLocalConnection())
    ) {
      return port2;
    }
    if(
      port3 != null
      && (port3.supportsLocalConnection())
    ) {
      return port3;
    }
    // When no port accepts local connections, port1 is still returned rather than null.
    return port1;
  }

  /**
   * If there is no "port" property in Traction.properties, use this
   * port instead.
   */
  public static ServerPort getDefaultPort() {
    // Port 80 with security level 0 is exactly what isDefaultForSecurityLevel treats as the plain
    // default.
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
    // loadInstance returns false when the "port" key is missing, which is the only case that
    // triggers the fallback and warning.
    if(!p1.loadInstance(readOnlyProps)) {
      p1 = getDefaultPort();
      Debug.err.println(
        "\n*************************************************************************"
      );
      Debug.err.println(
        "Warning: the Traction.properties file does not specify a value for 'port'."
      );
      Debug.err.println(
        "The server will attempt to run on port " + p1.getPort() + "."
      );
      Debug.err.println(
        "If this fails, the server will exit immediately, "
      );
      Debug.err.println(
        "even if '" + PORT2 + "' and/or '"
        + PORT3 + "'"
        + " is specified.\n"
      );
      Debug.err.println(
        "To fix this problem, make sure that you specify a vaild 'port' in the"
      );
      Debug.err.println(
        "Traction.properties file, and that port " + p1.getPort()
        + " is not being used by another"
      );
      Debug.err.println(
        "process.  If you are running on a Unix system, you must be root to run"
      );
      Debug.err.println(
        "processes on ports numbered less than 1024."
      );
      Debug.err.println(
        "*************************************************************************"
      );
    }

    GetProperty nextPortProps = readOnlyProps.getNamespace(PORT2, '.');
    ServerPort p2 = new ServerPort();
    // A missing port2 leaves it null, and the maximum is taken from port1 alone.
    if(!p2.loadInstance(nextPortProps)) {
      p2 = null;
      ret.maxSecure = p1.getSecure();
    }
    else {
      // Example: port1 secure 0 and port2 secure 3 gives maxSecure 3.
      ret.maxSecure = ((p1.getSecure() > p2.getSecure()) ? p1.getSecure() : p2.getSecure());
    }

    nextPortProps = readOnlyProps.getNamespace(PORT3, '.');
    ServerPort p3 = new ServerPort();
    if(!p3.loadInstance(nextPortProps)) {
      p3 = null;
    }
    else {
      // port3 raises the maximum only if its level is higher, for example 4 over 3.
      if(p3.getSecure() > ret.maxSecure) {
        ret.maxSecure = p3.getSecure();
      }
    }

    // Fields are assigned only after all three ports are loaded, so a half-built result is never
    // returned.
    ret.setPort1(p1);
    ret.port2 = p2;
    ret.port3 = p3;

    return ret;
  }

  public boolean save(UserContext adminUserContext) throws IOException, SettingsChangeException {
    // Writing requires the admin user's context; failures surface as IOException or
    // SettingsChangeException.
    PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(adminUserContext);
    GetPutProperty portProps = serverProps.toReadWrite();

    // A null port writes nothing, so only the configured ports produce keys.
    if(port1 != null) {
      port1.saveInstance(portProps);
    }

    if(port2 != null) {
      port2.saveInstance(portProps.getNamespace(PORT2, '.'));
    }

    if(port3 != null) {
      port3.saveInstance(portProps.getNamespace(PORT3, '.'));
    }

    // The changes are committed once, after all ports are written; the method returns true
    // whenever no exception is thrown.
    serverProps.commitChanges(AdminRecord_.createInstance());

    return true;
  }
}
