package com.bralatix.sdk.util.process;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Consumer is different from a Processor in that it doesn't produce
 * any output - it only reads the given InputStream.
 */
public interface Consumer<X extends Exception> {

    /**
     * Consumes the given input stream of the given length.
     */
    public void consume(InputStream in, long length) throws IOException, X;

}
