package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;

import java.net.URI;
import java.util.Set;

/**
 * Implementations of this interface provide something like a login/authentication
 * page for a specific type of directory/users.
 * <p>
 * A system may define two login methods at the same time.  If a primary is defined
 * then any link pages is for secondary methods that the user may opt to select.  If no
 * primary method is defined than that indicates the system only supports this
 * single method of login and the standard username/password credentials will not
 * be accepted for directories allowing remote login.  Note the default username/password
 * login (which may or may not be backed by a remote directory) is the default.
 *
 * @see Role
 */
@Beta
public interface LoginMethod {

  /**
   * The controlling user directory type records the main details needed for a login
   * method used in a {@link UserDirectoryType}.  In HTML each method will be
   * presented as clickable link when selecting a method to use.  Clients of this
   * interface do not invoke methods on {@link LoginMethod} objects,
   * they work with these descriptors.
   * <p>
   * The image is usually a logo type icon for the login method.
   * The link text is a URI with the form <code>traction://loginwith/&lt;loginmethodname></code>.
   * <p>
   * The redirect method contains additional name/property pairs to be added to
   * the redirect URL back to Traction.  It is up to each login method to decide
   * which (if any) of these properties to add.
   */
  @SDL(tag = "loginmethod")
  public interface PublishedDetails {
    /**
     * If this login method authenticated a user already known to traction then this
     * returns the name of that user directory.  Otherwise this identifies the
     * user-directory that defined and manages this login method
     * @return Name of user directory that handles authentication.
     */
    public String getUserDirectoryName();

    /**
     * Return the externally defined name (if any) that identifies how values entered
     * in user and realm username fields should be interpreted.  If null then the login method
     * does not rely on Traction "user" and/or "realm" properties.
     * For example a login method name of <code>saml@{realm}</code> will, if realm is
     * "example", be entered into the corresponding login text box as <code>saml@example</code>.
     *
     * @return
     *   external login method name or <code>null</code> if the login method does not use traction user/realm
     */
    public String getName();

    /**
     * Return a display name that should be used for the login type.  For example this
     * could be a form of string used internally (e.g. <code>saml1</code>) but can be
     * a more meaningful name.
     * This name is used as a tooltip when the login method is published as a clickable
     * URL and selecting a method in the login dialog.
     *
     * @return
     *   Display name for publishing.
     */
    public String getDisplayName();

    /**
     * Return the system-wide role of this login method.  See {@link Role} for the meanings of each.
     *
     * @return Role of login method.
     */
    public Role getRole();

    /**
     * Return a full URL that points to a login page for this mode of authentication.
     *
     * @return
     *   SSO or other login URL
     */
    public String getLoginPageUrl();

    /**
     * Return the form action.  If not null and this represents selecting a
     * method on the login page then the action as a URL should replace the
     * login form's action field.
     *
     * @return
     *   Desired form action or <code>null</code> (keep as default)
    */
    public String getFormAction();

    /**
     * Return the text that is shown as a link to use to log into the system.
     *
     * @return
     *   Full text of link item.
     */
    public String getLinkText();

    /**
     * Return the textual description of the link item that helps orient
     * a user who may not know the various login options.
     *
     * @return
     *   Description to show linked item with.
     */
    public String getLinkDescription();

    /**
     * Return the published form of an image useful for the login method or
     * <code>null</code> if none is supplied.
     *
     * @return
     *   Published form of image that can be used in login method's web page or
     *   <code>null</code> if there is no image.
     */
    @SDL(tag="loginmethod.html.image", tagNamespace="loginmethod.image")
    public Icon getImage();

    /**
     * Return a source of properties that contains the "name/value" pairs to be added
     * to the redirect URL.
     *
     * @return
     *   Publisher of properties that map parameters and values to add.
     */
    public GetProperty getRedirectFormParameters();
  }

  /**
   * Report the unique name of this login method within a user directory type.
   * <p>
   * In URL's prefix the name with <code>traction://loginwith/</code>
   * to select this method manually for login dialogs.
   *
   * @return
   *   Name of this login method as shown in login links.
   */
  public String getName();

  /**
   * Report a sensible name for this login method that can be easily changed.
   *
   * @return
   *   Display name of login method.
   */
  public String getDisplayName();

  /**
   * Return the system wide role that this login method has.
   *
   * @return
   *   Current role of this login method.
   */
  public Role getRole();

  /**
   * Return a descriptor with all the relevant details of this login method
   * along with descriptive properties.  The context is used for properties
   * relating to the context in which the login method is referenced.
   *
   * @return
   *   The details published for this login method for the given context.
   */
  public PublishedDetails getPublishedDetails (Context ctx);

  /**
   * If not null return an authenticator-adapter for this instance.
   * @return
   *   authenticator handler or <code>null</code>
   */
  public Authenticator getAuthenticator();

  /**
   * Return any non-null base traction URIs that should be allowed as the referring
   * system for redirect form submissions for a URL redirect request.
   *
   * @return
   *   Set of URLs that are accepted IF a non-null value is returned.
   */
  public Set<URI> getAllowedReferrerBaseURIs ();

  /**
   * Return the action URL for the redirect form sent to a login.
   *
   * @return
   *   Non-null value if the form login request should be redirected automatically.
   */
  public String getRedirectFormActionUrl();

  /**
   * Return the path that should be included in the URL that points back to traction
   * after authentication.
   *
   * @param req
   *   The request that points to this login method.
   *
   * @return
   *   Path to the URL element <i>after</i> the scheme, host/port name.
   */
  public String getAfterAuthenticationRedirectUrlPath (TractionRequest req);

  /**
   * Return the name of the cookie that holds the state
   * nonce that should be checked when
   * verifying post-redirection authentication requests.  If <code>null</code>
   * then the login method does not verify that each post matches a
   * unique nonce.
   *
   * @return
   *   Value of nonce cookie field or <code>null</code> if this is not used.
   */
  public String getNonceCookieName ();

  /**
   * Modify the response to send an external authentication redirect.
   *
   * @param ctx
   *   Normally the traction/http context in which this request occurred.
   */
  public void modifyResponseForSendExternalAuthenticationRedirect (Context ctx);

  /**
   * Implementations of this interface should now ensure the provided request
   * contains proper credentials from an external source.  This can be done in
   * any number of ways depending on the login method and the caller is not concerned
   * with that aspect.
   *
   * @param req request to check with
   *
   * @return pre-authenticated login request
   *
   * @throws UserDirectoryException if the external credentials cannot be verified.
   */
  public Login<?> verifyExternalAuthenticationRedirect (TractionRequest req)
  throws UserDirectoryException;

  /**
   * If possible verify that the request is an external logout request and report
   * the sessions ID's to be canceled.
   *
   * @param req
   *   Request to process
   *
   * @return
   *   One ore more session ID's to sign out or <code>null</code>
   *   if no ID's should be signed out as a result of this request.
   */
  public Set<String> verifyExternalLogoutRequest(TractionRequest req);

  /**
   * Return <code>true</code> if this request is likely a logout request.
   *
   * @param req
   *   Request to process
   *
   * @return
   *   <code>true</code> if this is a logout request or <code>false</code>
   *   if request processing can continue.
   */
  public boolean isLogoutRequest(TractionRequest req);

  /**
   * The enumerated type that internally represents the role of a login
   * method.
   */
  @SDL
  public enum Role
  {
    /**
     * Declaration order fixes each role's ordinal; code that compares or stores ordinals sees a
     * different meaning if these are reordered or one is inserted between them.
     */
    ONLY,
    PRIMARY,
    SECONDARY;

    /**
     * Renders the role in lower case, e.g. PRIMARY prints as "primary"; name() and valueOf still
     * use the upper-case constant, so parse printed text back with a case conversion first.
     */
    public final String toString(){return name().toLowerCase();}
  }

  /**
   * The state parameter is a standard URL parameter used for passing the
   * authentication request URL through the redirect loop.
   */
  public static final String REQUEST_PARAMETER_NAME_STATE="state";

  /**
   * @return
   *   The request parameter that contains the state field in the post-back.
   */
  default public String getStateRequestParameterName(){return REQUEST_PARAMETER_NAME_STATE;}

}
