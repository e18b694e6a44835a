/*
 * Renders an HTML page that sends the user on to an external authentication service. The target's
 * authenticator chooses the login method, and an SDL template is filled with that method's display
 * name, form action URL and form parameters, then written to the response. doSupportedRequest
 * opens a Context for the request; doSupportedRequestImpl checks the method, sets the content
 * type, builds the evaluator and evaluates it into the response writer.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.PropertyProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Function;
import java.util.function.Supplier;

@Beta
public final class ExternalAuthenticationRedirectSenderServlet extends AbstractExternalAuthenticationServiceLoginServlet{

    private static final long serialVersionUID = -215232741231284389L;
    public static final String SERVLET_SUB_PATH = "redirect/";
    
    /**
     * @param req a HTTP request
     * @param userDirectory a user directory
     * @param method a login method
     * @return a servlet path that is mapped to an instance of this servlet with the given user
     *          directory and login method.
     * @see #getPathForExternalAuthenticationServletUrl(UserDirectory, LoginMethod, String)
     */
    public static final String getPathForServletUrl(TractionRequest req, UserDirectory userDirectory, LoginMethod method){
        return  getPathForExternalAuthenticationServletUrl(
                    userDirectory,
                    method,
                    SERVLET_PATH);
    }

    /**
     * Request path that maps to this servlet and is passed to
     * getPathForExternalAuthenticationServletUrl to build its URL.
     */
    public static final String SERVLET_PATH = "/traction/login/redirect/";
    private static final String SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.extlogin#html-send-redirect";
    
    /**
     * Scope variable names under which createSdlEvaluator publishes the method's values for the
     * template to read.
     */
    private static final String
        VAR_LOGIN_METHOD_DISPLAY_NAME = "loginmethod.displayname",
        VAR_LOGIN_METHOD_FORM_ACTION = "loginmethod.formaction",
        VAR_LOGIN_METHOD_PARAMETERS = "loginmethod.parameters";
    
    public ExternalAuthenticationRedirectSenderServlet(
            TractionHttpService httpService,
            Supplier<? extends UserDirectory> currentUserDirectory,
            Function<String, ? extends UserDirectory> testingUserDirectories){
        
        super(httpService, currentUserDirectory, testingUserDirectories);
    }
    
    /**
     * Overrides this method to return information about this servlet.
     */
    @Override
    public final String getServletInfo() {
        return "Acme Workspace 'External Authentication Pre-Redirect' Servlet (c) Acme Labs";
    }

    @Override
    protected final void doSupportedRequest(
            final TractionRequest request,
            final TractionResponse response,
            final TargetLoginMethod target)
    throws IOException{

        // Try-with-resources closes the Context whether rendering finishes or throws.
        try(final Context context = httpService.createContext(request, response)){
            doSupportedRequestImpl(target, context);
        }
    }

    private final void doSupportedRequestImpl(final TargetLoginMethod target, final Context context) throws IOException{
        final LoginMethod method;
        // A null method ends the request as not found before any output is written.
        if ((method = target.authenticator.onBeforeSendExternalAuthenticationRedirect(context, target.requestedMethodName)) == null)
            throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));

        // Set before the writer is obtained, since a servlet writer's encoding is fixed from the
        // content type once getWriter is called.
        context.getResponse().setContentType("text/html");
        final SdlEvaluator eval = createSdlEvaluator(context, method);

        // The writer is closed after evaluation, which ends the page body.
        try(final PrintWriter out = context.getWriter()){
            eval.eval(out);
        }

    }
    
    private final SdlEvaluator createSdlEvaluator(final Context context, final LoginMethod method){
        final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC);
        final Scope scope = eval.getScope();
        // Registers the method as the scope's current LoginMethod, keyed by its class, alongside
        // the plain variables below.
        scope.setCurrent(LoginMethod.class, method);
        scope.setVariable(VAR_LOGIN_METHOD_DISPLAY_NAME, method.getDisplayName());
        scope.setVariable(VAR_LOGIN_METHOD_FORM_ACTION, method.getRedirectFormActionUrl());
        
        final LoginMethod.PublishedDetails details = method.getPublishedDetails(context);
        final GetProperty params = details.getRedirectFormParameters();
        // The form parameters are made the scope's current property source and are also stored
        // under their own variable name.
        PropertyProvider.setCurrentGetProperty(scope, params);
        scope.setVariable(VAR_LOGIN_METHOD_PARAMETERS, params);
        return eval;
    }
}
