/*
 * Renders a server-admin page of runtime details for feedback. After the admin permission check,
 * it builds one text block from the runtime info and, when full detail is requested, adds the
 * current database and the license info. It then passes that block to an SDL template as the
 * "details" variable and writes the evaluated template to the response stream.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

import tsi.admin.CRuntimeInfo;
import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * Displays server details for feedback
 */
public class FeedbackDetails extends TractionView
{
    /**
     * Parameter to request detailed output
     */
    public static final String PARAM_DETAIL = "detail";
    
    /**
     * Value for the parameter to request detailed output
     */
    public static final String DETAIL_FULL = "full";

    private static final String FEEDBACK_DETAILS_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.feedbackdetails";

    public FeedbackDetails(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
    public void generate() throws IOException
    {
        try
            {
                // An AuthenticationException from this check goes to bail with the context instead
                // of propagating out of generate.
                this.context.getSecurityManager().checkServerAdminX();
            }
        catch (AuthenticationException ex)
            {
                ex.bail(this.context);
            }
        
        TractionOutputStream out = this.context.getOutputStream();
        
        SdlEvaluator sdl = this.context.getSdlFactory().createSdlEvaluator(this.context, FEEDBACK_DETAILS_SDL_TEMPLATE_SPEC);
        
        String detail = this.context.getUrl().getParameter(PARAM_DETAIL);
        // Output is brief unless the parameter is exactly "full". Calling equals on the constant
        // copes with a missing parameter (null), and the match is case-sensitive, so "FULL" also
        // gives brief output.
        boolean brief = !DETAIL_FULL.equals(detail);
        // The cast is needed for the req field and the skin chooser used to load the runtime info.
        var ctx = (Context_)this.context;

        // main bit, feedback details
        StringBuilder feedback = new StringBuilder();
        CRuntimeInfo.load(ctx.req, ctx.getSkinChooser().getSkin(ctx, "feedbackdetails"))
            .formatForFeedback(feedback, brief, "\n");
        
        // In full mode the database section is appended only when a current database exists, while
        // the license section is always appended.
        if (!brief)
            {
                if ( ServerAdmin.getDbList().hasCurrent() )
                    ServerAdmin.getDbList().getCurrent().formatForFeedback(feedback, "\n");

                ServerAdmin.getLicenseInfo().formatForFeedback(feedback, "\n");
            }
        
        sdl.setVariable("details", feedback.toString());
        sdl.eval(out);
        out.flush();
    }

    @Override
    public int getVolumeIndex()
    {
        return 0;
    }

}
