/*
 * Builds the runtime exception shown while the server is shutting down: a localized notice plus a
 * centered link back to the current request URL with forcekill=true appended. createInstance
 * derives that URL through getCurrentUrl before calling the private constructor.
 */
package core.traction.util.shutdown;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;

import javax.servlet.http.HttpServletRequest;

import tsi.http.TsiServletRequest;

public final class ServerShuttingDownForceKillException extends TractionRuntimeException {
   private static final long serialVersionUID = -6749677385353431712L;

   public static final ServerShuttingDownForceKillException createInstance( HttpServletRequest req )
   {
      return
         new ServerShuttingDownForceKillException(
            i18n.core("server_currently_shutting_down_message") +
            "<br><center>(<a href=\"" + getCurrentUrl(req) + "&forcekill=true\">" + i18n.core("force_immediate_shutdown_link") + "</a>)</center>" );
         
   }
   
   private static final String getCurrentUrl( HttpServletRequest req )
   {
      if ( req instanceof TsiServletRequest )
      {
         TsiServletRequest tsiReq = (TsiServletRequest)req;
         
         return tsiReq.getUrlspec().toString(false);
      }
      
      // Requests that are not TsiServletRequest fall back to the read-only form action ending in
      // "?", so the appended "&forcekill=true" still lands in a query string.
      return TractionUrlGenerator.getReadOnlyFormAction() + "?";
   }
   
   private ServerShuttingDownForceKillException( String msg )
   {
      super( msg, 3 );
   }
}
