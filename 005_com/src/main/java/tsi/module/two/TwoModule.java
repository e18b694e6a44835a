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
 * Module that creates the request context and runs the requested view or view action.
 */
public final class TwoModule implements tsi.module.Module {

    /**
     * Redirects a non-GWT URL query to the equivalent GWT skin URL, if there is one.
     */
    private static final void redirectToGwtUrl(final TsiServletRequest req, 
                                               final TsiServletResponse res,
                                               final Context_             ctx)
       throws IOException, ViewCompleteException {
        // Only do it for regular old GET operations.
        if (!"GET".equalsIgnoreCase(req.getMethod())) return;

        // There should be a query string, and it should not be gwt.codesvr=, or if it is
        // gwt.codesvr= then it should ALSO contain a regular query string
        // my query looks like gwt.codesvr=10.1.10.211:9997&/rec142346 or such
        final String query = req.getQueryString();
        if (StringUtils.isBlank(query)) return;
        // A GWT dev-mode query with no '&' has nothing else to redirect, so it is left alone.
        if (query.contains("gwt.codesvr=") && query.indexOf('&')==-1) return;
        
        final URLspec url = ctx.urlspec;
        // A null target means there is no GWT equivalent and the request goes on as is.
        final String target = url.getGwtUrl(req);
        if (target != null) {
            Debug.view.println("Redirecting for GWT skin URL query=", query, "=>", target);
            res.sendRedirect(target);
            // The redirect is already sent, so this ends view processing and the caller treats it
            // as complete.
            throw new ViewCompleteException();
        }
    }

    public final static String NAME = "two";

    public final static TwoModule getInstance() {
        return instance;
    }

    /************************************************************
     * 
     * Construction
     * 
     ************************************************************/
    
    private TwoModule() {
        // nop
    }

    /**
     * Eager singleton built at class load, so getInstance never returns null.
     */
    private static final TwoModule instance = new TwoModule();
    
    /**
     * returns a toString of this object
     * @return a string description of this object
     */
    @Override
    public final String toString() {
        return "TwoModule "+NAME;
    }
    
    /**
     * Returns the name of the Module.
     * 
     * @return the name of the Module.
     */
    @Override
    public final String getName() {
        return NAME;
    }

    /**
     * Wants every request that already has a Context, and otherwise every request
     * without a handler or with a handler for a view.
     */
    @Override
    public boolean wants(final TsiServletRequest req,
                         final TsiServletResponse res) throws Throwable {
        // if we already have a Context, then we pretty much have to have the TwoModule
        // handle the remainder of this request
        if (req.ctx == null) {
            // a handler that is not for a view is left to other modules
            final String handlerpath = req.getDataParser().getValue("handler");
            // No handler at all counts as a view request, so this module takes it.
            return (handlerpath == null || HandlerName.isForView(handlerpath));
        } else {
            // Once a Context exists, this module has to finish the request, whatever its handler.
            return true;
        }
    }
    
    /**
     * Returns true if the request should go to license or journal setup instead
     * of being handled here.
     */
    private final boolean skipTwoModule(final TsiServletRequest req) {
        final DataParser dp = req.getDataParser();
        final String listener = dp.getValue("listener");
        final String daemon = dp.getValue("daemon");
        final String type = dp.getValue("type");

        // Depending on where we are in the startup, determine which module should
        // have the data sent to it.  
        if (ServerAdmin.redirectToLicenseSetup()) {
            // While license setup is pending, only listener, daemon and whitelisted view types run
            // here.
            if (allowViewWithNoLicenseOrJournal(listener, daemon, type)) {
                return false;
            } else {
                Debug.view.println("Redirect to license setup instead of type=", type);
                return true;
            }
        } else if (ServerAdmin.redirectToJournalSetup()) {
            // Checked only when license setup is not pending, so license setup takes priority over
            // journal setup.
            if (allowViewWithNoLicenseOrJournal(listener, daemon, type)) {
                return false;
            } else {
                Debug.view.println("Redirect to journal setup instead of type=", type);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Only in a few select cases will allow use of the view while there is
     * no license or journal.
     */
    private final boolean allowViewWithNoLicenseOrJournal(final String listener, 
                                                          final String daemon,
                                                          final String type) {
        // Any listener or daemon parameter admits the view, whatever its type.
        if ((listener == null) && (daemon == null)) {
            if (type != null) {
                // Exact match first, then prefix match, so "journaledit" and "journaledit_x" are
                // both admitted.
                if (SAFE_TYPES_NO_JOURNAL.contains(type)) {
                    return true;
                }
                for (String prefix : SAFE_TYPE_PREFIXES_NO_JOURNAL) {
                    if (type.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true; // all listener and daemon views are allowed
        }
    }
    
    /**
     * Allows viewing the view without a user
     */
    private final boolean allowViewWithNoUser(final String type) {
        // A null type is not in the set and falls through to the other checks.
        if (SAFE_TYPES_NO_USER.contains(type)) {
            return true;
        } else if (
                "unsubscribe".equals(type) && 
                !ServerAdmin.getServerDataInterpreter().getDigestUnsubscriptionRequiresUserSetupPermission()) {
            // Unsubscribe is open without a user only when the server does not require the user
            // setup permission for it.
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Called with true when the timer starts and false when it stops, giving "creating context..."
     * then "finished".
     */
    private static final Function<Boolean,String> CREATE_CONTEXT_MESSAGES =
            starting -> (starting.booleanValue() ? "creating context..." : "finished");

    @Override
    public boolean process(final TsiServletRequest req,
                           final TsiServletResponse res) throws Throwable {
        // Returning false leaves the request to the license or journal setup module.
        if (skipTwoModule(req)) {
            return false;
        }

        final DataParser dp = req.getDataParser();
        final String trigger = dp.findTrigger();
        if (trigger != null) {
            Debug.view.println("TwoModule trigger: ", trigger);
        }

        // read the paramters of this request
        final FormParser fm = req.getFormParser();

        // a top level context
        try (Context_ ctx = createContext(fm, req, res)) {
            // The try-with-resources closes the context even when a redirect exception leaves the
            // view run early.
            runViewOrAction(fm, req, res, ctx);
        }
        return true;
    }

    private final Context_ createContext(final FormParser fm, final TsiServletRequest req,
                                       final TsiServletResponse res) 
        throws TractionRuntimeException {
        // context creation logging
        try (Resource runningTimer = Debug.view.getTimer(CREATE_CONTEXT_MESSAGES).start()) {
            // login forms and views that need no user get a login context
            if (fm instanceof LoginFormParser || allowViewWithNoUser(fm.getViewType())) {
                // A login context is used for login forms and for views listed as needing no user.
                return ContextFactory.createForLogin(req, res);
            } else {
                return ContextFactory.createNormal(req, res);
            }
        }
    }
    
    private final void runViewOrAction(final FormParser fm, final TsiServletRequest req,
                                       final TsiServletResponse res, final Context_ ctx) 
        throws IOException {
        // check for redirects
        String redirect = fm.getRedirectURL(ctx);
        if (redirect != null) {
            Debug.view.println("sending redirect to ", redirect);
            res.sendRedirect(redirect);
            // The redirect is sent before req.ctx is set, so the request never carries this
            // context.
            throw new ViewCompleteException();
        }

        // at this point continue processing an request with a tractionview or action
        // set the context on the  request, which will be used downstream in the TractionView
        req.ctx = ctx;

        // check the user preferences to see if there is a startpage set, if it is then we
        // are going to replace the Rapidselector with whatever the startpage is
        AmbiguousExpression ambiguousExp     = null;
        boolean             usedStartPage    = false;
        
        // right now we only do startpage for non-gwtskin
        if (ctx.isGwtSkin()) {
            Debug.view.println("GWT skin, ignoring start page"); // if we get here, something is wrong, e.g., redirect did not occur
            
        } else if ("GET".equalsIgnoreCase(req.getMethod())) {
            final String query = req.getQueryString();
            final String path  = req.getPathInfo();
            if (StringUtils.isBlank(query) && StringUtils.isBlank(path)) {
                Debug.view.println("No query / no path; trying to use start page");
                // Only a bare GET with no query and no path falls back to the user's start page.
                final String startpage = ctx.getUser().getUserPreferences(ctx).getStartPage();
                if (!StringUtils.isBlank(startpage)) {
                    // TODO I'm not sure we should fail quietly.
                    ambiguousExp = RsHandler.handleRapidSelectorExpr(ctx, startpage, true);
                    // A non-null result means the start page was ambiguous; the request then falls
                    // through to the form's own rapid selector expression.
                    usedStartPage = (ambiguousExp == null);
                }
                Debug.view.println(usedStartPage ? "Used start page" : "Could not use start page");
            }
        }
        
        if (!usedStartPage) {
            final String rs = fm.getRapidSelectorExpr(ctx);
            // either we do not use RS at all OR if we do then we must
            // have a resolved expression/Id here
            // 
            // if we have an AmbiguousExpression then we should run the 
            // ambiguous action
            if (rs != null) {
                ambiguousExp = RsHandler.handleRapidSelectorExpr(ctx, rs);
            }
            
            // Runs when there is no rapid selector expression or an ambiguous one; a resolved
            // expression skips this block.
            if ((rs == null) || (ambiguousExp != null)) {
                ctx.setAmbiguousRapidSelectorExpression(ambiguousExp);

                try {
                    // if there is a job on the form then run that
                    final ViewActionHandler actionHandler = ctx.getViewActionHandler();
                    if (actionHandler != null) {
                        Debug.view.println("Executing ViewActionHandler for action ",
                                           actionHandler.action.getName());
                        // A view action takes precedence, so no view is generated when the form
                        // carries an action.
                        actionHandler.execute();
                    } else {
                        // there was no action on the formParser so
                        // let's execute the view we have
                        Debug.view.println("executing the traction view:");
    
                        if (ctx.isGwtSkin()) {
                            // May send a redirect and throw ViewCompleteException, which the catch
                            // below takes as normal completion.
                            redirectToGwtUrl(req, res, ctx);
                            // TODO: consider moving this into the JspTag, so we just do it
                            // when we attempt to generate the view.
                        }
                        
                        // figure out which view we're going to generate, make sure
                        // it was initialized and then generate it
                        final TractionView view = ctx.getTractionView();
    
                        // Set request timeout for this thread to make sure it has a timeout equal to 
                        // this particular view's.
                        // If this is a self-induced request, we must not impose any request timeout, 
                        // since it would stop the pump engine in its tracks and it would not keep 
                        // running.  
                        // Note: The assumption is made that all self-induced requests run to completion 
                        // unless there is a serious problem (i.e. self-induced requests should not be 
                        // long-running LIVE 'view' requests).
                        if (req.isSelfInduced()) {
                            Debug.view.println("Ignoring any request timeout for this self-induced request.");
                        } else {
                            // The timeout is set per thread, so each view request takes that
                            // view's own limit.
                            ThreadLocalData.setEnforceRequestTimeout(view.enforceRequestTimeout(), 
                                                                     view.getRequestTimeoutDuration());
                        }

                        Debug.view.println("Generating view ", view);
                        view.generate();
                    }
                } catch (ViewCompleteException vce) {
                    Debug.view.println("View complete:");
                    // ViewCompleteException is the normal way to end a view early, so it is only
                    // logged.
                    Debug.view.printStackTrace(vce);
                }
            }
        }
    }

    /** The types of views that will be allowed if no journal is present. */
    private static final Set<String> SAFE_TYPES_NO_JOURNAL = ImmutableSet.of(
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
        "downloadfile");

    /** Types of views that will be allowed where as long as they start with these. */
    private static final Set<String> SAFE_TYPE_PREFIXES_NO_JOURNAL = ImmutableSet.of(
        "journaledit_",
        "newjournal_",
        "importjournal_");
    
    /** The types of views that will be allowed without a user. */
   private static final Set<String> SAFE_TYPES_NO_USER = ImmutableSet.of(
       "newprofile",
       "confirmregistration",
       "firstlogin",
       "resetpassword",
       "otprequest", // one-time password
       "termsofuse",
       "captcha");
}
