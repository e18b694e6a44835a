package com.tractionsoftware.kerberos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The SPNEGO initial token (RFC 4178 NegTokenInit, in its GSS-API framing): the list of offered
 * mechanisms, the first mechanism's token and, in tokens a server sends, the Microsoft "negHints"
 * principal name.
 */
public final class NegTokenInit {

    private final List<Oid> mechTypes = new ArrayList<Oid>();
    private byte[] mechToken;
    private String principal;

    /** An empty token, to be filled by {@link #decode(byte[], int, int)}. */
    public NegTokenInit() {
    }

    /** A token offering the given mechanisms, naming the given principal in its hints. */
    public NegTokenInit(List<Oid> mechTypes, String principal) {
        this.mechTypes.addAll(mechTypes);
        this.principal = principal;
    }

    /** The offered mechanism at the index, or null when there is none. */
    public final Oid getOidAt(int index) {
        return ((index >= 0) && (index < this.mechTypes.size())) ? this.mechTypes.get(index) : null;
    }

    /** The token of the first (preferred) mechanism, or null. */
    public final byte[] getMechtoken() {
        return this.mechToken;
    }

    /**
     * Reads a token from buf[offset..offset+length).
     *
     * @throws IOException when the bytes are no SPNEGO initial token
     */
    public final void decode(byte[] buf, int offset, int length) throws IOException {
        final int limit = offset + length;
        final Der.Element app = Der.read(buf, offset, limit);
        if (app.tag != Der.APPLICATION_0) {
            throw new IOException("Not a GSS-API initial context token");
        }
        final List<Der.Element> appParts = app.children();
        if ((appParts.size() != 2) || (appParts.get(0).tag != Der.OID)) {
            throw new IOException("Bad GSS-API initial context token");
        }
        final Oid thisMech = toOid(appParts.get(0));
        if (!CommonOids.SPNEGO.equals(thisMech)) {
            throw new IOException("Not a SPNEGO token: " + thisMech);
        }
        final Der.Element choice = appParts.get(1);
        if (choice.tag != Der.context(0)) {
            throw new IOException("Not a NegTokenInit");
        }
        final Der.Element seq = choice.single();
        if (seq.tag != Der.SEQUENCE) {
            throw new IOException("Bad NegTokenInit");
        }
        this.mechTypes.clear();
        this.mechToken = null;
        for (Der.Element field : seq.children()) {
            if (field.tag == Der.context(0)) {
                final Der.Element list = field.single();
                if (list.tag != Der.SEQUENCE) {
                    throw new IOException("Bad mechTypes");
                }
                for (Der.Element oid : list.children()) {
                    if (oid.tag != Der.OID) {
                        throw new IOException("Bad mechType");
                    }
                    this.mechTypes.add(toOid(oid));
                }
            } else if (field.tag == Der.context(2)) {
                final Der.Element octets = field.single();
                if (octets.tag != Der.OCTET_STRING) {
                    throw new IOException("Bad mechToken");
                }
                this.mechToken = octets.content();
            } else if (field.tag == Der.context(3)) {
                this.principal = readHintName(field.single());
            }
            // reqFlags [1] is not used
        }
    }

    /**
     * Writes the token: the mechanisms, the mechanism token if any, and the principal as the
     * negHints name if any.
     */
    public final byte[] encode() throws IOException {
        final ByteArrayOutputStream oids = new ByteArrayOutputStream();
        try {
            for (Oid oid : this.mechTypes) {
                oids.write(oid.getDER());
            }
        } catch (GSSException e) {
            throw new IOException(e);
        }
        byte[] fields = Der.encode(Der.context(0), Der.encode(Der.SEQUENCE, oids.toByteArray()));
        if (this.mechToken != null) {
            fields = Der.concat(fields, Der.encode(Der.context(2), Der.encode(Der.OCTET_STRING, this.mechToken)));
        }
        if (this.principal != null) {
            final byte[] hintName = Der.encode(Der.context(0),
                    Der.encode(Der.GENERAL_STRING, this.principal.getBytes(StandardCharsets.US_ASCII)));
            fields = Der.concat(fields, Der.encode(Der.context(3), Der.encode(Der.SEQUENCE, hintName)));
        }
        final byte[] negotiationToken = Der.encode(Der.context(0), Der.encode(Der.SEQUENCE, fields));
        try {
            return Der.encode(Der.APPLICATION_0, Der.concat(CommonOids.SPNEGO.getDER(), negotiationToken));
        } catch (GSSException e) {
            throw new IOException(e);
        }
    }

    @Override
    public final String toString() {
        return "NegTokenInit[mechTypes=" + this.mechTypes + ", mechToken="
                + ((this.mechToken == null) ? "none" : (this.mechToken.length + " bytes"))
                + ((this.principal == null) ? "" : (", principal=" + this.principal)) + "]";
    }

    private static final Oid toOid(Der.Element oid) throws IOException {
        try {
            return new Oid(Der.encode(Der.OID, oid.content()));
        } catch (GSSException e) {
            throw new IOException("Bad OID", e);
        }
    }

    /** Reads hintName [0] GeneralString from a NegHints sequence; other forms give null. */
    private static final String readHintName(Der.Element hints) throws IOException {
        if (hints.tag != Der.SEQUENCE) {
            return null;
        }
        for (Der.Element hint : hints.children()) {
            if (hint.tag == Der.context(0)) {
                final Der.Element name = hint.single();
                if (name.tag == Der.GENERAL_STRING) {
                    return new String(name.content(), StandardCharsets.US_ASCII);
                }
            }
        }
        return null;
    }
}
