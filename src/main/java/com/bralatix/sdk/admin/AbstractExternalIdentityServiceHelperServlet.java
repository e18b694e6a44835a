/*
 * Base servlet for external identity helpers. GET and POST go through one handler, which asks the
 * subclass for a target of type T and answers not-found when there is none. Otherwise it hands the
 * Traction request, response and target to the subclass. HEAD is refused and OPTIONS lists the
 * allowed methods, and the directory suppliers are kept for subclasses to resolve targets.
 */
package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractExternalIdentityServiceHelperServlet<T> extends AbstractTractionHttpServlet
{
    private static final long serialVersionUID = 6112638884846605552L;
    
    protected final TractionHttpService httpService;
    protected final Supplier<? extends UserDirectory> currentUserDirectory;
    protected final Function<String,? extends UserDirectory> testingUserDirectories;
    
    public AbstractExternalIdentityServiceHelperServlet(
            TractionHttpService httpService,
            Supplier<? extends UserDirectory> currentUserDirectory,
            Function<String,? extends UserDirectory> testingUserDirectories)
    {
        this.httpService = httpService;
        this.currentUserDirectory = currentUserDirectory;
        this.testingUserDirectories = testingUserDirectories;
    }

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doSupportedRequest(req, resp);
    }

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doSupportedRequest(req, resp);
    }
    
    @Override
    protected final void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // HEAD is not routed to the handler, so it never resolves a target, and the client gets
        // 405.
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
    
    @Override
    protected final void doOptions(HttpServletRequest req, HttpServletResponse resp)
    {
        // Advertises GET, POST and OPTIONS, and leaves HEAD out to match doHead.
        resp.setHeader("Allow", StringUtil.join(ImmutableList.of("GET", "POST", "OPTIONS"), ", "));
    }
    
    private final void doSupportedRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The casts below throw ClassCastException if the objects are not Traction types.
        requireTractionRequestAndResponse(request, response);
        
        final TractionRequest tractionReq = (TractionRequest)request;
        final TractionResponse tractionRes = (TractionResponse)response;
        
        T target = getTarget(tractionReq);
        
        // A null target ends the request as not found before any header is set or any subclass
        // code runs.
        if (target == null)
        {
            throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
        }
        
        // Set before the subclass writes anything, this tells browsers and proxies not to store
        // any response from these endpoints.
        response.setHeader("Cache-Control", "no-store");
        doSupportedRequest(tractionReq, tractionRes, target);
    }
    
    protected abstract T getTarget(TractionRequest request);
    protected abstract void doSupportedRequest(TractionRequest request, TractionResponse response, T target) throws ServletException, IOException;
}
