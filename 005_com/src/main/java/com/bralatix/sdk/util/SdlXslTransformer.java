/*
 * An XSL transformer whose stylesheet is produced by evaluating an SDL evaluator. getInstance
 * rejects an invalid evaluator and gives the new transformer an empty configuration named
 * "sdlxsl". When the parent class asks for the XSL document, a producer streams the evaluator's
 * output into a temporary-file result with an "xsl" extension. The temp-file helper takes its
 * context from the evaluator's scope and its name from the current configuration, so a
 * configuration must be set before the document is requested, which getInstance does.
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
import java.io.PrintWriter;

public final class SdlXslTransformer extends DynamicXslTransformer {

    private final SdlEvaluator sdlEvaluator;
    private final NamedLogWriter debugWriter;

    public static final Transformer getInstance(final SdlEvaluator sdlEvaluator, final NamedLogWriter debugWriter) {
        if (sdlEvaluator.isValid()) {
            SdlXslTransformer ret = new SdlXslTransformer(sdlEvaluator, debugWriter);
            ret.setConfiguration(SimpleProperties.getEmptyConfiguration("sdlxsl"));
            return ret;
        } else {
            // An invalid evaluator is rejected with IllegalArgumentException when the instance is
            // created.
            throw new IllegalArgumentException("The SDL evaluator " + sdlEvaluator + " is not valid.");
        }
    }

    private SdlXslTransformer(final SdlEvaluator sdlEvaluator, final NamedLogWriter debugWriter) {
        this.sdlEvaluator = sdlEvaluator;
        this.debugWriter = debugWriter;
    }

    @Override
    public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
        return false;
    }

    @Override
    protected final Result getXslDocument() throws IOException {
        // A new producer is built on each call, so the SDL is evaluated again each time the
        // document is requested.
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
                return TempFileResultProvider.getInstance(SdlXslTransformer.this.getTempFileResultHelper());
            }

            @Override
            public final void produce(final TractionOutputStream output) throws IOException {
                // The evaluator writes into the output stream supplied by the result provider, so
                // its output goes to the temporary file.
                SdlXslTransformer.this.sdlEvaluator.eval(output);
            }
        };
    }

    private final TempFileResult.Helper getTempFileResultHelper() {
        return new TempFileResult.Helper() {

            @Override
            public final Context getContext() {
                // The temporary file uses the same context that the SDL is evaluated in.
                return SdlXslTransformer.this.sdlEvaluator.getScope().getContext();
            }

            @Override
            public final String getName() {
                return SdlXslTransformer.this.getConfiguration().getName();
            }

            @Override
            public final NamedLogWriter getDebugWriter() {
                return SdlXslTransformer.this.debugWriter;
            }

            @Override
            public final String getSuggestedTempFileExtension() {
                return "xsl";
            }
        };
    }

}
