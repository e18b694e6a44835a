package tsi.module.two;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.constants.HandlerName;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * Module that handles view and action requests; it creates the request context, picks a view,
 * action or start page, and enforces the license/journal setup gate.
 */
public final class TwoModule
implements tsi.module.Module
{
    public static final String NAME = "two";
    private static final TwoModule instance = new TwoModule();

    /**
     * Called with true when the timer starts and false when it finishes, giving the start and end
     * log messages.
     */
    private static final Function<Boolean,String> CREATE_CONTEXT_MESSAGES =
        (Boolean starting) -> starting.booleanValue() ?
            "creating context..."
            :
            "finished";
    
    /**
       These are view types that we are prepared to allow without
       requiring a license or setup of the journal.
     */
    private static final Set<String> SAFE_TYPES_NO_JOURNAL =
        ImmutableSet.of
        (
         "userdiredit",
         "userdirtest",
         "adchecknames",
         "userdirectory_login_test_",
         "principaldetails",
         "managetruststore",
         "fileinspect",
         "privacypolicy",
         "captcha",
         "termsofuse",
         "licensesetup",
         "licensesetup_confirmation",
         "journalsetup",
         "journalsetup_confirmation",
         "journaledit",
         "requesttask",
         "init_listeners",
         "downloadfile"
        );
    /**
     * A view type starting with any of these prefixes is allowed, in addition to the exact names
     * above.
     */
    private static final Set<String> SAFE_TYPE_PREFIXES_NO_JOURNAL =
        ImmutableSet.of
        (
         "journaledit_",
         "newjournal_",
         "importjournal_"
        );

    /**
       These are the view types for which we allow a lack of logged-in
       user; e.g., if someone wants to allow someone to self-sign up
       or view the terms.
     */
    private static final Set<String> SAFE_TYPES_NO_USER =
        ImmutableSet.of
        (
         "newprofile",
         "confirmregistration",
         "firstlogin",
         "resetpassword",
         "otprequest",
         "termsofuse",
         "captcha"
        );


    public static final Context_ createContext( TsiServletRequest req, TsiServletResponse res )
        throws TractionRuntimeException
    {
        // The context is stored on the request right away, so later code on this request can find
        // it and release it.
        Context_ ctx = createContextImpl(req,res);
        // as soon as we create a context with the 'two' module, we become
        // responsible for releasing it before the request completes
        req.ctx = ctx;
        return ctx;

    }
    
    private static final Context_ createContextImpl( TsiServletRequest req, TsiServletResponse res )
    {
        final FormParser fm = req.getFormParser();
        // The timer is a Resource closed by try-with-resources, so the "finished" message is
        // logged on every return path.
        try ( Resource runningTimer = Debug.view.getTimer(CREATE_CONTEXT_MESSAGES).start() ) {
            // if we are supposed to be doing user management, then a login is always
            // safe
            if ( fm instanceof LoginFormParser
                 ||
                 allowViewWithNoUser(fm.getViewType())
                 )
                return ContextFactory.createForLogin(req,res);
            else
                return ContextFactory.createNormal(req,res);
        }
    }
    
    private static final void redirectToGwtUrl
        ( Context_ ctx )
        throws IOException,ViewCompleteException
    {
        // Only GET requests are redirected; redirecting a POST would drop its body.
        if ( !ctx.req.isGet() )
            return;

        final String query = ctx.req.getQueryString();
        // With no query there is nothing to turn into a GWT URL.
        if ( !StringUtils.isNotBlank(query) )
            return;
        else if ( query.contains("gwt.codesvr=") && query.indexOf('&') == -1 )
            // hosted mode already, don't mess with it
            return;

        final URLspec url = ctx.urlspec;
        // A null target means there is no GWT form of this URL, and the request goes on unchanged.
        final String target = url.getGwtUrl(ctx.req);
        if ( target != null ) {
            Debug.view.println("Redirecting for GWT skin URL query=",query,"=>",target);
            // Sending the redirect completes the view by throwing ViewCompleteException, so
            // nothing after this call runs.
            ctx.sendRedirectAndCompleteView(target);
        }
    }
    
    public static final TwoModule getInstance() {
        return instance;
    }

    /** 
    * disable access to all but a few pages if no license or journal is set up
    */
    private static final boolean allowViewWithNoLicenseOrJournal( TsiServletRequest req )
    {
        // self-induced listener and daemon requests are always allowed
        if ( req.isSelfInduced() && 
             ( req.getRequestedListener() != null
               || 
               req.getRequestedDaemon() != null ) )
            return true;
            
        // The exact-name set is checked first, then each prefix in turn.
        final String type = req.getRequestedViewType();

        // both license setup and journal setup want to be the default when nothing is specified:
        if ( type == null )
            return false;
        else if ( SAFE_TYPES_NO_JOURNAL.contains(type) )
            return true;
        else
            for ( final String prefix : SAFE_TYPE_PREFIXES_NO_JOURNAL )
                if ( type.startsWith(prefix) )
                    return true;
        return false;
    }

    /**
     * Unsubscribe is allowed without a user only when the server setting says digest
     * unsubscription does not require user setup permission.
     */
    private static final boolean allowViewWithNoUser( final String type ) {
        if ( SAFE_TYPES_NO_USER.contains(type) )
            return true;
        else if ( "unsubscribe".equals(type)
                  &&
                  !ServerAdmin.getServerDataInterpreter()
                  .getDigestUnsubscriptionRequiresUserSetupPermission()
                  )
            {
                return true;
            } else
                return false;
    }
    
    private TwoModule()
    {
    }

    @Override
    public final String toString() {
        return "TwoModule "+getName();
    }
    
    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public boolean wants( TsiServletRequest req, TsiServletResponse res )
        throws Throwable
    {
        // With no context yet, requests for a non-view handler go to other modules; a null handler
        // name is still accepted.
        if ( req.ctx == null ) {
            String handlerName = req.getRequestedHandler();
            
            if ( handlerName != null && !HandlerName.isForView(handlerName) ) {
                return false;
            }
            
            // if something bizarre happens where we don't even know what's wanted, we'll
            // try, but if NO known module wants the request, we will call TwoModule.process,
            // which will at least not hang, and possibly do something useful.
            
            return true;
        } else
            return true;
    }

    private final boolean skipTwoModule( TsiServletRequest req )
    {
        // License setup is checked before journal setup, so when both are pending the license
        // redirect wins.
        if ( ServerAdmin.redirectToLicenseSetup() ) {
            if ( allowViewWithNoLicenseOrJournal(req) )
                return false;
            else {
                // The enabled() check avoids building the log arguments when view debugging is
                // off.
                if ( Debug.view.enabled() )
                    Debug.view.println("Redirect to license setup instead of ",req.getRequestURI());
                return true;
            }
        } else if ( ServerAdmin.redirectToJournalSetup() ) {
            if ( allowViewWithNoLicenseOrJournal(req) )
                return false;
            else {
                if ( Debug.view.enabled() )
                    Debug.view.println("Redirect to journal setup instead of ",req.getRequestURI());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean process( TsiServletRequest req, TsiServletResponse res )
        throws Throwable
    {
        // Returning false leaves the request unhandled by this module, so the license or journal
        // setup redirect can take over.
        if ( skipTwoModule(req) )
            return false;

        final DataParser dp = req.getDataParser();
        String trigger = dp.findTrigger();
        
        if ( trigger != null )
            Debug.view.println("TwoModule trigger: ",trigger);

        // try-with-resources closes the context before the request completes, which meets the duty
        // noted in createContext.
        try ( Context_ ctx = createContext(req,res) ){
            // provides context for API calls:
            req.ctx = ctx;

            runViewOrAction(ctx);
            // no need to render a view here - view has already been generated
        }
        // Returns true even when a ViewCompleteException ended the view early, because the
        // response has already been written.
        return true;
    }

    private final void runViewOrAction( Context_ ctx ) throws IOException
    {
        final FormParser fm = ctx.getFormParser();

        final String redirect = fm.getRedirectURL();
        // An explicit redirect URL from the form takes priority over every view and action;
        // ViewCompleteException stops any further work.
        if ( redirect != null ) {
            Debug.view.println("sending redirect to ",redirect);
            ctx.res.sendRedirect(redirect);
            throw new ViewCompleteException();
        }

        AmbiguousExpression ambiguousExp = null;
        boolean usedStartPage = false;

        final boolean gwt = ctx.isGwtSkin();
        // GWT skins never apply the saved start page.
        if ( gwt ) {
            Debug.view.println("GWT skin, ignoring start page");
        } else {
            // try to use their start page if we have GET with
            // no params, and a start page saved in their prefs
            if ( ctx.req.isGet() ) {
                final String query = ctx.req.getQueryString();

                final String path = ctx.req.getPathInfo();
                // The start page is used only for a bare request: a GET with neither a query
                // string nor path info.
                if ( StringUtils.isBlank(query) && StringUtils.isBlank(path) ) {
                    Debug.view.println("No query / no path; trying to use start page");
                    final String startpage =
                        ctx.getUser()
                        .getUserPreferences(ctx)
                        .getStartPage();

                    if ( !StringUtils.isBlank(startpage) ) {
                        // The true flag marks this expression as coming from the start page; it is
                        // passed on without further meaning here.
                        ambiguousExp =
                            RsHandler.handleRapidSelectorExpr( ctx, startpage, true );
                        // if the rapid selector expression is ambiguous, ambiguousExp will be non-null now
                        usedStartPage = ambiguousExp == null;
                    }
                    Debug.view.println( usedStartPage ? "Used start page" : "Could not use start page" );
                }
            }
        }

        // If the start page was used, its rapid selector has already produced the response, so the
        // normal path is skipped.
        if ( ! usedStartPage ) {
            String rs = fm.getRapidSelectorExpr();
            if ( rs != null )
                ambiguousExp =
                    RsHandler.handleRapidSelectorExpr(ctx,rs);
            
            // rs being non-null just indicates that there is an expression.
            if ( rs == null || ambiguousExp != null ) {
                ctx.setAmbiguousRapidSelectorExpression( ambiguousExp );
                
                try {
                    // A pending action handler is run instead of the view.
                    final ViewActionHandler actionHandler = ctx.getViewActionHandler();
                    if ( actionHandler != null ) {
                        Debug.view.println("Executing ViewActionHandler for action ",actionHandler.getActionName());
                        actionHandler.execute();
                    }
                    else {
                        Debug.view.println("executing the traction view:");
                        
                        // GWT skin views may be redirected to the GWT URL before generating, which
                        // ends processing through ViewCompleteException.
                        if ( ctx.isGwtSkin() )
                            redirectToGwtUrl(ctx);

                        final TractionView view = ctx.getTractionView();
                        
                        
                        // Self-induced requests run with no request timeout; other requests use
                        // the timeout settings of the view.
                        if ( ctx.req.isSelfInduced() ) {
                            Debug.view.println("Ignoring any request timeout for this self-induced request.");
                        } else
                            ThreadLocalData.setEnforceRequestTimeout
                                ( view.enforceRequestTimeout(),
                                  view.getRequestTimeoutDuration() );
                        
                        Debug.view.println("Generating view ",view);
                        view.generate();
                    }
                } catch ( ViewCompleteException vce ) {
                    Debug.view.println("View complete:");
                    Debug.view.printStackTrace(vce);
                }
            }
        }
    }
}
