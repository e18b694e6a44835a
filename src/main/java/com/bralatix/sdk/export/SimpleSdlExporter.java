package com.bralatix.sdk.export;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;

import java.util.Collections;
import java.util.Iterator;

/**
 * A simple exporter that only evaluates SDL to produce its final result.
 */
public class SimpleSdlExporter extends Exporter {

  /**
   * Create a new exporter.
   *
   * @param context
   *  the relevant context
   * @param config
   *  the associated configuration
   * @param settings
   *  the associated settings
   */
  public SimpleSdlExporter(Context context, Configuration config, GetProperty settings) {
    super(context, config, settings);
  }


  /**
   * Explicitly provide the producer to be used for this exporter.
   *
   * @return
   *  the producer
   */
  @Override
  protected final Producer<ExportFailedException> getProducer() {
    // The SDL evaluation writes the final result directly, so no conversion steps follow.
    return getDefaultSdlEvaluatorFinalProducer();
  }

  /**
   * Return the processors that should be applied to convert intermediate results or deliver the
   * final results to its destination, in the order they should be applied.
   *
   * @return
   *  the processors, if any
   */
  @Override
  protected final Iterator<Processor<ExportFailedException>> getProcessors() {
    // An empty iterator means the producer's output is the delivered result as is.
    return Collections.emptyIterator();
  }
}
