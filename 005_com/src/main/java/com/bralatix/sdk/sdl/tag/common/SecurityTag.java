/*
 * A boolean tag that is true when doSecurityTest returns normally. Each of the three exception
 * types goes to a static handler that reads the "denied" attribute, or the "denied" value of the
 * default configuration namespace, and either rethrows, sends a login prompt, or returns so that
 * isTrue yields false. The handlers take the tag as a parameter, so they can be called for any
 * tag.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.view.ViewCompleteException;

public abstract class SecurityTag extends BooleanTag
{
  public static final String ATTR_DENIED="denied";
  
  /**
   * The security test should be performed in this method. The implementation should return
   * without incident if the test passes, or throw an appropriate exception otherwise.
   */
  protected abstract void doSecurityTest(Scope scope)
    throws AuthenticationException, LicenseException, MessageException;
  
  //-----------------------------------------------------------------//
  public static final void onAuthenticationException(Tag tag, Scope scope, AuthenticationException ae)
  {
    // "login" sends a login prompt and then throws ViewCompleteException; "error" throws a
    // MessageException carrying the message. Any other value, including "", returns, and isTrue
    // gives false.
    switch(getDenied(tag, scope))
    {
      case "login":
        TractionSecurityException.sendLoginPrompt(ae, scope.getContext());
        throw new ViewCompleteException();
      case "error":
        throw new MessageException(ae.getMessage());
    }
  }
  
  public static final void onLicenseException(Tag tag, Scope scope, LicenseException le)
  {
    // For license failures both "login" and "error" rethrow the original exception, and no login
    // prompt is sent.
    switch(getDenied(tag, scope))
    {
      case "login":
      case "error":
        throw(le);
    }
  }
  
  public static final void onMessageException(Tag tag, Scope scope, MessageException me)
  {
    switch(getDenied(tag, scope))
    {
      case "login":
      case "error":
        throw(me);
    }
  }
  
  private static final String getDenied(Tag tag, Scope scope)
  {
    // The tag's own attribute takes precedence; the configured value is read only when the
    // attribute resolves to null.
    String denied=tag.getAttributeValue(ATTR_DENIED, scope);
    
    if(denied!=null)
      return(denied);
    
    return(SimpleProperties.loadString(tag.getConfiguration().getNamespace("default"), ATTR_DENIED, ""));
  }
  
  //--
  /**
   * Returns true if doSecurityTest() does not throw an exception, false otherwise.
   */
  public final boolean isTrue(Scope scope)
  {
    // Only these three exception types are caught, so a handler that returns leads to the false
    // result at the end.
    try
    {
      // perform the test
      doSecurityTest(scope);
      
      // passthrough
      return(true);
    }
    // security exception thrown means failure
    catch(AuthenticationException ae)
      { onAuthenticationException(this, scope, ae); }
    catch(LicenseException le)
      { onLicenseException(this, scope, le); }
    catch(MessageException me)
      { onMessageException(this, scope, me); }
    
    // assume failure
    return(false);
  }
  
}
