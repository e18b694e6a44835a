package com.tractionsoftware.kerberos;

import org.ietf.jgss.Oid;

/**
 * The SPNEGO response token (RFC 4178 NegTokenResp, also called NegTokenTarg): the negotiation
 * result, the chosen mechanism and that mechanism's response token.
 */
public final class NegTokenTarg {

    private final int result;
    private final Oid supportedMech;
    private final byte[] responseToken;

    /**
     * @param result the negotiation state (0 = accept-completed, 1 = accept-incomplete,
     *        2 = reject)
     * @param supportedMech the mechanism chosen
     * @param responseToken that mechanism's response token, or null
     */
    public NegTokenTarg(int result, Oid supportedMech, byte[] responseToken) {
        this.result = result;
        this.supportedMech = supportedMech;
        this.responseToken = responseToken;
    }

    @Override
    public final String toString() {
        return "NegTokenTarg[result=" + this.result + ", mech=" + this.supportedMech + ", responseToken="
                + ((this.responseToken == null) ? "none" : (this.responseToken.length + " bytes")) + "]";
    }
}
