package com.bralatix.sdk.util.process;

import com.bralatix.sdk.TractionOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that takes in an InputStream and writes to a TractionOutputStream.
 */
public interface Processor<X extends Exception> extends HasResultProvider {

    /**
     * this method operates like {@link Producer#produce} except
     * that it also reads from the given input stream.
     */
    public void process(InputStream in, TractionOutputStream out) throws IOException, X;

}
