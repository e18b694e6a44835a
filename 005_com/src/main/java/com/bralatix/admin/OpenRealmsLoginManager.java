/*
 * Builds a login from an HTTP Basic `Authorization` header, without checking any password here. A
 * header that does not start with `Basic` is rejected. Otherwise the Base64 text after the prefix
 * is decoded and paired with the client certificate. Without a header, `authenticate=true` forces
 * the welcome challenge, and otherwise no login is returned.
 */
package com.bralatix.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;

public class OpenRealmsLoginManager extends RealmsLoginManager
{

    /**
     * boolean parameter used to explicitly trigger a
     * UserDirectoryException with the "welcome" message.
     */
    public static final String AUTHENTICATE_PARAMETER = "authenticate";

    @Override
    public Login<?> getLogin(TractionRequest req, TractionResponse res)
        throws UserDirectoryException
    {
        Login<?> ret = null;

        String auth = req.getHeader("Authorization");

        if (auth != null) {
            // `indexOf` must be 0, so the header has to begin with `Basic`; `basic` or a leading
            // space is rejected.
            if (auth.indexOf("Basic") != 0)
                throw new UserDirectoryException(null, this,
                        SecurityViolationType.AuthorizationHeaderRequiresBasic.getMessage());

            // Offset 6 skips `Basic` plus one space; the whole decoded string becomes the id, with
            // no split into user and password.
            String tractionid = Base64Util.getDecodedString(auth.substring(6), Debug.auth);

            ret = new SimpleLogin(tractionid, req.getClientCertificate());
        }
        else if (NativeTypeConversion.string2boolean(req.getParameter(AUTHENTICATE_PARAMETER), false)) {

            // the authenticate parameter asks for a basic
            // authentication challenge when there is no login yet.
            throw new UserDirectoryException(null, this,
                            SecurityViolationType.Welcome.getMessage());
        }

        Debug.auth.println("OpenRealmsLoginManager.getLogin: returning ", ret);

        // Null means no header and no challenge was requested.
        return ret;
}

}
