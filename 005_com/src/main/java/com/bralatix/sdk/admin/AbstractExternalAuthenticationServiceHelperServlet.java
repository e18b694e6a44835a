package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class for UserDirectory-associated servlets that provide helper
 * functions for the {@link AbstractExternalAuthenticationServiceLoginServlet}.
 */
@Beta
public abstract class AbstractExternalAuthenticationServiceHelperServlet extends
                                                                        AbstractExternalIdentityServiceHelperServlet<TargetLoginMethod> {
   private static final long serialVersionUID = -533272550548280830L;

   public static final String PATH_INFO_PREFIX_TARGET_CURRENT = "current/";

   public static final String PATH_INFO_PREFIX_TARGET_TEST = "test/";

   /**
    * Gets the "{@code pathInfo}" portion of the URL for the given
    * {@code userDirectory} and {@code method}.
    *
    * @param userDirectory
    *           UserDirectory for which the URL is needed.
    * @param method
    *           LoginMethod to get the URL for.
    * @param servletBase
    *           The subclass's servlet base path.
    * @see #getTarget(TractionRequest)
    * @return URL path to use for the given method.
    */
   protected static final String getPathForExternalAuthenticationServletUrl(UserDirectory userDirectory, LoginMethod method,
            String servletBase) {
      // Builds, e.g. with base "/traction/login/" and method "oidc":
      // "/traction/login/current/oidc", or for a test directory named "t1":
      // "/traction/login/test/t1/oidc"; the result must stay parseable by getTarget.
      StringBuilder userDirectoryTargetUrl = new StringBuilder(servletBase);
      if (userDirectory.isForTesting()) {
         userDirectoryTargetUrl.append(PATH_INFO_PREFIX_TARGET_TEST);
         userDirectoryTargetUrl.append(userDirectory.getName());
         userDirectoryTargetUrl.append('/');
      } else {
         userDirectoryTargetUrl.append(PATH_INFO_PREFIX_TARGET_CURRENT);
      }
      userDirectoryTargetUrl.append(method.getName());

      return userDirectoryTargetUrl.toString();
   }

   /**
    * @param httpService             {@link TractionHttpService} used to find {@code UserDirectory}s based on
    *                                {@code TractionRequest} information.
    * @param currentUserDirectory    Supplies the current or active {@code UserDirectory}.
    * @param testingUserDirectories  Finds a test {@code UserDirectory} by name.
    */
   public AbstractExternalAuthenticationServiceHelperServlet(TractionHttpService httpService,
            Supplier<? extends UserDirectory> currentUserDirectory,
            Function<String, ? extends UserDirectory> testingUserDirectories) {
      super(httpService, currentUserDirectory, testingUserDirectories);
   }

   /**
    * Determines the target information that this instance is targeted at, or
    * null if the request does not apply to this instance.
    * <p>
    * The subclass's {@link #doSupportedRequest(TractionRequest, TractionResponse, TargetLoginMethod)} implementation
    * won't be called if this method returns {@code null}.
    * </p>
    * <p>
    * Supports {@code pathInfo} of the form
    * <code>['/'] ("current/" | "test/"&nbsp;&lt;UserDirectory name&gt; '/' ) &lt;LoginMethod name&gt;</code>
    * </p>
    *
    * @param request
    *           Request to determine the target for.
    *
    * @return the target information, or {@code null} if the request does not
    *         apply to this instance.
    */
   @Override
   protected final TargetLoginMethod getTarget(TractionRequest request) {
      // The leading slash is optional; a null pathInfo stays null after removal and yields no
      // target.
      String pathInfo = StringUtils.removeStart(request.getPathInfo(), "/");
      if (pathInfo == null) {
         return null;
      }
      if (pathInfo.startsWith(PATH_INFO_PREFIX_TARGET_CURRENT)) {
         Authenticator authenticator = currentUserDirectory.get().getAuthenticator();
         // Everything after "current/" is the method name, including any further slashes; an empty
         // name is passed through as well.
         String methodName = pathInfo.substring(PATH_INFO_PREFIX_TARGET_CURRENT.length());

         return new TargetLoginMethod(authenticator, methodName);
      } else if (pathInfo.startsWith(PATH_INFO_PREFIX_TARGET_TEST)) {
         String remainingPathInfo = pathInfo.substring(PATH_INFO_PREFIX_TARGET_TEST.length());
         int nextSlash = remainingPathInfo.indexOf('/');
         // Rejects both a missing slash and an empty directory name such as "test//oidc".
         if (nextSlash <= 0) {
            return null;
         }
         String name = remainingPathInfo.substring(0, nextSlash);
         // An unknown test directory name gives no target, which the base servlet turns into a
         // not-found error.
         UserDirectory forTesting = testingUserDirectories.apply(name);
         if (forTesting == null) {
            return null;
         }
         // Equivalent to substring(nextSlash + 1), since name spans exactly up to the slash.
         String methodName = remainingPathInfo.substring(name.length() + 1);

         return new TargetLoginMethod(forTesting.getAuthenticator(), methodName);
      } else {
         return null;
      }
   }

   /**
    * Responds to the GET or POST request.
    *
    * @param request
    *           Request to process.
    * @param response
    *           Response to use for processing the request.
    * @param target
    *           The target LoginMethod associated with the request.
    * @throws IOException
    *            If there is an I/O error processing the request.
    */
   @Override
   protected abstract void doSupportedRequest(TractionRequest request, TractionResponse response, TargetLoginMethod target)
            throws IOException;
}
