/*
 * Maps the path info of external authentication requests onto a login method of either the
 * directory in use or a named directory under test, and builds the matching URL for a method.
 * Paths take the form current/<method> or test/<directory>/<method>. getTarget resolves them into
 * a TargetLoginMethod, which the base servlet passes to doSupportedRequest.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@Beta
public abstract class AbstractExternalAuthenticationServiceHelperServlet extends AbstractExternalIdentityServiceHelperServlet<TargetLoginMethod>
{
    private static final long serialVersionUID = -533272550548280830L;
    
    public static final String PATH_INFO_PREFIX_TARGET_CURRENT = "current/";
    public static final String PATH_INFO_PREFIX_TARGET_TEST = "test/";    

    /**
     * This is the inverse of getTarget. With servletBase /traction/login/ and method m1, a
     * directory in use gives /traction/login/current/m1 and a test directory named d1 gives
     * /traction/login/test/d1/m1. No slash is inserted after servletBase.
     */
    protected static final String getPathForExternalAuthenticationServletUrl(UserDirectory userDirectory, LoginMethod method, String servletBase)
    {
        StringBuilder userDirectoryTargetUrl = new StringBuilder(servletBase);

        if ( !userDirectory.isForUse() )
        {
            userDirectoryTargetUrl.append(PATH_INFO_PREFIX_TARGET_TEST);
            userDirectoryTargetUrl.append(userDirectory.getName()).append('/');
        }
        else
        {
            userDirectoryTargetUrl.append(PATH_INFO_PREFIX_TARGET_CURRENT);
        }

        userDirectoryTargetUrl.append(method.getName());
        return userDirectoryTargetUrl.toString();
    }
    
    public AbstractExternalAuthenticationServiceHelperServlet(
        TractionHttpService httpService,
        Supplier<? extends UserDirectory> currentUserDirectory,
        Function<String,? extends UserDirectory> testingUserDirectories)
    {
        super(httpService, currentUserDirectory, testingUserDirectories);
    }
    
    @Override
    protected final TargetLoginMethod getTarget(final TractionRequest request)
    {
        // A missing pathInfo gives no target. A leading slash is removed before the prefixes are
        // matched.
        String pathInfo = StringUtils.removeStart(request.getPathInfo(), '/');
        
        if (pathInfo == null)
        {
            return null;
        }
        
        // Everything after current/ is the method name, slashes included, so current/ alone gives
        // an empty name.
        if (pathInfo.startsWith(PATH_INFO_PREFIX_TARGET_CURRENT))
        {
            Authenticator authenticator = currentUserDirectory.get().getAuthenticator();
            String methodName = pathInfo.substring(PATH_INFO_PREFIX_TARGET_CURRENT.length());
            
            return new TargetLoginMethod(authenticator, methodName);
        }
        
        if (pathInfo.startsWith(PATH_INFO_PREFIX_TARGET_TEST))
        {
            String remainingPathInfo = pathInfo.substring(PATH_INFO_PREFIX_TARGET_TEST.length());
            
            int nextSlash = remainingPathInfo.indexOf('/');
            
            // Rejects test/ followed by no slash at all, and an empty directory name, as in
            // test//m1.
            if (nextSlash <= 0)
            {
                return null;
            }
            
            String name = remainingPathInfo.substring(0, nextSlash);
            
            UserDirectory forTesting = testingUserDirectories.apply(name);
            
            if (forTesting == null)
            {
                return null;
            }
            
            // The method name is whatever follows the first slash, so for test/d1/m1 it is m1 and
            // for test/d1/ it is empty.
            String methodName = remainingPathInfo.substring(name.length() + 1);
            
            return new TargetLoginMethod(forTesting.getAuthenticator(), methodName);
        }
        
        return null;
    }
    
    @Override
    protected abstract void doSupportedRequest(TractionRequest request, TractionResponse response, TargetLoginMethod target) throws IOException;
}
