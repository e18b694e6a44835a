package com.tractionsoftware.kerberos;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Object identifiers of the security mechanisms used with SPNEGO.
 */
public final class CommonOids {

    private CommonOids() {
    }

    /** Kerberos V5 (RFC 1964). */
    public static final Oid KERBEROS5 = create("1.2.840.113554.1.2.2");

    /** The Kerberos V5 identifier that Microsoft clients use. */
    public static final Oid MSKERBEROS5 = create("1.2.840.48018.1.2.2");

    /** SPNEGO itself (RFC 4178). */
    public static final Oid SPNEGO = create("1.3.6.1.5.5.2");

    private static final Oid create(String dotted) {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
