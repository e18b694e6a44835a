/*
 * Adds a per-request nonce helper for external login servlets. The nonce is kept in the request's
 * shared data and reused from a cookie when the browser sends one; otherwise it is created and
 * sent as a new cookie.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.StringUtil;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;

public abstract class AbstractExternalAuthenticationServiceLoginServlet extends AbstractExternalAuthenticationServiceHelperServlet
{
    private static final long serialVersionUID = 2487118935851340170L;
    
    public static final String SERVLET_BASE_PATH = "/traction/login/";
    public static final String SDL_TEMPLATE_SPEC_BASE = "com.bralatix.sdl.misc.extlogin";
    
    private static final int NONCE_VALUE_LENGTH = 64;
    private static final String NONCE_VALUE_PALETTE = "0123456789abcdef";
    /**
     * Looks first in shared data, so repeated calls within one request return the same value. It
     * then looks at the request cookie and creates a nonce only when neither has one.
     */
    public static final String getOrSetNonce(final Context context, final String cookieName)
    {
        final SharedData shared = context.getSharedData();
        String nonce = context.getSharedData().get(cookieName, String.class);
        if ( nonce != null )
        {
            return nonce;
        }
        
        // A nonce the browser already holds from an earlier response is kept, not replaced.
        final Cookie requestCookie = context.getRequest().getCookie(cookieName);
        if ( requestCookie != null )
        {
            shared.put(cookieName, requestCookie.getValue());
            return requestCookie.getValue();
        }
        
        final TractionResponse response = context.getResponse();
        // A cookie cannot be added once the response is committed, so this fails instead of
        // returning a nonce the browser would never receive.
        if ( response.isCommitted() )
        {
            throw new IllegalStateException();
        }
        
        nonce = createNonce();
        shared.put(cookieName, nonce);
        
        final Cookie cookie = new Cookie(cookieName, nonce);
        cookie.setHttpOnly(true);
        // HttpOnly keeps the cookie out of reach of page scripts, and the cookie expires after 600
        // seconds.
        cookie.setMaxAge((int)TimeUnit.MINUTES.toSeconds(10));
        response.addCookie(cookie);
        return nonce;
    }
    
    private static final String createNonce()
    {
        // Produces 64 characters, each drawn from the 16 lowercase hex digits.
        return StringUtil.getRandomSequence(NONCE_VALUE_LENGTH, NONCE_VALUE_PALETTE).toString();
    }
    
    public AbstractExternalAuthenticationServiceLoginServlet(
            TractionHttpService httpService, 
            Supplier<? extends UserDirectory> currentUserDirectory, 
            Function<String, ? extends UserDirectory> testingUserDirectories)
    {
        super(httpService, currentUserDirectory, testingUserDirectories);
    }
}
