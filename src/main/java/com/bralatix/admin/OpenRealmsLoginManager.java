/*
 * Reads HTTP Basic credentials from the Authorization header like RealmsLoginManager, but a
 * request with no header proceeds without a login unless it explicitly asks to authenticate.
 */
package com.bralatix.admin;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;

public class OpenRealmsLoginManager extends RealmsLoginManager
{
  /**
   * Request parameter that forces a Welcome security violation, instead of anonymous access, when
   * it parses as true and no Authorization header is present.
   */
  public static final String AUTHENTICATE_PARAMETER = "authenticate";
  
  public OpenRealmsLoginManager(UserDirectory directory, String name)
  {
    super(directory, name);
  }

  @Override
  public Login<?> findLogin(TractionRequest req, TractionResponse res)
  throws UserDirectoryException
  {
    Login<?> ret = null;
    String auth = req.getHeader("Authorization");

    if (auth != null) {
      if (auth.indexOf("Basic") == 0) {
        // only provide basic auth support for realms login managers
        final String tractionid = Base64Util.getDecodedString(auth.substring(6), Debug.auth);
        
        ret = new SimpleLogin(tractionid, req.getClientCertificate());
      }
      else {
        // Any other authorization scheme is rejected rather than ignored.
        throw new UserDirectoryException(null, this, 
            SecurityViolationType.AuthorizationHeaderRequiresBasic.getMessage());
      }
    }
    else if (NativeTypeConversion.string2boolean(req.getParameter(AUTHENTICATE_PARAMETER), false)) {
      throw new UserDirectoryException(null, this, 
          SecurityViolationType.Welcome.getMessage());
    }
    
    Debug.auth.println(getClass().getSimpleName(), ".getLogin: returning ", ret);
    return ret;
  }

}
