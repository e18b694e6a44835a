/*
 * A Skin that passes the digest flag up to Skin and writes stylesheet output through the context's
 * old-style stylesheet link writer, keeping the caller's preferred include mode.
 */
package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.IncludeManager;

import java.io.PrintWriter;

public class SkinBasic extends Skin {

    public SkinBasic(boolean digest) {
        super(digest);
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    @Override
    public final void writeStylesheetsHtml(Context context, PrintWriter out, IncludeManager.Mode preferredMode) {
        context.getViewGenUtil().writeOldStylesheetLinks(out, preferredMode);
    }
}
