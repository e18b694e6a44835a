package com.tractionsoftware.kerberos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A minimal DER (ASN.1) reader and writer for the SPNEGO tokens of this package.
 */
final class Der {

    static final int SEQUENCE = 0x30;
    static final int OCTET_STRING = 0x04;
    static final int OID = 0x06;
    static final int GENERAL_STRING = 0x1b;
    static final int APPLICATION_0 = 0x60;

    private Der() {
    }

    /** The tag byte of a constructed, context-specific element. */
    static final int context(int n) {
        return 0xa0 | n;
    }

    /** One element read from a byte array: its tag and the bounds of its content. */
    static final class Element {

        final int tag;
        final byte[] data;
        final int contentOffset;
        final int contentLength;
        final int end;

        private Element(int tag, byte[] data, int contentOffset, int contentLength) {
            this.tag = tag;
            this.data = data;
            this.contentOffset = contentOffset;
            this.contentLength = contentLength;
            this.end = contentOffset + contentLength;
        }

        byte[] content() {
            return Arrays.copyOfRange(this.data, this.contentOffset, this.end);
        }

        /** The elements that make up the content of this (constructed) element. */
        List<Element> children() throws IOException {
            final List<Element> ret = new ArrayList<Element>();
            int pos = this.contentOffset;
            while (pos < this.end) {
                final Element child = read(this.data, pos, this.end);
                ret.add(child);
                pos = child.end;
            }
            return ret;
        }

        /** The only element inside this one (for explicit tags). */
        Element single() throws IOException {
            return read(this.data, this.contentOffset, this.end);
        }
    }

    /** Reads the element starting at offset; it must end at or before limit. */
    static final Element read(byte[] data, int offset, int limit) throws IOException {
        if (offset + 2 > limit) {
            throw new IOException("Truncated DER element");
        }
        final int tag = data[offset] & 0xff;
        int pos = offset + 1;
        int length = data[pos++] & 0xff;
        if (length == 0x80) {
            throw new IOException("Indefinite DER length not supported");
        }
        if ((length & 0x80) != 0) {
            final int count = length & 0x7f;
            if ((count > 4) || (pos + count > limit)) {
                throw new IOException("Bad DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xff);
            }
            if (length < 0) {
                throw new IOException("Bad DER length");
            }
        }
        if (pos + length > limit) {
            throw new IOException("Truncated DER element");
        }
        return new Element(tag, data, pos, length);
    }

    /** Encodes one element from its tag and content. */
    static final byte[] encode(int tag, byte[] content) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(tag);
        final int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else if (len < 0x10000) {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        } else if (len < 0x1000000) {
            out.write(0x83);
            out.write(len >> 16);
            out.write(len >> 8);
            out.write(len);
        } else {
            out.write(0x84);
            out.write(len >>> 24);
            out.write(len >> 16);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(content, 0, len);
        return out.toByteArray();
    }

    static final byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
