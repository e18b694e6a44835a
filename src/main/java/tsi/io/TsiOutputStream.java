package tsi.io;

import com.bralatix.sdk.TractionOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The server's TractionOutputStream over a raw output stream (a servlet response, a temporary
 * file): bytes pass through unchanged and text is written as UTF-8.
 */
public class TsiOutputStream extends TractionOutputStream {

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final String LINE_END = "\n";

    private final OutputStream out;

    public TsiOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void print(String s) throws IOException {
        write(String.valueOf(s).getBytes(CHARSET));
    }

    @Override
    public void print(int i) throws IOException {
        print(String.valueOf(i));
    }

    @Override
    public void print(long l) throws IOException {
        print(String.valueOf(l));
    }

    @Override
    public void println() throws IOException {
        print(LINE_END);
    }

    @Override
    public void println(String s) throws IOException {
        print(s + LINE_END);
    }

    @Override
    public void println(int i) throws IOException {
        println(String.valueOf(i));
    }

    @Override
    public void println(long l) throws IOException {
        println(String.valueOf(l));
    }

    @Override
    public TsiOutputStream format(String format, Object... args) {
        return printUnchecked(String.format(format, args));
    }

    @Override
    public TsiOutputStream format(Locale locale, String format, Object... args) {
        return printUnchecked(String.format(locale, format, args));
    }

    private TsiOutputStream printUnchecked(String s) {
        try {
            print(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public TsiOutputStream append(CharSequence csq) throws IOException {
        print(String.valueOf(csq));
        return this;
    }

    @Override
    public TsiOutputStream append(CharSequence csq, int start, int end) throws IOException {
        print(String.valueOf(csq == null ? "null" : csq).substring(start, end));
        return this;
    }

    @Override
    public TsiOutputStream append(char c) throws IOException {
        print(String.valueOf(c));
        return this;
    }
}
