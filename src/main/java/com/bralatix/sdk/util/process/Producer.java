package com.bralatix.sdk.util.process;

import com.bralatix.sdk.TractionOutputStream;

import java.io.IOException;

/**
 * A Producer instance is just something that can be called via
 * {@code produce}.  It could return a considerable amount of data
 * so it may not be convenient to actually return a string or buffer.
 *
 */
// TODO: should template <T> to represent the return type
public interface Producer<X extends Exception> extends HasResultProvider {

    /**
     * this method needs to produce its output to the given stream.
     */
    public void produce(TractionOutputStream out) throws IOException, X;

}
