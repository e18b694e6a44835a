package com.bralatix.sdk.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import com.bralatix.sdk.TractionOutputStream;

/** Runs producers and chains of processors, each writing into a result from its own result provider. */
public class ProcessingUtil {

    /** Runs the producer into a new result of its provider; on failure the result is released. */
    public static final <X extends Exception> Result getPopulatedResult(final Producer<X> producer) throws IOException, X {
        final Result result = producer.getResultProvider().getEmptyResult();
        boolean ok = false;
        try {
            try (TractionOutputStream out = result.getOutputStream()) {
                producer.produce(out);
            }
            ok = true;
            return result;
        } finally {
            if (!ok) result.release();
        }
    }

    /** Runs the processor on the input result into a new result of its provider; on failure the new result is released. */
    public static final <X extends Exception> Result getProcessedResult(final Processor<X> processor, final Result input) throws IOException, X {
        final Result result = processor.getResultProvider().getEmptyResult();
        boolean ok = false;
        try {
            try (InputStream in = input.getInputStream(); TractionOutputStream out = result.getOutputStream()) {
                processor.process(in, out);
            }
            ok = true;
            return result;
        } finally {
            if (!ok) result.release();
        }
    }

    /** Runs the producer and then each processor on the previous result; intermediate results are released. */
    public static final <X extends Exception> Result getResultFromChainedProcessors(final Producer<X> producer,
                                                                                 final Iterator<? extends Processor<X>> processors)
        throws IOException, X {
        Result current = getPopulatedResult(producer);
        while (processors.hasNext()) {
            final Processor<X> processor = processors.next();
            try {
                final Result next = getProcessedResult(processor, current);
                current.release();
                current = next;
            } catch (final IOException | RuntimeException | Error e) {
                current.release();
                throw e;
            } catch (final Exception e) {
                current.release();
                throw e;
            }
        }
        return current;
    }
}
