package com.bralatix.sdk.export;

import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;

import java.util.Collections;
import java.util.Iterator;

/**
 * <p>This exporter adapts the SDL evaluation process to be used as an exporter,
 * using the default SDL evaluator producer and no chain processors.</p>
 */
public class SimpleSdlExporter extends Exporter {

    @Override
    protected final Producer<ExportFailedException> getProducer() {
        // Both hooks are final, so subclasses cannot swap in another producer or add chain
        // processors.
        return getDefaultSdlEvaluatorFinalProducer();
    }

    @Override
    protected final Iterator<Processor<ExportFailedException>> getProcessors() {
        // An empty iterator means the default producer's output reaches the exporter with no
        // processing step between.
        return Collections.<Processor<ExportFailedException>>emptyList().iterator();
    }

}
