package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The servlet that starts all external authentication processes. It renders
 * an HTML page from an SDL template that sends the user on to the external
 * login page, using the login method's published redirect form parameters.
 */
@Beta
public final class ExternalAuthenticationRedirectSenderServlet
        extends AbstractExternalAuthenticationServiceLoginServlet {
    private static final long serialVersionUID = 3971683199886748069L;
    
    /**
     * The usual path for this servlet, but only the final part after {@code
     * /traction/login/}.
     */
    public static final String SERVLET_SUB_PATH = "redirect/";
    
    /**
     * The usual path for this servlet.
     */
    public static final String SERVLET_PATH = "/traction/login/redirect/";
    
    /**
     * Generates the application-wide path for the servlet for the given
     * login method. The request is not used.
     * 
     * @param request {@link TractionRequest}
     * @param dir {@link UserDirectory}
     * @param method {@link LoginMethod}
     * @return The relative servlet URL part for the login method.
     */
    public static final String getPathForServletUrl(TractionRequest request, UserDirectory dir, LoginMethod method) {
        return getPathForExternalAuthenticationServletUrl(dir, method, SERVLET_PATH);
    }
    
    private static final String SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.extlogin#html-send-redirect";
    
    private static final String VAR_LOGIN_METHOD_PARAMETERS = "loginmethod.parameters";
    
    /** Constructor. */
    public ExternalAuthenticationRedirectSenderServlet(TractionHttpService httpService, Supplier<? extends UserDirectory> currentUserDirectory, Function<String, ? extends UserDirectory> testingUserDirectories) {
        super(httpService, currentUserDirectory, testingUserDirectories);
    }
    
    //Simple self description
    @Override public final String getServletInfo() {
        return "Example Wiki 'External Authentication Pre-Redirect' Servlet (c) Example Software, Inc.";
    }
    
    @Override protected final void doSupportedRequest(TractionRequest request, TractionResponse response, TargetLoginMethod target) throws IOException {
        // The context is closed when rendering finishes or throws.
        try(Context context = this.httpService.createContext(request, response)) {
            this.doSupportedRequestImpl(target, context);
        }
    }
    
    private final void doSupportedRequestImpl(TargetLoginMethod target, Context context) throws IOException {
        // Gives the authenticator a chance to prepare state before redirecting; null means the
        // method is unknown.
        LoginMethod method = target.authenticator.onBeforeSendExternalAuthenticationRedirect(context, target.requestedMethodName);
        if (method == null)
            // No login method could be created. Be done with.
            throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
        
        // Start the real work!
        context.getResponse().setContentType("text/html");
        
        SdlEvaluator eval = this.createSdlEvaluator(context, method);
        try(PrintWriter out = context.getWriter()) {
            eval.eval(out);
        }
    }
    
    private final SdlEvaluator createSdlEvaluator(Context context, LoginMethod method) {
        // The template reads the login method, its published details and its form parameters from
        // the scope set up below.
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC);
        Scope scope = eval.getScope();
        
        // Set it directly as it's more comfortable to use.
        scope.setCurrent(LoginMethod.class, method);
        
        LoginMethod.PublishedDetails details = method.getPublishedDetails(context);
        scope.setCurrent(LoginMethod.PublishedDetails.class, details);
        
        GetProperty params = details.getRedirectFormParameters();
        // The same parameters are both the current property provider and a named variable, so the
        // template can reach them either way.
        PropertyProvider.setCurrentGetProperty(scope, params);
        
        scope.setVariable(VAR_LOGIN_METHOD_PARAMETERS, params);
        
        return eval;
    }
}
