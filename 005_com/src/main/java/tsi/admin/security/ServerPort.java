/*
 * Describes one listening port by its number, security level, optional bind address and a WebDAV
 * flag, read from and written to property sets by loadInstance and saveInstance. Host names, URLs
 * and status messages are all built from those fields. A single shared WebDAV port is created
 * lazily from server properties by getOrCreateWebdavPort, and the other static helpers read it
 * without locking, either throwing or answering false until it exists. Equality and hashing use
 * the port number alone, while isIdenticalTo compares full display names.
 */
package tsi.admin.security;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * A server port description.
 *
 */
public class ServerPort implements Cloneable, CServerPort, ComplexProperty {

  /**
   * The default port number for the WebDAV system.
   */
  public static final int WEBDAV_PORT_NUMBER = 9846;

  public static final int WEBDAV_PORT_SKIP = 21;
  public static final int WEBDAV_PORT_RETRY = 300;

  /** Created using the webdav properties. */
  private static volatile ServerPort webdavPort_ = null;

  /**
   * Before the WebDAV port exists this gives "[none]"; afterwards it gives the bare port number
   * from toString.
   */
  public static final String getWebdavPortInfo() {
    return Objects.toString(webdavPort_, "[none]");
  }


  /**
   * Builds the WebDAV base URL on the IPv4 loopback address with that port's scheme and number,
   * and throws IllegalStateException through webdavPort until getOrCreateWebdavPort has run.
   */
  public static String getWebdavRootUrl() {
    final ServerPort currentWebdavPort = webdavPort();
    return (
      UrlUtil.getHttpBaseUrl(
        currentWebdavPort.isSecure(),
        "127.0.0.1",
        currentWebdavPort.getPort(),
        false
      )
    );
  }


  private static final ServerPort webdavPort() {
    // The volatile field is read once into a local so the null check and the return see the same
    // instance.
    final ServerPort currentWebdavPort = webdavPort_;
    if (currentWebdavPort == null) {
      throw new IllegalStateException("WebDAV port has not been initialized.");
    }
    return currentWebdavPort;
  }


  /**
   * Return a server port description for the WebDAV system.
   */
  public static synchronized ServerPort getOrCreateWebdavPort() {
    // Synchronized so that concurrent first callers create only one instance; every later call
    // returns the cached one.
    if(webdavPort_ == null) {
      webdavPort_ = createWebdavPort();
    }
    return webdavPort_;
  }


  /**
   * Return whether this port number is the same as the one used for the WebDAV system.
   */
  public static boolean isWebdavPortNumber(int portNumber) {
    final ServerPort currentWebdavPort = webdavPort_;
    // Answers false until the WebDAV port is created, and otherwise matches on the number only.
    if (currentWebdavPort == null) { return false; }
    else if (currentWebdavPort.getPort() == portNumber) { return true; }
    else { return false; }
  }


  /**
   * Return whether this port is the same as the one used for the WebDAV system.
   */
  public static boolean isWebdavPort(CServerPort port) {
    final ServerPort currentWebdavPort = webdavPort_;
    if (currentWebdavPort == null) { return false; }
    else if (currentWebdavPort.equals(port)) { return true; }
    else { return false; }
  }


  /**
   * Create a description of the port used for the WebDAV system.
   *
   */
  private static ServerPort createWebdavPort() {
    final ServerPort ret = new ServerPort();
    ret.setWebDAV(true);

    // Load properties from Traction.properties.
    // If any of the properties do not exist, this will return the default
    // values.
    GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
    // A missing webdav_port key falls back to WEBDAV_PORT_NUMBER (9846).
    ret.setPort(SimpleProperties.loadInt(sp, "webdav_port", WEBDAV_PORT_NUMBER));
    // webdav_https true maps to security level 1 and false to 0; the bind settings are left at
    // their defaults, so host lookup later goes to the system local host.
    if(SimpleProperties.loadBoolean(sp, "webdav_https", false)) {
      ret.setSecure(1);
    }
    else {
      ret.setSecure(0);
    }
    return ret;
  }

  /**
   * Each field is volatile so a value set by one thread is seen by others, but the fields are not
   * updated together as a unit.
   */
  private volatile boolean isWebdav_ = false;
  private volatile int port = 0;
  /**
   * Levels read by getSecurityModeMessage are 1 and 2 for TLS, 3 for a required client certificate
   * and 4 for an optional one; 0 and any other value count as no encryption.
   */
  private volatile int secure = 0;
  private volatile InetAddress bindaddr = null;
  private volatile boolean enablebind = false;

  @Override
  public boolean isWebDAV() {
    return isWebdav_;
  }

  public void setWebDAV(boolean isWebdav) {
    isWebdav_ = isWebdav;
  }

  @Override
  public ServerPort getCopy() {
    try {
      // Object.clone copies every field, so the copy shares the same InetAddress reference.
      // Because the class implements Cloneable the catch is not reached in practice, and its
      // fallback would give a blank port numbered 0.
      return (ServerPort)clone();
    }
    catch(CloneNotSupportedException e) {
      Debug.logSevere(
        e, "ServerPort is supposed to be cloneable"
      );
    }
    return new ServerPort();
  }

  @Override
  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  @Override
  public int getSecure() {
    return secure;
  }

  public void setSecure(int secure) {
    this.secure = secure;
  }

  public void setSecureDisabled() {
    secure = 0;
  }

  @Override
  public InetAddress getBindAddress() {
    return bindaddr;
  }

  public boolean setBindAddress(InetAddress addr) {
    // Always reports success; passing null clears the bind address.
    bindaddr = addr;
    return true;
  }

  public final String getProtocol() {
    return UrlUtil.getHttpSchemeName(isSecure());
  }

  @Override
  public boolean getEnableBind() {
    return enablebind;
  }

  public void setEnableBind(boolean enablebind) {
    this.enablebind = enablebind;
  }

  public String getSecurityModeMessage() {
    String s;
    switch(secure) {
      // Level 2 is treated the same as level 1.
      case 1:
      case 2:
        {
          s = "TLS Encryption";
        }
      break;

      case 3:
        {
          s = "TLS w/ Required Client X.509";
        }
      break;

      case 4:
        {
          s = "TLS w/ Optional Client X.509";
        }
      break;

      default:
        {
          s = "No Encryption";
        }
    }
    return s;
  }

  public String getSecurityModeBracketed() {
    return "  [ " + getSecurityModeMessage() + " ]";
  }

  @Override
  public String getDisplayName() {
    // Appends a label such as "  [ TLS Encryption ]" for level 1 or 2 to the URL.
    return getUrl() + getSecurityModeBracketed();
  }

  @Override
  public String getUrl() {
    return (
      getUrl(
        getHostName(
          false, // Do not force the local host.
          "localhost"
        )
      )
    );
  }

  @Override
  public String getLoopbackUrl() {
    // Forcing the local host means "localhost" is used directly when no bind address is in effect,
    // so no system host lookup happens.
    return (
      getUrl(
        true, // Include a protocol prefix.
        getHostName(
          true, // Force the local host if no bind address is set.
          "localhost"
        ),
        false // do NOT always include the port number.
      )
    );
  }

  @Override
  public String getHost() {
    return getHostName(false, "localhost");
  }

  @Override
  public final String getUrl(final String useHostName) {
    return getUrl(true, useHostName, false);
  }

  /**
   * The bind address counts only when enablebind is true. Without it the system local host is
   * tried, then the literal loopback address, and last the given fallback name. The result comes
   * from InetAddress.getHostName.
   */
  private final String getHostName(boolean forceLocalHost, String useLocalHostName) {
    // Ask the config, then ask the system.
    //
    InetAddress address = null;
    if(getEnableBind()) {
      address = getBindAddress();
    }

    // If forcing a localHost and no bind address is set,
    // just return the given local host name.
    //
    if(address == null && forceLocalHost) {
      return useLocalHostName;
    }
    else if(address == null) {
      // Fall back to the local host, then to the loopback address.
      //
      try {
        address = InetAddress.getLocalHost();
      } catch (Exception e) {
        try {
          address = InetAddress.getByAddress(new byte[] { (byte)127, (byte)0, (byte)0, (byte)1 });
        } catch (UnknownHostException e1) { }
      }
    }
    // Only reached as null if both lookups failed.
    if(address == null) {
      return useLocalHostName;
    }
    else {
      return address.getHostName();
    }
  }

  @Override
  public String getAddressWithPort(String useHostName) {
    return getUrl(false, useHostName, true);
  }

  /**
   * With no protocol the result is just host and optional port. For example, host "srv" on port
   * 8443 gives "srv:8443" unless 8443 is UrlUtil's default for the current scheme, in which case
   * it gives "srv". getAddressWithPort passes alwaysIncludePort as true, so it always adds the
   * port.
   */
  private final String getUrl(boolean includeProtocol, final String useHostName, final boolean alwaysIncludePort) {
    if(includeProtocol) {
      return UrlUtil.getHttpBaseUrl(isSecure(), useHostName, getPort(), alwaysIncludePort);
    }
    else {
      final StringBuilder ret = new StringBuilder();
      // Include address only (no protocol).
      //
      ret.append(useHostName);
      final int port = getPort();
      if(alwaysIncludePort || port != UrlUtil.getDefaultHttpPort(isSecure())) {
        ret.append(':').append(port);
      }
      return ret.toString();
    }
  }

  @Override
  public String getStartupMessage() {
    String ret;
    // WebDAV messages show only the port number, while other ports show the full display name.
    if(isWebdav_) {
      ret = "WebDAV system initialized on port " + port;
    }
    else {
      ret = "Server ready on " + getDisplayName();
    }
    return ret;
  }

  @Override
  public String getShutdownMessage() {
    String ret;

    // Don't make a distinction for WebDAV connection.
    // At this point, we're killing the server period.
    //
    ret = "Shutdown " + getDisplayName();

    return ret;
  }

  @Override
  public String getStartupErrorMessage() {
    String ret;
    if(isWebdav_) {
      ret = "Unable to initialize the WebDAV system on port " + port;
    }
    else {
      ret = "Unable to start server on " + getDisplayName();
    }
    return ret;
  }

  @Override
  public String getSecureDisplay() {
    return getSecurityModeMessage();
  }

  @Override
  public boolean loadInstance(GetProperty props) {
    // A missing port loads as -1, which makes the method return false. The other fields are still
    // overwritten.
    port = SimpleProperties.loadInt(props, "port", -1);
    secure = SimpleProperties.loadInt(props, "secure", 0);
    enablebind = SimpleProperties.loadBoolean(props, "enablebind");
    String addrSpec = SimpleProperties.loadString(props, "bindaddress");
    // A blank or unresolvable bindaddress clears the bind address instead of failing the load.
    if(StringUtils.isNotBlank(addrSpec)) {
      try {
        bindaddr = InetAddress.getByName(addrSpec);
      }
      catch(UnknownHostException uhe) {
        bindaddr = null;
      }
    }
    else {
      bindaddr = null;
    }

    // Is this object "valid"?
    //
    if(port == -1) {
      return false;
    }
    else {
      return true;
    }
  }

  @Override
  public void saveInstance(GetPutProperty props) {
    SimpleProperties.saveInt(props, "port", port);
    SimpleProperties.saveInt(props, "secure", secure);
    SimpleProperties.saveBoolean(props, "enablebind", enablebind);
    // A null bind address writes no key, which loadInstance reads back as blank and so as null.
    // The numeric address text is saved so that reloading it needs no name lookup.
    if(bindaddr != null) {
      SimpleProperties.saveString(props, "bindaddress", bindaddr.getHostAddress());
    }
  }

  @Override
  public String toString() {
    return String.valueOf(port);
  }

  // The Collections library needs this as a convention.
  //
  @Override
  public boolean equals(Object other) {
    // Equality uses only the port number, which matches hashCode, so hash collections treat two
    // ports with the same number as duplicates. A null argument fails the instanceof test.
    if(!(other instanceof CServerPort)) {
      return false;
    }
    if(port == ((CServerPort)other).getPort()) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean isIdenticalTo(CServerPort other) {
    if(other == null) {
      return false;
    }
    // Stricter than equals, because display names include the host, scheme and security label.
    return (getDisplayName().equals(other.getDisplayName()));
  }

  @Override
  public boolean isDefaultForSecurityLevel() {
    // Level 0 expects 80, and every other level expects 443.
    if(getSecure() == 0) {
      return (getPort() == 80);
    }
    else {
      return (getPort() == 443);
    }
  }

  @Override
  public int hashCode() {
    return (Integer.valueOf(getPort()).hashCode());
  }

  @Override
  public boolean supportsLocalConnection() {
    // Only an active bind address limits local access: loopback or wildcard addresses allow it and
    // any other address does not. With no active bind address local connections are supported.
    if(enablebind && bindaddr != null) {
      if(bindaddr.isLoopbackAddress() || bindaddr.isAnyLocalAddress()) {
        return true;
      }
      return false;
    }
    else {
      return true;
    }
  }

} // End class ServerPort.
