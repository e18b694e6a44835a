/*
 * Boolean tag whose value is the server's own check of whether outgoing email is available. It
 * reads no attributes.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class ServerAdminEmailSendAvailable
    extends BooleanTag
{

  public ServerAdminEmailSendAvailable(Configuration config) {
    super(config);
  }
    public final boolean isTrue(Scope scope)
    {
        return scope.getContext().getServer().checkOutgoingEmailAvailableQ();
    }
}
