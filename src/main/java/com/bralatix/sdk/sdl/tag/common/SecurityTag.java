package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.view.ViewCompleteException;

/**
 * The base class for all tags that test security properties. If the
 * security test fails and this tag has a 'denied' attribute set, then:
 *
 * <ul> <li>If {@link #ATTR_DENIED} is set to "login", then prompt the user
 * to log in using the standard prompt.
 *
 * <li> If {@link #ATTR_DENIED} is set to "error", then throw
 * an exception, showing the user a message page. </ul>
 */
public abstract class SecurityTag extends BooleanTag {

  /** The name of the tag attribute that indicates
   * how access denied conditions should be handled.*/
  public final static String ATTR_DENIED = "denied";
  
  /**
   * With no recognised denied value the failure is swallowed and the test just evaluates false.
   */
  public final static void onAuthenticationException(Tag tag, Scope scope, AuthenticationException e) {
    switch(getDenied(tag,scope)) {
    case "login":
      // After the login prompt the ViewCompleteException stops the rest of the page from
      // rendering.
      TractionSecurityException.sendLoginPrompt(e, scope.getContext());
      
      // throw a ViewCompleteException to make sure this
      // page will never be evaluated after sending the
      // user a login prompt.
      throw new ViewCompleteException();
      
    case "error":
      // Only the message text is carried into the new exception.
      throw new MessageException(e.getMessage());
          
    default:
      return;
    }
  }
  
  public final static void onLicenseException(Tag tag, Scope scope, LicenseException e) {
    switch(getDenied(tag,scope)) {
    case "login":  case "error":
      // License failures are rethrown unchanged for both "login" and "error"; no login prompt is
      // sent.
      throw e;
            
    default:
      return;
    }
  }

  public final static void onMessageException(Tag tag, Scope scope, MessageException e) {
    switch(getDenied(tag,scope)) {
    case "login":  case "error":
      throw e;
          
    default:
      return;
    }
  }

  /**
   * The tag attribute overrides the default namespace's "denied" property, which in turn defaults
   * to "", meaning swallow.
   */
  private final static String  getDenied(Tag tag, Scope scope) {
    String denied = tag.getAttributeValue(ATTR_DENIED, scope);
    
    if(denied == null) {
      // get the default "denied" value from the default namespace
      denied = 
        SimpleProperties.loadString(
            tag.getConfiguration().getNamespace("default"),
            "denied",
            "");
    }
    return denied;
  }
  
  /* *************************************************************** */
  
  public SecurityTag(Configuration c) {
    super(c);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    try {
      // Success is signalled by doSecurityTest returning without throwing.
      doSecurityTest(scope);
      return true;
    } catch(AuthenticationException e) {
      onAuthenticationException(this, scope, e);
    } catch(LicenseException e) {
      onLicenseException(this, scope, e);
    } catch(MessageException e) {
      onMessageException(this, scope, e);
    }
    // Reached only when the handler chose to swallow the failure.
    return false;
  }

  /**
   * Performs the actual security action with this tag implementation.
   * @param scope The scope used to perform security action.
   * @throws com.bralatix.sdk.AuthenticationException If the user does not have valid credentials.
   * @throws com.bralatix.sdk.LicenseException If the server has not licensed the attempted action.
   * @throws com.bralatix.sdk.MessageException If the user attempted to take an invalid action.
   */
  protected abstract void doSecurityTest(Scope scope) throws AuthenticationException, LicenseException, MessageException;
  
}
