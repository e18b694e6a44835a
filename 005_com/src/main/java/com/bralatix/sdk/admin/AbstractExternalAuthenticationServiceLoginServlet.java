package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.util.StringUtil;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;

/**
 * Abstract base class for servlets that provide logins for
 * {@link AbstractExternalServiceAuthenticator}s.
 */
public abstract class AbstractExternalAuthenticationServiceLoginServlet extends
                                                                        AbstractExternalAuthenticationServiceHelperServlet {
   private static final long serialVersionUID = 2487118935851340170L;

   public static final String SERVLET_BASE_PATH = "/traction/login/";

   public static final String SDL_TEMPLATE_SPEC_BASE = "com.bralatix.sdl.misc.extlogin";

   private static final int NONCE_VALUE_LENGTH = 64;

   private static final String NONCE_VALUE_PALETTE = "0123456789abcdef";

   /**
    * Gets the nonce value to use for cookie validation of external
    * authentication flows, creating and sending the cookie if it does not
    * already exist in the {@code context}'s request.
    * 
    * @param context
    *           The current Context.
    * @param cookieName
    *           The name of the nonce cookie.
    * @return The nonce cookie's value.
    */
   public static final String getOrSetNonce(Context context, String cookieName) {
      // The nonce is cached in shared data so repeated calls in one request return the same value
      // and send only one cookie.
      SharedData shared = context.getSharedData();
      String nonce = context.getSharedData().get(cookieName, String.class);
      if (nonce != null) {
         return nonce;
      }

      // A nonce the browser already holds from an earlier response is kept, not replaced.
      Cookie requestCookie = context.getRequest().getCookie(cookieName);
      if (requestCookie != null) {
         shared.put(cookieName, requestCookie.getValue());
         return requestCookie.getValue();
      }

      // Create and return a new cookie value, updating the shared
      // data to reflect the cookie being sent.

      TractionResponse response = context.getResponse();
      // A cookie cannot be added once the response is committed, so issuing a nonce that the
      // browser would never receive is refused.
      if (response.isCommitted()) {
         throw new IllegalStateException();
      }

      // 64 characters drawn from 16 hex digits.
      nonce = createNonce();
      shared.put(cookieName, nonce);

      Cookie cookie = new Cookie(cookieName, nonce);
      cookie.setHttpOnly(true);
      // Ten minutes, so the external login round trip must finish within that time for the cookie
      // still to be sent back.
      cookie.setMaxAge((int)TimeUnit.MINUTES.toSeconds(10));

      response.addCookie(cookie);

      return nonce;
   }

   private static final String createNonce() {
      return StringUtil.getRandomSequence(NONCE_VALUE_LENGTH, NONCE_VALUE_PALETTE);
   }

   /**
    * @param httpService             {@link TractionHttpService} used to find {@code UserDirectory}s based on
    *                                {@code TractionRequest} information.
    * @param currentUserDirectory    Supplies the current or active {@code UserDirectory}.
    * @param testingUserDirectories  Finds a test {@code UserDirectory} by name.
    */
   public AbstractExternalAuthenticationServiceLoginServlet(TractionHttpService httpService,
            Supplier<? extends UserDirectory> currentUserDirectory,
            Function<String, ? extends UserDirectory> testingUserDirectories) {
      super(httpService, currentUserDirectory, testingUserDirectories);
   }

}
