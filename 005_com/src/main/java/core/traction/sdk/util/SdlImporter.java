/*
 * Runs SDL specifications taken from the importer's configuration. Validation checks that both the
 * run and the setup properties in the sdl namespace are non-empty. run and setup each build an
 * evaluator from their own property and evaluate it into the context's writer. Both go through
 * createSdlEvaluator, which reads the property, asks the context's SDL factory for an evaluator,
 * and raises a ConfigurationException for an invalid one before anything is written.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.SdlEvaluator;

import java.io.IOException;
import java.io.PrintWriter;

public class SdlImporter extends Importer
{
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // The run and setup properties are both checked, in that order, so that each missing one
        // is reported; the configuration is valid only when both checks return true.
        boolean runValid = requireNonEmptyProperty(SimplePropertyNameMapper.ns("run", "sdl"), config, errorStream);
        boolean setupValid = requireNonEmptyProperty(SimplePropertyNameMapper.ns("setup", "sdl"), config, errorStream);
        return runValid && setupValid;
    }

    @Override
    public final void run(Context context) throws IOException, ConfigurationException
    {
        // Final, so a subclass can change which evaluator is built by overriding
        // createSdlEvaluator but not how it is run or where the output goes.
        createSdlEvaluator(context, SimplePropertyNameMapper.ns("run", "sdl")).eval(context.getWriter());
    }

    @Override
    public final void setup(Context context) throws IOException, ConfigurationException
    {
        createSdlEvaluator(context, SimplePropertyNameMapper.ns("setup", "sdl")).eval(context.getWriter());
    }

    /**
     * The spec string is passed to the factory exactly as getConfiguration().getProperty returns
     * it, with no trimming or default.
     */
    protected SdlEvaluator createSdlEvaluator(Context context, String propName) throws ConfigurationException
    {
        String evalSpec = getConfiguration().getProperty(propName);
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, evalSpec);
        // An evaluator that reports itself invalid is never returned; the message names the
        // property, its value and this importer, so the bad entry can be traced.
        if (eval.isValid())
            return eval;
        else
            throw new ConfigurationException("Failed to load SDL evaluator for " + propName + "=" + evalSpec + " from " +
                                             this + ".");
    }
}
