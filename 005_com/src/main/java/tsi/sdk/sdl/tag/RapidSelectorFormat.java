/*
 * Filter tag that reformats evaluated content for rapid selectors, using the formatting picked by
 * the configured "mode" property. setConfiguration must run before applyFilter so that the mode
 * field is set.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameUtil;

import java.io.PrintWriter;

/**
 * Filter for formatting content for rapid selectors.
 *
 *
 */
public final class RapidSelectorFormat
    extends FilterTag
{

    private static final String PROP_NAME_MODE = "mode";

    /**
     * Defines the mode for formatting
     *
     */
    private static enum Mode
    {
        LabelName
    }

    /**
     * Volatile, so a mode written by setConfiguration is visible to threads that later call
     * applyFilter.
     */
    private volatile Mode mode;

    public RapidSelectorFormat(Configuration config)
    {
        super(config);
    }

    public final boolean validateConfiguration(Configuration cfg, PrintWriter log)
    {
        boolean rval;
        try
        {
            // A missing mode gives null and an unknown name does not match any constant, and
            // Mode.valueOf throws a RuntimeException in both cases.
            Mode.valueOf(SimpleProperties.loadString(cfg, PROP_NAME_MODE, null));
            rval = false;
        }
        catch (final RuntimeException exc)
        {
            // The failure is written to the supplied log, and true is returned to report a bad
            // configuration; a valid mode returns false.
            exc.printStackTrace(log);
            rval = true;
        }
        return rval;
    }

    public final void setConfiguration(Configuration cfg)
    {
        super.setConfiguration(cfg);
        // Uses the same parse as validation, so an invalid mode makes this method throw.
        mode = Mode.valueOf(SimpleProperties.loadString(cfg, PROP_NAME_MODE, null));
    }

    public final String applyFilter(Scope scope, final String eval)
    {
        final String rval;
        switch (mode)
        {
            // LabelName is the only mode and default shares its branch, so every mode formats the
            // value as a label name.
            case LabelName:
            default:
                rval = LabelNameUtil.getRapidSelectorFormattedLabelName(eval);
                break;
        }
        return rval;
    }
}
