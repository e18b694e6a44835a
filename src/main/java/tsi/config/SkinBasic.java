package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.IncludeManager;

import java.io.PrintWriter;

import tsi.sdk.Context_;

/**
 * The most basic {@linkplain Skin skin}, which writes the old stylesheet links.
 */
public class SkinBasic extends Skin {
    /**
     * Passes every argument to Skin unchanged and adds no state of its own.
     */
    public SkinBasic(
        final Configuration config,
        final Context context,
        final Skin.Options options,
        final GetProperty overrides
    ) {
        super(config, context, options, overrides);
    }

    @Override
    public final void
    writeStylesheetsHtml(
        final PrintWriter out, ///< Html content should be sent here.
        final IncludeManager.Mode includeMode ///< The [Include Mode] to use with sub-resources.
    ) {
        // Writes the old stylesheet links through the context's view helper, using the given
        // include mode.
        context.getViewGenUtil().writeOldStylesheetLinks(out, includeMode);
    }

    // Gives access to the context as the internal Context_ type.
    protected final Context_
    ctx() {
        // Throws ClassCastException when the context is not a Context_.
        return (Context_)getContext();
    }
}
