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

/** Represents a server port, and how to connect to it. */
public class ServerPort implements Cloneable, CServerPort, ComplexProperty {
  //////////////////////////////////////////////////////////////////////
  //
  // CLASS
  //
  //////////////////////////////////////////////////////////////////////

  public static final int WEBDAV_PORT_NUMBER = 9846;

  /**
   * Port step and retry count for WebDAV port allocation; neither is read in this class.
   */
  public static final int WEBDAV_PORT_SKIP = 21;

  public static final int WEBDAV_PORT_RETRY = 300;

  /**
   * Lazily created by getOrCreateWebdavPort. The readers below take a single volatile read so they
   * never need the lock.
   */
  private static volatile ServerPort webdavPort_;
  
  public static final String getWebdavPortInfo() {
    return Objects.toString(webdavPort_, "[none]");
  }
 
  public static String getWebdavRootUrl() {
    var currentWebdavPort = webdavPort();
    return UrlUtil.getHttpBaseUrl(currentWebdavPort.isSecure(), "127.0.0.1", currentWebdavPort.getPort(), false);
  }
  
  private static final ServerPort webdavPort() {
    var currentWebdavPort = webdavPort_;
    if(currentWebdavPort == null) {
      throw new IllegalStateException("WebDAV port has not been initialized.");
    }
    return currentWebdavPort;
  }
  
  /**
   * Synchronized so concurrent first callers create exactly one WebDAV port.
   */
  public static synchronized ServerPort getOrCreateWebdavPort() {
    if(webdavPort_ == null) {
      webdavPort_ = createWebdavPort();
    }
    return webdavPort_;
  }
  
  /**
   * Checks the given number against the port allocated for WebDAV.
   * @return true if the number is the port we allocated for WebDAV.
   */
  public static boolean isWebdavPortNumber(int portNumber) {
    var currentWebdavPort = webdavPort_;
    if(currentWebdavPort == null) {
      // Not ready, so it can't be a match.
      return false;
      
    } else {
      if(currentWebdavPort.getPort() == portNumber) {
        // Yes, it's an exact match.
        return true;
        
      } else {
        // No, so we'll have to say it's not a match.
        return false;
      }
    }
  }
  
  public static boolean isWebdavPort(CServerPort port) {
    var currentWebdavPort = webdavPort_;
    if(currentWebdavPort == null) {
      // Not ready, so it can't be a match.
      return false;
      
    } else {
      // equals compares only port numbers, so any port with the same number matches regardless of
      // security or bind address.
      if(currentWebdavPort.equals(port)) {
        // Yes, it's an exact match.
        return true;
        
      } else {
        // No, so we'll have to say it's not a match.
        return false;
      }
    }
  }
  
  /**
  * Create a ServerPort object which contains nothing besides a port
  * number.
  */
  public static final CServerPort createPlaceholderInstance(int port) {
    ServerPort p = new ServerPort();
    p.setPort(port);
    p.setSecure(0);
    p.setBindAddress(null);
    p.setEnableBind(false);
    return p;
  }
  
  private static ServerPort createWebdavPort() {
    ServerPort ret = new ServerPort();
    ret.setWebDAV(true);
    GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
    // Defaults apply here, so a missing "webdav_port" gives 9846 and a missing "webdav_https"
    // gives plain HTTP.
    ret.setPort(SimpleProperties.loadInt(sp, "webdav_port", WEBDAV_PORT_NUMBER));
    
    if(SimpleProperties.loadBoolean(sp, "webdav_https", false)) {
      ret.setSecure(1);
    } else {
      ret.setSecure(0);
    }

    // Bound where the main port is, by the same "enablebind" and "bindaddress" settings.
    ServerPort main = new ServerPort();
    main.loadInstance(sp);
    ret.setEnableBind(main.getEnableBind());
    ret.setBindAddress(main.getBindAddress());
    
    return ret;
  }

  private volatile boolean isWebdav_ = false;
  private volatile int port = 0;
  private volatile int secure = 0;
  private volatile java.net.InetAddress bindaddr = null;
  private volatile boolean enablebind = false;

  @Override
  public boolean isWebDAV() {
    return isWebdav_;
  }

  public void setWebDAV(boolean isWebdav) {
    isWebdav_ = isWebdav;
  }

  public @Override ServerPort getCopy() {
    try {
      return (ServerPort)clone();
    } catch(CloneNotSupportedException e) {
      Debug.logSevere(e, "ServerPort is supposed to be cloneable");
      return new ServerPort();
    }
  }

  /** The port number property. */
  public @Override int getPort() {
    return port;
  }

  public void setPort(int t_port) {
    port=t_port;
  }

  /** The port secure property. */
  public @Override int getSecure() {
    return secure;
  }

  public void setSecure(int t_secure) {
    secure=t_secure;
  }

  public void setSecureDisabled() {
    secure=0;
  }

  public @Override java.net.InetAddress getBindAddress() {
    return bindaddr;
  }

  public boolean setBindAddress(java.net.InetAddress addr) {
    bindaddr=addr;
    return true;
  }

  public final String getProtocol() {
    return UrlUtil.getHttpSchemeName(isSecure());
  }

  public @Override boolean getEnableBind() {
    return enablebind;
  }

  public void setEnableBind(boolean b) {
    enablebind = b;
  }
  
  public String getSecurityModeMessage() {
    String s;
    // Levels 1 and 2 both mean TLS without client certificates. Any unlisted value, including
    // negatives, is reported as unencrypted.
    switch(secure) {
      case 1:
      case 2:
        s="TLS Encryption";
        break;
      case 3:
        s="TLS w/ Required Client X.509";
        break;
      case 4:
        s="TLS w/ Optional Client X.509";
        break;
      default:
        s="No Encryption";
        break;
    }
    return s;
  }

  public String getSecurityModeBracketed() {
    return "  [ "+getSecurityModeMessage()+" ]";
  }

  public @Override String getDisplayName() {
    return getUrl()+getSecurityModeBracketed();
  }

  public @Override String getUrl() {
    return getUrl(getHostName(false, "localhost"));
  }

  public @Override String getLoopbackUrl() {
      return getUrl(true, getHostName(true, "localhost"), false);
  }
  
  /**
   * Get the bindHost address or hostname for this server port.
   * @return The bindHost address or host name for this server port. 
   */ 
  public @Override String getHost() {
    return getHostName(false, "localhost");
  }

  public @Override final String getUrl(String useHostName) {
    return getUrl(true, useHostName, false);
  }

  private final String getHostName(boolean forceLocalHost, String useLocalHostName) {
    java.net.InetAddress address = null;
    if (getEnableBind()) {
      address = getBindAddress();
    }
    if(address == null && forceLocalHost) {
      return useLocalHostName;
    }
    
    if(address == null) {
      try {
        address = InetAddress.getLocalHost();
      } catch(Exception e) {
        try {
          // Reverse lookup of the address can make getHostName slow.
          address = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch(UnknownHostException e1) {
        }
      }
    }
    if(address == null) {
      return useLocalHostName;
    }
    return address.getHostName();
  }

  public @Override String getAddressWithPort(String useHostName) {
    return getUrl(false, useHostName, true);
  }

  private final String getUrl(boolean includeProtocol, String useHostName, boolean alwaysIncludePort) {
    if(includeProtocol) {
      return UrlUtil.getHttpBaseUrl(isSecure(), useHostName, getPort(), alwaysIncludePort);
    }
    StringBuilder ret = new StringBuilder();
    ret.append(useHostName);
    int port = getPort();
    // The port is left out when it is the scheme default unless alwaysIncludePort is set. For
    // example, 443 on a secure port gives "host" and 8443 gives "host:8443".
    if(alwaysIncludePort || port != UrlUtil.getDefaultHttpPort(isSecure())) {
      ret.append(':').append(port);
    }

    return ret.toString();
  }

  public @Override String getStartupMessage() {
    return isWebdav_ ? "WebDAV system initialized on port "+port : "Server ready on "+getDisplayName();
  }

  public @Override String getShutdownMessage() {
    return "Shutdown "+getDisplayName();
  }

  public @Override String getStartupErrorMessage() {
    String ret;
    if(isWebdav_) {
      ret="Unable to initialize the WebDAV system on port "+port;
    } else {
      ret="Unable to start server on "+getDisplayName();
    }
    
    return ret;
  }

  public @Override String getSecureDisplay() {
    return getSecurityModeMessage();
  }

  public @Override boolean loadInstance(GetProperty props) {
    // -1 marks "port" as absent and makes this return false. A bind address that does not resolve
    // is silently dropped to null.
    this.port = SimpleProperties.loadInt(props, "port", -1);
    this.secure = SimpleProperties.loadInt(props, "secure", 0);
    this.enablebind = SimpleProperties.loadBoolean(props, "enablebind");
    String addrSpec = SimpleProperties.loadString(props,"bindaddress");
    if (StringUtils.isNotBlank(addrSpec)) {
      try {
        this.bindaddr = InetAddress.getByName(addrSpec);
      } catch (UnknownHostException uhe) {
        this.bindaddr = null;
      }
    } else {
      this.bindaddr = null;
    }
    if (this.port == -1) {
      return false;
    } else {
      return true;
    }
  }

  public @Override void saveInstance(GetPutProperty props) {
    SimpleProperties.saveInt(props, "port", port);
    SimpleProperties.saveInt(props, "secure", secure);
    SimpleProperties.saveBoolean(props, "enablebind", enablebind);
    
    // A null bind address writes nothing, so an earlier "bindaddress" stays in the store.
    if (this.bindaddr != null) {
      SimpleProperties.saveString(props, "bindaddress", bindaddr.getHostAddress());
    }
  }
  public @Override String toString() {
    return String.valueOf(port);
  }
  
  public @Override boolean equals(Object other) {
    // Equality and hashCode use only the port number, so ports differing in security or bind
    // address are equal in hash collections.
    if(!(other instanceof CServerPort)) {
      return false;
      
    } else if(this.port == ((CServerPort) other).getPort()) {
      return true;
      
    } else {
      return false;
    }
  }
  
  @Override
  public boolean isIdenticalTo(CServerPort other) {
    // Stricter than equals: compares full URL plus security mode. getDisplayName may resolve host
    // names.
    return other != null && this.getDisplayName().equals(other.getDisplayName());
  }
  
  @Override
  public boolean isDefaultForSecurityLevel() {
    if(this.getSecure() == 0) {
      // Just use the conventional HTTP port.
      return this.getPort() == 80;
      
    } else {
      // If it's secure, just use the conventional HTTPS port.
      return this.getPort() == 443;
    }
  }
  
  @Override
  public int hashCode() {
    return Integer.valueOf(getPort()).hashCode();
  }
  
  @Override
  public boolean supportsLocalConnection() {
    // A bind address is considered only when binding is enabled. A wildcard address also accepts
    // loopback connections, so it returns true here.
    if(enablebind && bindaddr != null) {
      if(bindaddr.isLoopbackAddress() || bindaddr.isAnyLocalAddress()) {
        // It's the loopback address or all interfaces
        return true;
      
      } else {
        // It's a non-local interface, so a local connection won't work
        return false;
      }
      
    } else {
      // No bind address means that it works everywhere
      return true;
    }
  }

}
