/*
 * Runs configured SDL as an importer: run and setup each look up a spec under their own namespaced
 * "sdl" property, build an evaluator through the context's SDL factory, and evaluate it into the
 * context's writer.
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
        // The run key is checked first; the setup key is checked only when that call returns
        // false.
        if (requireNonEmptyProperty(SimplePropertyNameMapper.ns("run", "sdl"), config, errorStream))
            return true;
        if (requireNonEmptyProperty(SimplePropertyNameMapper.ns("setup", "sdl"), config, errorStream))
            return true;
        return false;
    }

    @Override
    public final void run(Context context) throws IOException, ConfigurationException
    {
        createSdlEvaluator(context, SimplePropertyNameMapper.ns("run", "sdl")).eval(context.getWriter());
    }

    @Override
    public final void setup(Context context) throws IOException, ConfigurationException
    {
        createSdlEvaluator(context, SimplePropertyNameMapper.ns("setup", "sdl")).eval(context.getWriter());
    }

    protected SdlEvaluator createSdlEvaluator(Context context, String propName) throws ConfigurationException
    {
        // The spec is read from this importer's own configuration, not from the context.
        String evalSpec = getConfiguration().getProperty(propName);
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, evalSpec);
        // An invalid evaluator becomes a ConfigurationException naming the property, its value and
        // this importer.
        if (eval.isValid())
            return eval;
        else
            throw new ConfigurationException("Failed to load SDL evaluator for " + propName + "=" + evalSpec + " from " +
                                             this + ".");
    }
}
