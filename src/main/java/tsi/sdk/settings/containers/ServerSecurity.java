package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.WebServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.SecurityInfo;
import tsi.admin.security.ServerPort;
import tsi.sdk.Context_;

/**
 * Security settings. After a save, it applies port changes live, without a restart.
 */
public class ServerSecurity extends TractionDotProperties {

  public ServerSecurity(Context context, Configuration config) {
    super(context, config);
  }

  @Override
  public void notifyApplyChanges(GetProperty result) {
    // save the results first
    super.notifyApplyChanges(result);

    // now initialize the ports
    initializePorts(result);
  }

  /**
   * Initialize server ports if necessary.
   */
  protected void initializePorts(GetProperty store) {
    // Only port 1 is reconfigured.
    CServerPort oldPort1 = SecurityAdmin.getSecurityInfo().getPort1();
    int oldPortNumber = oldPort1.getPort();
    int oldSecurityLevel = oldPort1.getSecure();
    boolean oldEnableBind = oldPort1.getEnableBind();
    // A null bind address is treated as "", so the comparison below never hits a null.
    String oldBindAddress =
        (oldPort1.getBindAddress() == null ? "" : oldPort1.getBindAddress()
            .getHostAddress());

    Debug.setup.println("Old Settings: port ", Integer.valueOf(oldPortNumber), ", security level ",
        Integer.valueOf(oldSecurityLevel), ", ", (oldEnableBind ? "" : "not "), "bound to ",
        oldBindAddress);

    // The defaults are port 8080, security level 0, binding off and an empty address.
    int newPortNumber =
        SimpleProperties.loadInt(store, "port", 8080);
    int newSecurityLevel =
        SimpleProperties.loadInt(store, "secure", 0);
    boolean newEnableBind =
        SimpleProperties.loadBoolean(store, "enablebind", false);
    String newBindAddress =
        SimpleProperties.loadString(store, "bindaddress", "");

    Debug.setup.println("New Settings: port ", Integer.valueOf(newPortNumber), ", security level ",
        Integer.valueOf(newSecurityLevel), ", ", (newEnableBind ? "" : "not "), "bound to ",
        newBindAddress);

    // haven't changed anything?
    if (oldPortNumber == newPortNumber && oldSecurityLevel == newSecurityLevel
        && oldEnableBind == newEnableBind
        // if only the address changed, don't bother if no binding
        && (oldBindAddress.equals(newBindAddress) || !oldEnableBind))
    {
      Debug
          .setup
          .println(
              "Skipping re-initialization of server port because all settings are the same (or "
                  + "only address changed, and binding was off and is still off).");
      return;
    }

    InetAddress newServerIPAddress = null;
    if (newEnableBind) {
      // ok, so they want us to bind to a specific address
      try {
        // Failures leave the current ports untouched and report the problem through "bind_error".
        newServerIPAddress = InetAddress.getByName(newBindAddress);
      } catch (UnknownHostException e) {
        Debug.logError(e, "The new bind address " + newBindAddress
            + " does not appear to be valid");
        context.getCurrentScope().setVariable("bind_error", "The address, " + newBindAddress
            + ", does not appear to be valid.");
        return;
      }
    }

    SecurityInfo newServerSecurity =
        SecurityAdmin.getSecurityInfo().getCopy();

    // Works on copies, so the live security info isn't modified until setSecurityInfo is called.
    ServerPort newPort1 = oldPort1.getCopy();
    newPort1.setPort(newPortNumber);
    newPort1.setEnableBind(newEnableBind);
    newPort1.setBindAddress(newServerIPAddress);
    newPort1.setSecure(newSecurityLevel);

    newServerSecurity.setPort1(newPort1);

    // check if the port is different than what is currently
    // being used, and if so, see if we can actually BIND to it first. If not, complain.
    if ((newPortNumber != oldPortNumber) && !WebServer.getInstance()
        .isPortUsable(newPort1)) {

      context.getCurrentScope().setVariable("socket_error", i18n
          .core("ssetup_network_httpd_port_error_message_socket",
              newPort1.getDisplayName()));
      return;
    }


    try {
      // set the new values, which will have them take effect without a restart
      SecurityAdmin.setSecurityInfo(newServerSecurity, ((Context_)context).getUserContext());
    } catch (Exception e) {
      Debug.logError(e, "Unexpected error setting up new server ports");
      context.getCurrentScope().setVariable("socket_error",
          "There was an error initializing sockets. Please see the log for more information.");
      return;
    }

    // we have a slightly different message if we changed the security level
    try {
      // Sets exactly one flag for the view, chosen by whether the security level changed. This
      // is only reached if setSecurityInfo succeeded above.
      boolean securityChanged = (oldSecurityLevel != newSecurityLevel);
      if (securityChanged) {
        context.getCurrentScope().setVariable("http_security_level_changed", true);
      } else {
        context.getCurrentScope().setVariable("port_changed", "true");
      }
    } catch (Exception e) {
      Debug.logError(e, "There was an error initializing sockets");
      context.getCurrentScope().setVariable("socket_error",
          "There was an error initializing sockets. Please see the log for more information.");
    }
  }
}
