/*
 * Loops over email addresses supplied by a subclass and exposes each one to the tag's children
 * through scoped variables. eval creates a scope for this tag, takes the iterator from
 * getEmailAddresses, and applies the skip and max attributes. For each address, it sets the
 * variables, asks shouldContinueLoop whether to go on, and then evaluates the children. After the
 * loop, evalNones receives the count of addresses taken.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Iterate over email address
 */
public abstract class EmailAddresses extends LoopTag {
    protected EmailAddresses(Configuration config) {
        super(config);
    }


  private static final String VAR_EMAIL_ADDRESS_ADDRESS = "emailaddress.address";
  private static final String VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME = "emailaddress.hasfriendlyname";
  private static final String VAR_EMAIL_ADDRESS_FRIENDLY_NAME = "emailaddress.friendlyname";

  @Override
  public void eval (Scope scope, PrintWriter out) throws IOException {
    int loopcounter = 0;
    // The loop uses this new scope for everything that follows: the subclass lookup, the attribute
    // readers, the variables and the children.
    scope = scope.create(this);
    Iterator<EmailAddress> iter = getEmailAddresses(scope);
    applySkipAttribute(scope, iter);
    int max = getMaxAttribute(scope);
    while (iter.hasNext()) {
      setCurrentEmailAddress(scope, iter.next());
      // The address is written to scope before the continue check, and loopcounter is incremented
      // even on the pass that breaks.
      if (!shouldContinueLoop(loopcounter++, iter, scope, max)) break;
      evalChildren(scope, out);
    }
    evalNones(loopcounter, scope, out);
  }

  protected abstract Iterator<EmailAddress> getEmailAddresses (Scope scope);

  // Set scoped vars for the given email address.
  public static final void setCurrentEmailAddress (Scope scope, EmailAddress address) {
    scope.setVariable(VAR_EMAIL_ADDRESS_ADDRESS, address.getAddress());
    String friendlyName = address.getFriendlyName();
    // When there is no friendly name, emailaddress.friendlyname is set to an empty string, so it
    // holds no name left from the previous address.
    if (friendlyName == null) {
      // The flag is stored as the string "true" or "false", not as a Boolean.
      scope.setVariable(VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME, String.valueOf(false));
      scope.setVariable(VAR_EMAIL_ADDRESS_FRIENDLY_NAME, "");
    } else {
      scope.setVariable(VAR_EMAIL_ADDRESS_HAS_FRIENDLY_NAME, String.valueOf(true));
      scope.setVariable(VAR_EMAIL_ADDRESS_FRIENDLY_NAME, friendlyName);
    }
  }
}
