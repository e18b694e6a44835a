package tsi.auth;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.admin.CookieLoginManager;
import com.bralatix.admin.HybridLoginManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ExternalAuthenticationRedirectHandlerServlet;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.RoundRobinLoginManager;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Date;

import tsi.auth.pluggable.PluggableAuth;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.Principal_;
import tsi.ui.usersetup.UserSetup;
import tsi.util.ThreadLocalData_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/** Provides high-level authentication (login) services, coordinates internal classes developed for,
 * and configuration information exposed for, that purpose.
 * 
 * @see  PluggableAuth
 *
 */
public abstract class AuthProvider {

	/** Returns the provider currently in effect, as given by {@link AuthProviderSet#getCurrentProvider()}.
	 * @return the current auth provider
	 */
	public final static AuthProvider getInstance() {
		return AuthProviderSet.getCurrentProvider();
	}
	
	/** Whether ACLs are shown for the request; currently always true.
	 * @param req current request
	 * @return true
	 */
	public static boolean showACLs(TsiServletRequest req) {
		return true;
	} //end method

	/** Returns an {@link AclProvider} instance corresponding to the currently configured
	 * authentication provider.
	 * @return the AclProvider of the current {@link PluggableAuth}, or null if the current 
	 * provider is not a PluggableAuth
	 */
	public static AclProvider getAclProvider() {
		final AuthProvider ap = AuthProviderSet.getCurrentProvider();
		if( ap instanceof PluggableAuth ) {
			final PluggableAuth pa = (PluggableAuth)ap;
			return pa.getAclProvider(ThreadLocalData_.getRequest());
		}// end if
		return null;
	}// end method
	
	/**
	 * True if the current user directory's login manager is, contains or wraps a {@link CookieLoginManager}.
	 * @return true if using a cookie login scheme
	 */
	public static final boolean isCookieLoginManager(){
	    return isOrHasCookieLoginManager(getCurrentUserDirectory().getLoginManager());
	}

	/**
	 * Checks recursively through SessionLoginManager wrappers; hybrid and round-robin managers are
	 * asked directly whether they hold a CookieLoginManager.
	 */
	private static final boolean isOrHasCookieLoginManager( final LoginManager loginMan ) {
	    if( loginMan instanceof CookieLoginManager ) {
	        return true;
	    }// end if
	    
	    if( loginMan instanceof HybridLoginManager ) {
	        return ((HybridLoginManager)loginMan).hasLoginManager(CookieLoginManager.class);
	    }// end if
	    
	    if( loginMan instanceof RoundRobinLoginManager ) {
	        return ((RoundRobinLoginManager)loginMan).hasLoginManager(CookieLoginManager.class);
	    }// end if

	    if( loginMan instanceof SessionLoginManager ) {
	        return isOrHasCookieLoginManager( ((SessionLoginManager)loginMan).getWrappedLoginManager() );
	    }// end if
	    
	    return false;
	}// end method

	/**
	 * True if the current user directory supports signing in for this request.
	 */
	public static final boolean showSignInLink(final TractionRequest req){
	    return getCurrentUserDirectory().getSupportsSignIn(req);
	}// end method

    /**
     * True if the current user directory supports signing out for this request.
     */
    public static final boolean showSignOutLink(final TractionRequest req){
        return getCurrentUserDirectory().getSupportsSignOut(req);
    }// end method
    
    /*
     *  User Directory access
     */
    
	/**
     * True if user creation is disabled for this provider; false by default.
     */
    public boolean disableUserCreation(){
        return false;
    }
    
    /**
     * Returns the user directory against which principals are created.
     * @return the journal's migration user directory if one is set, otherwise the current user directory.
     */
	public static final UserDirectory getDefaultUserDirectoryForPrincipalCreation(){
		final UserDirectory migrationDirectory = Engine.journal.getMigrationUserDirectory();
		if( migrationDirectory != null ) {
			return migrationDirectory;
		}else {
			return getCurrentUserDirectory();
		}//end if
	}// end method
	
	/** Returns the user directory of the current {@link PluggableAuth} provider.
	 * @return current user directory
	 * @throws IllegalStateException if the current provider is not a PluggableAuth or has no user directory
	 */
	public static final UserDirectory getCurrentUserDirectory() {
        final UserDirectory currentDirectory;
        final AuthProvider ap = AuthProviderSet.getCurrentProvider();
        if( ap instanceof PluggableAuth ) {
            final PluggableAuth pluggable = (PluggableAuth)ap;
            currentDirectory = pluggable.userDirectory();
        } else {
            throw new IllegalStateException("No PluggableAuth available.");
        }// end if
        
        if(currentDirectory==null)
            throw new IllegalStateException("No UserDirectory.");
  
        return currentDirectory;
    }// end method

	/** Returns the configured user directory used for testing under the given name.
	 * @param principalTypeName 
	 * @return the user directory used for testing
	 */
	public final static UserDirectory getUserDirectoryForTesting(final String principalTypeName) {
	    return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(principalTypeName);
	}// end method
	
	/** Returns the current provider's implementation of 
	 * {@link ExternalAuthenticationRedirectHandlerServlet.LoginHandler} for external authentication redirects.
	 */
	public static final ExternalAuthenticationRedirectHandlerServlet.LoginHandler getExternalAuthenticationLoginHandler() {
		return AuthProviderSet.getCurrentProvider().externalAuthenticationLoginHandler;
	}// end method
	
    /**
     * True if the current user directory's authenticator allows visitor login, or if it has no authenticator.
     * @see Authenticator#getAllowVisitorLogin() that this method optionally delegates to 
     */
    public static final boolean isVisitorAllowedByAuthenticator() {
        
        Debug.auth.println("---------- isVisitorAllowedByAuthenticator ----------");
        final UserDirectory userdirectory = AuthProvider.getCurrentUserDirectory();
        final Authenticator auth = userdirectory.getAuthenticator();
        if(auth != null) {
            Debug.auth.println("isVisitorAllowedByAuthenticator: " + auth.getAllowVisitorLogin());
            return auth.getAllowVisitorLogin();
        }else {
            Debug.auth.println("isVisitorAllowedByAuthenticator: null");
            return true;
        }// end if
    } // end method
    
    /**
     * Resets the lookup query statistics for each {@link PrincipalType} of the current user directory.
     */
    public final static void resetServiceCallStatistics(){
    	
    	for(PrincipalType principalType: AuthProvider.getCurrentUserDirectory().getPrincipalTypes()) {
    		Debug.logInfo("Resetting service call statistics for " + principalType);
    		
    		principalType.resetLookupQueryStatistics();
    	} // end for
    	
    } // end method
    
	/**
     * Returns the Login's Principal.  If the provided Login doesn't have a Principal set on it, this method
     * derives one from the login's user name and sets it on the Login, but does not save it anywhere.
     * 
     * @param login the login
     * @return the principal for this login
	 */
	@VisibleForTesting
	public final static Principal getOrSetLoginPrincipal(final Login<?> login) {
		final Principal fromLogin = login.getPrincipal();
		if(fromLogin!=null) {
			return fromLogin;
		}//end if
			
		final Principal usePrincipal = getPrincipalForLoginUserName(login.getUsername());
		login.setPrincipal(usePrincipal);
		
		return usePrincipal;
	}// end method

	/**
	 * Returns the visitor or owner principal for those names, otherwise the principal of the matching
	 * user, or the visitor if there is no valid user of that name.
     * @param loginUserName
     * @return the principal for the name
     */
    @VisibleForTesting
    public final static Principal getPrincipalForLoginUserName(final String loginUserName) {
        // The names Visitor and Owner match in any letter case before any user lookup.
        if ("Visitor".equalsIgnoreCase(loginUserName)) 
        	return Principal_.visitor();
        if ("Owner".equalsIgnoreCase(loginUserName)) 
        	return Principal_.owner();
        final User u = Engine.atoms.getUser(loginUserName);
        // An unknown or invalid user name maps to the visitor principal, not an error.
        return u.isValid()?Principal_.tractionUser(u.getId()):Principal_.visitor();
    }// end method

	/** Whether the login has been authenticated since the given date: its last authentication date is
	 * not null and either there was no earlier date, it is later than the earlier date, or it equals
	 * the request's current date.
	 * @param login the login just attempted
	 * @param req current request
	 * @param beforeLogin null or the login's last authentication date before the attempt
	 * @return true if the Login needs to be saved again
	 */
	private final static boolean loginNeedsUpdating(final Login<?> login, final TsiServletRequest req, final Date beforeLogin  ) {
		
		Date afterLogin=login.getLastAuthenticated();
		
		if(afterLogin!=null) {
			// True when the login was freshly authenticated, e.g. before null and after set, or
			// after later than before, or after equal to the request's current date.
			if(beforeLogin==null || afterLogin.after(beforeLogin) || afterLogin.equals(req.getTodaysDate())) return true;
		} // end if
		return false;
	}// end method
	
	private final ExternalAuthenticationRedirectHandlerServlet.LoginHandler externalAuthenticationLoginHandler = new ExternalAuthenticationRedirectHandlerServlet.LoginHandler() {
		@Override
		public final void onUserDirectoryException( final TractionRequest request, final TractionResponse response, final UserDirectoryException error ) throws IOException {
			// sendRedirect on an AuthException throws ViewCompleteException, so the throw below is
			// reached only if that call returns.
			sendRedirect(request, response, LoginExceptionUtil.translateFromUserDirectoryException(error));
			
			// This should never happen because sendRedirect throws a ViewCompleteException.
			// But just in case.
			throw new ViewCompleteException();
		}// end method
		
		@Override
		public final User onLoginCreated(TractionRequest request, TractionResponse response, UserDirectory userDirectory, Login<?> login) throws UserDirectoryException, IOException {
			final User_ user;

			TsiServletRequest req = (TsiServletRequest)request;
			LoggedInUser loggedInUser;
			try {
				loggedInUser = getLoggedInUser(req, login);
				user=loggedInUser.getUser();
			} catch (AuthException e) {
				// A failed login is turned into a redirect, and the view is ended so no user is
				// returned.
				sendRedirect(request, response, e);
				throw new ViewCompleteException();
			}// end try/catch
			
			// Set the login with the user directory's LoginManager.
			userDirectory.getLoginManager().setLogin(request, response, login, login.getDuration());
			
			return user;
		}// end method
		
		private final void sendRedirect( TractionRequest request, TractionResponse response, AuthException error ) throws IOException {
			error.sendRedirect((TsiServletRequest)request,(TsiServletResponse)response);
		}// end method
	};

	/**
	 * Returns the user logged in for this request, reusing the user cached on the thread when
	 * {@link #keepLogin(TsiServletRequest, User)} allows it.
	 * @param req
	 * @return which user is logged in for this request.
	 * @throws AuthException 
	 */
	public User_ getUser( final TsiServletRequest req ) throws AuthException {
		
				// if we already computed it, just return the cached value
				final User_ cached=ThreadLocalData_.getUser();
				if( cached != null ) {
					// A password override on the request forces a fresh login even when the cached
					// user could be kept.
					if(keepLogin(req, cached) && req.getUserPasswordOverride()==null) {
						Debug.auth.println("getUser: returning user on thread");
						return cached;
					}else {
						// The cached user is cleared before a new lookup so a failed login cannot
						// leave a stale user on the thread.
						ThreadLocalData_.setUser(null);
					} // end if
				} //end if
				
				final Login<?> login=findLogin(req);
				
				// A missing login or a login without a user name raises the welcome exception.
				if( login==null || login.getUsername()==null ) throw LoginExceptionUtil.welcomeException();

				return getLoggedInUser(req, login).getUser();
	}
	
	/**
	 * Whether unknown email addresses are treated as the visitor; false by default.
	 */
	public boolean getUnknownEmailIsVisitor() {
        return false;
    }// end method
    
	/**
	 * Whether logins require an existing user account; false by default.
	 */
	public boolean getRequireExistingAccount() {
	    return false;
	}// end method
	
	/**
	 * @return true, if, for the context of this request, =keeping= this login is ok
	 */
	public boolean keepLogin(TsiServletRequest req, User user) {
		return false;
	} // end method

	/**
	 * Volatile so a flag set by one thread is seen by request threads reading isWebdavMigration.
	 */
	private volatile boolean duringWebdavMigration = false;
	public void configureLoginForWebdavMigration(){
	    duringWebdavMigration = true;
	}

	/**
	 * Attempts the login, saves the Login again if it was newly authenticated, and caches
	 * the resulting user on the thread.
	 * @param req
	 * @param login
	 * @return the logged in user
	 * @throws AuthException
	 */
	public LoggedInUser getLoggedInUser( TsiServletRequest req, Login<?> login ) throws AuthException {

	    // The date is captured before the attempt so loginNeedsUpdating can tell whether this
	    // attempt authenticated it again.
	    final Date lastAuthenticated = login.getLastAuthenticated();

	    final LoggedInUser loggedInUser = UserLoginAttempt.createInstance(this, req, login).getResult();

	    // ---------- CACHE THE LOGIN INFO ----------
	    if( loginNeedsUpdating(login, req, lastAuthenticated) ) {
	        try {
	            // The save uses LoginDuration.IGNORE; a failure here is only logged and the login
	            // still succeeds.
	            setOrRemoveLogin(req,req.getResponse(),login,LoginDuration.IGNORE.value);
	        }// end try
	        catch( final IOException ioe ) {
	            Debug.logInfo(Debug.auth, ioe, "Failed to update the Login "+ObjectsUtil.safeToString(login));
	        }// end catch
	    }// end if

	    // cache it on this thread so we don't do this over and over
	    ThreadLocalData_.setUser(loggedInUser.getUser());

	    return loggedInUser;
	}// end method
    
    /** 
     * Override to perform specific adjustments to the {@link LoggedInUser} or return the argument if no
     * changes are needed.
     */
	protected LoggedInUser adjustLoggedInUser(TsiServletRequest req, LoggedInUser loggedInUser) throws AuthException {
		return loggedInUser;
	}// end method
	
	public User_ loginUser( final TsiServletRequest req, final TsiServletResponse res, final String user, final String pw, final int duration ) throws AuthException, IOException {
		final Login<?> login = new SimpleLogin(user,pw,req.getClientCert());

		LoggedInUser loggedIn;
		// A required password change is caught so the login is still stored, letting the user stay
		// signed in while changing the password; the exception is rethrown afterwards.
		PasswordChangeRequiredException cpe=null;
		try {
			loggedIn=this.getLoggedInUser(req, login);
		} catch (PasswordChangeRequiredException e) {
			//must set this login so they are logged in when changing password.
			cpe=e;
			loggedIn=LoggedInUser.forNoUser(login, LoginType.NORMAL);
		} // end try
		 // == SUCCESS
		if( loggedIn.hasValidUser() || cpe!=null) {
			// The login is saved only for a valid user or a pending password change.
			setOrRemoveLogin(req,res,login,duration);
		}// end if

		if( cpe != null ) {
		    throw cpe;
		}// end if

		return loggedIn.getUser();
	}// end method
	
	//--------------- ABSTRACT METHODS (Implemented in subclasses) -----------------------
    
	/** 
	 * Saves or removes the login; called by getLoggedInUser when the login needs updating.
	 * @param req
	 * @param res
	 * @param login
	 * @param duration
	 * @throws IOException
	 */
    public abstract void setOrRemoveLogin(TsiServletRequest req,TsiServletResponse res, Login<?> login,long duration)   throws IOException;
    
    public abstract Login<?> findLogin(final TsiServletRequest req) throws AuthException;
    
    /**
     * true if owner user is permitted to login.
     * @param req
     * @return
     */
    public abstract boolean allowOwner(final TsiServletRequest req);
    
	/**
     * true if visitor user is permitted to browse the journal.
     * @param req
     * @return
     */
    public abstract boolean allowVisitor(final TsiServletRequest req);
    
    
    /**
     * Implementation is determined by the individual auth provider.
     * @param login
     * @param req
     * @return
     * @throws AuthException
     */
	public abstract LoginType checkLogin( Login<?> login, TsiServletRequest req ) throws AuthException;
	
	/**
     * @param username
     * @param fullname
     * @param targetPrincipal
     * @param req
     * @return
     * @throws UserCreationException
     */
    public abstract User_ createNewUser(final String username,final String fullname,final Principal targetPrincipal,final TsiServletRequest req)
			throws UserCreationException;
    
    /**
     * This is really about going to the sign in web page.
     * @param req
     * @param res
     * @param msg
     * @param gotoURL
     * @throws IOException
     */
    public abstract void gotoLogin( final TsiServletRequest req, final TsiServletResponse res, final FormattedMessage msg, final String gotoURL ) throws IOException;
    
    /**
     * Redirects to the password page of the user's settings, returning afterwards to the requested
     * location.
     * @param req
     * @param res
     * @param username
     * @throws IOException
     */
    public void gotoChangePassword( final TsiServletRequest req, final TsiServletResponse res, final String username ) throws IOException {
    	final URLspec url = new URLspec();
    	url.setUser(req.getCachedUser());
    	final URLgen urlgen = url.getUrlgen();
    	
    	String redirectURL = urlgen.userAdmin(username,UserSetup.PASSWORD_PAGE);
    	
    	// Without login_goto, a POST returns to the home page rather than its own URI, which would
    	// resend the form; other methods return to the full URI.
    	String returnto=req.getParameter("login_goto");
    	if( returnto==null ) {
    		if( "POST".equalsIgnoreCase(req.getMethod()) ) {
    			returnto=urlgen.home();
    		}else {
    			returnto=req.getFullUri();
    		}// end if
    	}// end if
    	
    	// The return location is appended as h_referer, which assumes the user admin URL already
    	// has a query string since it joins with &.
    	redirectURL += "&"+UrlUtil.getQueryParameter("h_referer",returnto);
    	
    	res.sendRedirect(redirectURL);
    	throw new ViewCompleteException();
    }// end method

    /**
     * Redirects the invited user to the "welcome" page for the invitation.
     * @param req
     * @param res
     * @param invitedUser the invited user.
     */
    public void gotoInvitationWelcomePage( final TsiServletRequest req, final TsiServletResponse res, final User_ invitedUser ) throws IOException {
        final Context_ ctx = ContextFactory.createForVerifiedUser(req, res, invitedUser, true);
        
    	final UrlBuilder redirectUrl = new UrlBuilder(TractionUrlGenerator.getReadOnlyFormAction());
    	redirectUrl.printParam("type", "welcome",false);
    	redirectUrl.printParam("inv", invitedUser.getUserDataInterpreter().getInvitation().getKeyUrlParameter(),true);
    	
    	String returnTo;

    	// After a POST the user goes to the invited user's start page instead of back to the
    	// posted URL.
    	if( req.getMethod().equalsIgnoreCase("POST") ) {
			final URLspec url = new URLspec();
			url.setUser(invitedUser);
			returnTo=url.getUrlgen().startpage(ctx);
    	}else {
    		// Return to the current URL, without the "inv" parameter.
    		URLspec url = req.getUrlspec();
			for (String name : url.getAllParams()) {
				// The inv parameter is left out of the return URL so it is not carried back to
				// that page.
				if( "inv".equals(name) ) continue;
				url.setParam(name,url.getParam(name));
			} // end for
			returnTo=url.getUrlgen().here();
    	} //end if

    	redirectUrl.printParam("h_referer",returnTo,true);
        
        // Ends the view after redirecting; this method never returns normally.
        res.sendRedirect(redirectUrl.toString());
        
        // Control has been dispatched
        throw new ViewCompleteException();
    }// end method

    public final boolean isWebdavMigration() {
        return duringWebdavMigration;
    }
    
	}// end class
