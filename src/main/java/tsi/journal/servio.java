package tsi.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.HexFormat;

import tsi.datamgr.datamgr;

/**
 * Serial input and output of journal records.
 * <p>
 * An instance is a growing byte buffer that a record is written into before it goes to the
 * journal in one piece ({@link #getData()}). The static methods read the same layout back from a
 * journal file and write text to dump files.
 * <p>
 * Layout: numbers are upper-case hexadecimal text (byte 2, short 4, int 8, long 16 characters; a record ends
 * with the short -1, "FFFF", and the pad, which dbfile.seekNextEntry looks for), strings are UTF-8 bytes whose
 * length is stored separately or which end with the pad, a single line feed. An attribute list
 * is a short count followed by name and value lines; an empty list is the count and one pad.
 */
public class servio {

    private static final byte PAD = '\n';

    private final ByteArrayOutputStream data;

    public servio() {
        this.data = new ByteArrayOutputStream();
    }

    // ---------------------------------------------------------------- sizes

    public static int szpad() {
        return 1;
    }

    public static int szshort() {
        return 4;
    }

    public static int szint() {
        return 8;
    }

    public static int szlong() {
        return 16;
    }

    /** The number of bytes the string takes in UTF-8. */
    public static int getUTF8StringLen(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** The number of bytes the characters take in UTF-8. */
    public static int getUTF8StringLen(char[] s) {
        return getUTF8StringLen(new String(s));
    }

    /** Parses hexadecimal digits; sixteen digits may give a negative value (all F is -1). */
    public static long dehexify(String hex) {
        return Long.parseUnsignedLong(hex.trim(), 16);
    }

    // ---------------------------------------------------------------- buffer

    public final void write(int b) {
        data.write(b);
    }

    public final void write(byte[] b) {
        data.write(b, 0, b.length);
    }

    public final void write(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    public final void writebyte(int b) {
        write(hexify(b & 0xff, 2));
    }

    public final void writeshort(int v) {
        write(hexify(v, szshort()));
    }

    public final void writeint(int v) {
        write(hexify(v, szint()));
    }

    public final void writelong(long v) {
        write(hexify(v, szlong()));
    }

    /** The low <tt>digits</tt> hexadecimal digits of the value, upper case. */
    private static byte[] hexify(long v, int digits) {
        return HexFormat.of().withUpperCase().toHexDigits(v, digits).getBytes(StandardCharsets.US_ASCII);
    }

    public final void writestringUTF8(String s) {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    public final void writepad() {
        data.write(PAD);
    }

    /** The bytes written so far. */
    public final byte[] getData() {
        return data.toByteArray();
    }

    /** The number of bytes written so far. */
    public final int size() {
        return data.size();
    }

    /** Drops the bytes written so far. */
    public final void reset() {
        data.reset();
    }

    /** Releases the buffered bytes. */
    public final void close() {
        data.reset();
    }

    // ---------------------------------------------------------------- reading a journal file

    public static int readunsignedbyte(BufferedRandomAccessFile f) throws IOException {
        return (int) dehexify(readstringUTF8(f, 2));
    }

    private static int readrawbyte(BufferedRandomAccessFile f) throws IOException {
        int b = f.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static short readshort(BufferedRandomAccessFile f) throws IOException {
        return (short) dehexify(readstringUTF8(f, szshort()));
    }

    public static int readint(BufferedRandomAccessFile f) throws IOException {
        return (int) dehexify(readstringUTF8(f, szint()));
    }

    public static long readlong(BufferedRandomAccessFile f) throws IOException {
        return dehexify(readstringUTF8(f, szlong()));
    }

    public static Date readdate(BufferedRandomAccessFile f) throws IOException {
        return new Date(readlong(f));
    }

    /** Reads <tt>len</tt> bytes and decodes them as UTF-8. */
    public static String readstringUTF8(BufferedRandomAccessFile f, int len) throws IOException {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) readrawbyte(f);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Reads a line ended by the pad (which is consumed) as UTF-8. */
    private static String readlineUTF8(BufferedRandomAccessFile f) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = readrawbyte(f)) != PAD) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Reads an attribute list into <tt>ht</tt> and returns it. */
    public static Hashtable<String, String> readAttributes(Hashtable<String, String> ht, BufferedRandomAccessFile f)
            throws IOException {
        int num = readshort(f);
        if (num > 0) {
            while (num-- > 0) {
                String name = readlineUTF8(f);
                String value = readlineUTF8(f);
                ht.put(name, value);
            }
        } else {
            f.skipBytes(szpad());
        }
        return ht;
    }

    // ---------------------------------------------------------------- writing

    /** Writes an attribute list; null is written as an empty list. */
    public static void writeAttributes(servio sb, Hashtable<String, String> ht) {
        if (ht == null || ht.isEmpty()) {
            sb.writeshort(0);
            sb.writepad();
            return;
        }
        sb.writeshort(ht.size());
        Enumeration<String> names = ht.keys();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            sb.writestringUTF8(name);
            sb.writepad();
            sb.writestringUTF8(ht.get(name));
            sb.writepad();
        }
    }

    public static void writestringUTF8(BufferedRandomAccessFile f, String s) throws IOException {
        f.write(s.getBytes(StandardCharsets.UTF_8));
    }

    public static void writepad(BufferedRandomAccessFile f) throws IOException {
        f.write(PAD);
    }

    public static void writeint(BufferedRandomAccessFile f, int v) throws IOException {
        f.write(hexify(v, szint()));
    }

    public static void writelong(BufferedRandomAccessFile f, long v) throws IOException {
        f.write(hexify(v, szlong()));
    }

    // ---------------------------------------------------------------- data manager blocks

    /** Writes a short UTF-8 byte count and the bytes: two bytes more than the UTF-8 length. */
    public static void writeUTF(datamgr dm, char[] s) throws IOException {
        byte[] b = new String(s).getBytes(StandardCharsets.UTF_8);
        dm.putShort((short) b.length);
        for (byte v : b) {
            dm.put(v);
        }
    }

    /** Reads what {@link #writeUTF(datamgr, char[])} wrote. */
    public static String readUTF(datamgr dm) throws IOException {
        int len = dm.getShort() & 0xffff;
        byte[] b = new byte[len];
        dm.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
