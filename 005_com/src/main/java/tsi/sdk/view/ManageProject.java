package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;

import core.traction.Engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Abstract base class for dialogs on the administer screen that affect
 * a project, including the instance defaults.
 * 
 */
public abstract class ManageProject extends AdminView {

    /** Target project to be managed. */
    protected Project target;
    
    // Parameter flags used in the forms and required by this set of dialogs.
    
    public static final String PARAM_PROJID = "projid";
    public static final String PARAM_NEWNAME = "newname";
    public static final String PARAM_DISPLAYNAME = "displayname";

    private static final Project loadTargetProject(Context context) {
        // A missing or non-numeric projid gives -1 and so no target; 0 and above are looked up.
        int projId = SimpleProperties.loadInt( context.getUrl(), PARAM_PROJID, -1);
        if( projId >= 0 ) {
            return Engine.atoms.getProject( projId );
        }
        return null;
    }

    @Override
    protected void init( Context context ) {
        super.init( context );

        target = loadTargetProject( context );
        if( target != null ) {
            // Once a target is found, later journal requests in this context are scoped to that
            // project.
            JournalRequest jreq = context.getDefaultJournalRequest().copy();
            jreq.setProject( target );
            context.setDefaultJournalRequest( jreq );
        }
    }
    
    @Override
    protected AdminType getAdminType() {
        // An unknown or invalid project falls back to the server admin type.
        if (target != null && target.isValid()) {
            return AdminType.PROJECT;
        } else {
            return AdminType.SERVER;
        }
    }
    
    @Override
    protected String getDefaultTitle() {
        return "Manage Project";
    }
    
    @Override
    protected String getDefaultIconPath() {
        return "/images/modern/icons/ic_security.gif";
    }
     
    //-----------------------------------------------------------------------------
    // Handling the state and execution for the back end of the dialog 
    //-----------------------------------------------------------------------------

    /** Set to true after processing has been done. */
    protected boolean processed = false;
    /** The list of error messages that exist in this dialog. */
    protected ArrayList<String> errorMessages = null;

    /** The confirmation messages returned to the user. */
    protected ArrayList<String> confirmationMessages = null;

    @Override
    protected void process( String trigger ) throws IOException {
        // it's true, we've done some processing here.
        processed = true;

        // there could potentially be no target Project.  In this case, everything
        // is meaningless.
        if( target != null && target.isValid() ) {
            // Only "Apply" changes anything; other triggers just mark the view as processed.
            if( "Apply".equals( trigger ) ) {
                apply();
            }
        } else {
            addErrorMessage( "No target project could be identified." );
        }
    }


    /**
     * The implementation of this call should do the "apply" or "save" type 
     * changes for the given Dialog.
     */
    protected abstract void apply() throws IOException;

    @Override
    protected void modifyScopeOther( Scope scope ) {
        // Rendering without a prior process call runs it with an empty trigger, which only does
        // the target check.
        if( !processed ) {
            try {
                process( "" );
            } catch ( IOException e ) {
                // can't happen
            }
        }
        
        // if the target is null, we are possibly processing the instance
        // defaults.
        if( target == null ) {
            // The template uses this to tell the instance defaults apart from a specific project.
            scope.setVariable( "notarget", "true" );
        } else {
            scope.setVariable( "current.Project", target );
        }
    }

    @Override
    protected void display( PrintWriter out )  throws IOException {
        // The full template is evaluated here, so displayBody has nothing to do.
        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate( getSdlTemplate() );
        Tag disp = template.getRootBlock( sdl );
        Scope scope = sdl.createScope(template, context, disp);
        modifyScopeOther( scope );
        disp.eval(scope, out);
    }
    
		@Override
		protected void displayBody(Scope scope, PrintWriter out) throws IOException {
			// the whole template is rendered by display()
		}	    
}
