package com.tractionsoftware.kerberos;

/**
 * Tells SPNEGO token kinds apart.
 */
public final class SPNEGO {

    /** An initial token (NegTokenInit inside the GSS-API framing). */
    public static final int NEG_TOKEN_INIT = 0;

    /** A response token (NegTokenTarg / NegTokenResp). */
    public static final int NEG_TOKEN_TARG = 1;

    private SPNEGO() {
    }

    /**
     * The kind of the token in buf[offset..offset+length): {@link #NEG_TOKEN_INIT},
     * {@link #NEG_TOKEN_TARG}, or -1 when it is neither.
     */
    public static final int checkTokenType(byte[] buf, int offset, int length) {
        if ((buf == null) || (length < 2) || (offset < 0) || (offset + length > buf.length)) {
            return -1;
        }
        switch (buf[offset] & 0xff) {
            case Der.APPLICATION_0:
                return NEG_TOKEN_INIT;
            case 0xa1:
                return NEG_TOKEN_TARG;
            default:
                return -1;
        }
    }
}
