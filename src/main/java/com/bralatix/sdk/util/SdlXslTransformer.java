/*
 * Builds XML transformers whose XSL stylesheet is produced at run time by evaluating SDL.
 * getInstance checks the evaluator and passes an empty configuration to the DynamicXslTransformer
 * base class. getXslDocument drives a Producer that writes the evaluator's output through a
 * temp-file result provider. An inner helper gives that provider its context, name, debug writer
 * and file extension.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.ProcessingUtil;
import com.bralatix.sdk.util.process.Producer;
import com.bralatix.sdk.util.process.Result;
import com.bralatix.sdk.util.process.ResultProvider;
import com.bralatix.sdk.util.process.TempFileResult;
import com.bralatix.sdk.util.process.TempFileResultProvider;

import java.io.IOException;

/**
 * <p>Transforms XML using a dynamic XSL document, where the dynamic document is created by
 * an SDL evaluation. The output of the {@link SdlEvaluator} is written to a temporary
 * file which then serves as the XSL document.</p>
 */
public final class SdlXslTransformer extends DynamicXslTransformer {
	private final SdlEvaluator sdlEvaluator;

	private final NamedLogWriter debugWriter;

	public static final Transformer getInstance(SdlEvaluator sdlEvaluator, NamedLogWriter debugWriter) {

		// Only valid evaluators get through; any other gets an IllegalArgumentException, so every
		// instance holds an evaluator that was valid when it was built.
		if (sdlEvaluator.isValid()) {
			return new SdlXslTransformer(SimpleProperties.getEmptyConfiguration("sdlxsl"),
										 sdlEvaluator, debugWriter);
		} else {
			throw new IllegalArgumentException("The SDL evaluator " + sdlEvaluator + " is not valid.");
		}

	}

	private SdlXslTransformer(Configuration config, SdlEvaluator sdlEvaluator, NamedLogWriter debugWriter) {
		super(config);
		this.sdlEvaluator = sdlEvaluator;
		this.debugWriter = debugWriter;
	}

	@Override
	protected final Result getXslDocument() throws IOException {
		// Each call builds a new producer and a new result provider, and nothing from an earlier
		// call is kept in this class.
		return ProcessingUtil.getPopulatedResult(getProducer());
	}

	@Override
	protected final NamedLogWriter getDebugWriter() {
		return debugWriter;
	}

	private final Producer<IOException> getProducer() {
		return new Producer<IOException>() {
			@Override
			public final ResultProvider getResultProvider() {
				return TempFileResultProvider.getInstance(getTempFileResultHelper());
			}

			@Override
			public final void produce(TractionOutputStream out) throws IOException {
				// The SDL output is written straight into the stream supplied by the temp-file
				// result provider.
				sdlEvaluator.eval(out);
			}
		};
	}

	private final TempFileResult.Helper getTempFileResultHelper() {
		return new TempFileResult.Helper() {
			@Override
			public final Context getContext() {
				return sdlEvaluator.getScope().getContext();
			}

			@Override
			public final String getName() {
				// The name comes from the configuration that getInstance built from "sdlxsl".
				return SdlXslTransformer.this.getConfiguration().getName();
			}

			@Override
			public final NamedLogWriter getDebugWriter() {
				return debugWriter;
			}

			@Override
			public final String getSuggestedTempFileExtension() {
				return "xsl";
			}
		};
	}
}
