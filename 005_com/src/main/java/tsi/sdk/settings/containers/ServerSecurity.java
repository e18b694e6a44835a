package tsi.sdk.settings.containers;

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
 * Implementation of the Server settings stuff (i.e. the general HTTP server
 * settings)
 */
public class ServerSecurity extends TractionDotProperties {

    @SuppressWarnings("boxing")
    @Override
    public void notifyApplyChanges(GetProperty result)
    {
        super.notifyApplyChanges(result);
       
        this.initializePorts( result );
    }

    /**
     * Saves the given port settings if they differ from the current ones,
     * and sets scope variables describing the outcome (bind errors, socket
     * errors, or whether the port or security level changed).
     */
    protected void initializePorts( GetProperty store )
    {
        CServerPort oldPort1 = SecurityAdmin.getSecurityInfo().getPort1();

        // Look up all old settings
        final int oldPortNumber = oldPort1.getPort();
        final int oldSecurityLevel = oldPort1.getSecure();
        final boolean oldEnableBind = oldPort1.getEnableBind();
        // A null bind address becomes "", so it can be compared with the posted value, which also
        // defaults to "".
        final String oldBindAddress =
			oldPort1.getBindAddress() == null ? "" : oldPort1.getBindAddress().getHostAddress();

        // Print current values 
        Debug.setup.println
            ( "Old Settings: " + "port ",
              oldPortNumber,
              ", security level ",
              oldSecurityLevel,
              ", ", oldEnableBind ? "" : "not ", "bound to ",
              oldBindAddress 
            );

        // look up all new values
        final int newPortNumber = SimpleProperties.loadInt( store, "port", 8080 );
        // Missing form values default to port 8080, security level 0, binding off and an empty
        // address.
        final int newSecurityLevel = SimpleProperties.loadInt( store, "secure", 0 );
        final boolean newEnableBind =
            SimpleProperties.loadBoolean( store, "enablebind", false );
        final String newBindAddress =
            SimpleProperties.loadString( store, "bindaddress", "" );

        // Print values 
        Debug.setup.println
            ( "New Settings: " + "port ",
              newPortNumber,
              ", security level ",
              newSecurityLevel,
              ", ", newEnableBind ? "" : "not ", "bound to ",
              newBindAddress 
            );

        // if no changes exit immediately
        // port and security level must be identical, binding settings must
        // be identical or bind address not used (if not bound)
        if ((oldPortNumber == newPortNumber) &&
            (oldSecurityLevel == newSecurityLevel) &&
            (oldEnableBind == newEnableBind) &&
            (oldBindAddress.equals(newBindAddress) || (!oldEnableBind))
           ) {
          // An address change alone is ignored while binding was off. Since binding is unchanged
          // in this branch, it is also still off.
          Debug.setup.println("Skipping re-initialization of server port " + 
                              "because all settings are the same (or only " +
                              "address changed, and binding was off and is " +
                              "still off).");
          return;
        }
          
        
        // Make sure address is valid
        InetAddress newServerIPAddress = null;
        // The address is only resolved when binding is on. Otherwise the port keeps a null bind
        // address.
        if ( newEnableBind )
        {
           try
           {
              newServerIPAddress = InetAddress.getByName( newBindAddress );
           }
           catch ( UnknownHostException e )
           {
              Debug.logError( e, 
                              "The new bind address " + newBindAddress
                                     + " does not appear to be valid" );
              this.context.getCurrentScope().setVariable( "bind_error",
                                                          "The address, "
                                                          + newBindAddress
                                                          + ", does not appear "
                                                          + "to be valid." );
              return;
           } // end of catch
        } // end of if
        
        // Both the security info and the port are copied, so the live settings are untouched until
        // setSecurityInfo succeeds.
        SecurityInfo newServerSecurity =     
           SecurityAdmin.getSecurityInfo().getCopy();
        final ServerPort newPort1 = 
           oldPort1.getCopy();
        // set up new settings
        newPort1.setPort( newPortNumber );
        newPort1.setEnableBind( newEnableBind );
        newPort1.setBindAddress( newServerIPAddress );
        newPort1.setSecure( newSecurityLevel );
        newServerSecurity.setPort1( newPort1 );
    
        // Test if the port is free
        if ( ( newPortNumber != oldPortNumber )
             && !WebServer.getInstance().isPortUsable( newPort1 )
           )
        {
           // This could be either the insecure or secure port so just
           // send back the port number that they chose
           this.context.getCurrentScope().setVariable( 
              "socket_error",
              i18n.core("ssetup_network_httpd_port_error_message_socket", new String[]{ newPort1.getDisplayName() }) );
           return;
        } // end of if

        try
        {
            SecurityAdmin.setSecurityInfo( newServerSecurity,
                    ((Context_) this.context).getUserContext() );
        }
        catch ( Exception e )
        {
            Debug.logError( e, "Unexpected error setting up new server ports" );
            this.context.getCurrentScope().setVariable( "socket_error",
                    "There was an error initializing sockets. Please see the log for more information." );
            return;
        } // end of try

        try
        {
          // When the security level changed, the view is told about that. Otherwise it is told the
          // port changed, even if only the binding differed.
          final boolean securityChanged = oldSecurityLevel != newSecurityLevel;

          if ( securityChanged )
          {
             this.context.getCurrentScope().setVariable( "http_security_level_changed", true );
          }
          else
          {
             this.context.getCurrentScope().setVariable( "port_changed", "true" );
          }
        }
        catch( Exception e )
        {
           Debug.logError  ( e, "There was an error initializing sockets" );
           this.context.getCurrentScope().setVariable( 
              "socket_error",
              "There was an error initializing sockets. Please see the log for "
                     + "more information." );
        }
    } // end of initializePorts

}
