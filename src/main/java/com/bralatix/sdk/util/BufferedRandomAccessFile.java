package com.bralatix.sdk.util;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A random access file with a read/write buffer in front of java.io.RandomAccessFile, for the many small reads and
 * writes of the journal and index files. filbuf(n) reads n bytes ahead into the buffer; setfilbuf(data) makes the
 * given bytes the buffer content at the current position.
 */
public class BufferedRandomAccessFile implements DataInput, DataOutput, Closeable, Flushable {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private final RandomAccessFile file;
    private final String path;
    private final int defaultBufferSize;

    /** The buffer: holds bufLen bytes of the file starting at bufStart. */
    private byte[] buf;
    private long bufStart;
    private int bufLen;
    /** The part of the buffer changed and not yet written: [dirtyStart, dirtyEnd). */
    private int dirtyStart = -1;
    private int dirtyEnd = -1;
    /** The logical file position. */
    private long pos;
    /** When the buffer was set with setfilbuf, it must not be written back. */
    private boolean externalBuffer;

    public BufferedRandomAccessFile(final String name, final String mode) throws FileNotFoundException {
        this(new File(name), mode, DEFAULT_BUFFER_SIZE);
    }

    public BufferedRandomAccessFile(final File file, final String mode) throws FileNotFoundException {
        this(file, mode, DEFAULT_BUFFER_SIZE);
    }

    public BufferedRandomAccessFile(final String name, final String mode, final int bufferSize) throws FileNotFoundException {
        this(new File(name), mode, bufferSize);
    }

    public BufferedRandomAccessFile(final File file, final String mode, final int bufferSize) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, mode);
        this.path = file.getPath();
        this.defaultBufferSize = Math.max(bufferSize, 16);
        this.buf = new byte[this.defaultBufferSize];
    }

    // ---- buffer management ----

    /** Writes the changed part of the buffer to the file. */
    @Override
    public final void flush() throws IOException {
        if (dirtyStart >= 0) {
            if (!externalBuffer) {
                file.seek(bufStart + dirtyStart);
                file.write(buf, dirtyStart, dirtyEnd - dirtyStart);
            }
            dirtyStart = dirtyEnd = -1;
        }
    }

    private final void dropBuffer() throws IOException {
        flush();
        bufLen = 0;
        bufStart = pos;
        if (externalBuffer) {
            externalBuffer = false;
            buf = new byte[defaultBufferSize];
        }
    }

    private final boolean inBuffer(final long p) {
        return p >= bufStart && p < bufStart + bufLen;
    }

    /** Fills the buffer from the file starting at pos with up to size bytes; returns the bytes available. */
    private final int fill(final int size) throws IOException {
        dropBuffer();
        if (buf.length < size) buf = new byte[size];
        file.seek(pos);
        int n = 0;
        while (n < size) {
            final int r = file.read(buf, n, size - n);
            if (r < 0) break;
            n += r;
        }
        bufStart = pos;
        bufLen = n;
        return n;
    }

    /** Reads n bytes from the current position into the buffer, so that the next n bytes read come from memory. */
    public final void filbuf(final int n) throws IOException {
        if (inBuffer(pos) && pos + n <= bufStart + bufLen) return;
        fill(Math.max(n, defaultBufferSize));
    }

    /** Makes data the buffer content at the current position: reads there come from data, not from the file. */
    public final void setfilbuf(final byte[] data) throws IOException {
        flush();
        buf = data;
        bufStart = pos;
        bufLen = data.length;
        externalBuffer = true;
    }

    // ---- position and size ----

    public final long getFilePointer() {
        return pos;
    }

    /** The offset in the file where the next read or write happens (the same as getFilePointer). */
    public final long getOffset() {
        return pos;
    }

    /**
     * Moves to newPos; what was written so far goes to the file first (the datamgr map files are flushed by writing
     * their records and seeking back to the start, and are closed only with their journal).
     */
    public final void seek(final long newPos) throws IOException {
        if (newPos < 0) throw new IOException("Negative seek offset " + newPos + " in " + path);
        flush();
        pos = newPos;
    }

    public final long length() throws IOException {
        return Math.max(file.length(), dirtyEnd >= 0 && !externalBuffer ? bufStart + dirtyEnd : 0);
    }

    public final void setLength(final long newLength) throws IOException {
        flush();
        bufLen = 0;
        file.setLength(newLength);
        if (pos > newLength) pos = newLength;
    }

    @Override
    public final int skipBytes(final int n) throws IOException {
        if (n <= 0) return 0;
        final long len = externalBuffer ? Math.max(length(), bufStart + bufLen) : length();
        final long newPos = Math.max(pos, Math.min(len, pos + n));
        final int skipped = (int) (newPos - pos);
        pos = newPos;
        return skipped;
    }

    @Override
    public final void close() throws IOException {
        try {
            flush();
        } finally {
            file.close();
        }
    }

    // ---- reading ----

    public final int read() throws IOException {
        if (!inBuffer(pos)) {
            if (externalBuffer) dropBuffer();
            if (fill(defaultBufferSize) <= 0) return -1;
        }
        return buf[(int) (pos++ - bufStart)] & 0xff;
    }

    public final int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) return 0;
        // as many bytes as are asked for, unless the file ends (datafile reads a whole block in one call)
        int total = 0;
        while (total < len) {
            if (!inBuffer(pos)) {
                if (externalBuffer) dropBuffer();
                if (fill(Math.max(len - total, defaultBufferSize)) <= 0) break;
            }
            final int start = (int) (pos - bufStart);
            final int n = Math.min(len - total, bufLen - start);
            System.arraycopy(buf, start, b, off + total, n);
            pos += n;
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public final void readFully(final byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public final void readFully(final byte[] b, final int off, final int len) throws IOException {
        int n = 0;
        while (n < len) {
            final int r = read(b, off + n, len - n);
            if (r < 0) throw new EOFException(path);
            n += r;
        }
    }

    private final int readOrEOF() throws IOException {
        final int b = read();
        if (b < 0) throw new EOFException(path);
        return b;
    }

    @Override
    public final boolean readBoolean() throws IOException {
        return readOrEOF() != 0;
    }

    @Override
    public final byte readByte() throws IOException {
        return (byte) readOrEOF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        return readOrEOF();
    }

    @Override
    public final short readShort() throws IOException {
        return (short) ((readOrEOF() << 8) | readOrEOF());
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        return (readOrEOF() << 8) | readOrEOF();
    }

    @Override
    public final char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    @Override
    public final int readInt() throws IOException {
        return (readOrEOF() << 24) | (readOrEOF() << 16) | (readOrEOF() << 8) | readOrEOF();
    }

    @Override
    public final long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    @Override
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /** Reads a line of bytes as ISO-8859-1 characters, as RandomAccessFile.readLine does. */
    @Override
    public final String readLine() throws IOException {
        final java.io.ByteArrayOutputStream line = readLineBytes();
        return line == null ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Reads a line as readLine does, but decodes its bytes as UTF-8. */
    public final String readLineUTF8() throws IOException {
        final java.io.ByteArrayOutputStream line = readLineBytes();
        return line == null ? null : line.toString(StandardCharsets.UTF_8);
    }

    /** The bytes up to the end of the line ("\n", "\r" or "\r\n", not included), or null at the end of the file. */
    private java.io.ByteArrayOutputStream readLineBytes() throws IOException {
        final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int c = -1;
        boolean eol = false;
        while (!eol) {
            switch (c = read()) {
                case -1:
                case '\n':
                    eol = true;
                    break;
                case '\r':
                    eol = true;
                    final long cur = pos;
                    if (read() != '\n') pos = cur;
                    break;
                default:
                    line.write(c);
                    break;
            }
        }
        return c == -1 && line.size() == 0 ? null : line;
    }

    @Override
    public final String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }

    // ---- writing ----

    @Override
    public final void write(final int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public final void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public final void write(final byte[] b, int off, int len) throws IOException {
        if (externalBuffer) dropBuffer();
        while (len > 0) {
            if (!(pos >= bufStart && pos <= bufStart + bufLen && pos < bufStart + buf.length)) {
                // start a new buffer at pos, holding the file's bytes there so that reads stay correct
                fill(defaultBufferSize);
            }
            final int start = (int) (pos - bufStart);
            final int n = Math.min(len, buf.length - start);
            System.arraycopy(b, off, buf, start, n);
            if (dirtyStart < 0) {
                dirtyStart = start;
                dirtyEnd = start + n;
            } else {
                dirtyStart = Math.min(dirtyStart, start);
                dirtyEnd = Math.max(dirtyEnd, start + n);
            }
            bufLen = Math.max(bufLen, start + n);
            pos += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public final void writeBoolean(final boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    @Override
    public final void writeByte(final int v) throws IOException {
        write(v);
    }

    @Override
    public final void writeShort(final int v) throws IOException {
        write(new byte[] { (byte) (v >>> 8), (byte) v }, 0, 2);
    }

    @Override
    public final void writeChar(final int v) throws IOException {
        writeShort(v);
    }

    @Override
    public final void writeInt(final int v) throws IOException {
        write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v }, 0, 4);
    }

    @Override
    public final void writeLong(final long v) throws IOException {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    @Override
    public final void writeFloat(final float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public final void writeDouble(final double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    /** Writes len bytes of b from off (the same as write(b, off, len)). */
    public final void writeBytes(final byte[] b, final int off, final int len) throws IOException {
        write(b, off, len);
    }

    /** Writes the low byte of each character, as RandomAccessFile.writeBytes does. */
    @Override
    public final void writeBytes(final String s) throws IOException {
        write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public final void writeChars(final String s) throws IOException {
        for (int i = 0; i < s.length(); i++) writeChar(s.charAt(i));
    }

    @Override
    public final void writeUTF(final String s) throws IOException {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(s.length() + 2);
        new DataOutputStream(bytes).writeUTF(s);
        write(bytes.toByteArray());
    }

    @Override
    public String toString() {
        return path;
    }
}
