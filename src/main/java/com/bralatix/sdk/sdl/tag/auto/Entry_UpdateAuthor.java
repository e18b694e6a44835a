package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.set&gt;
 *    body
 *  &lt;/tr:entry.updateAuthor.set&gt;
 * </p>
 *
 *  The body of this tag is executed with the user submitting
 *  the current entry.<br><br>
 *
 *  The tag is as an inclusion container,
 *  i.e. you can use all tags and conditions. It also defines
 *  a <i>nested context</i> &ndash; changes to the
 *  <i>local name space</i> (such as defining new variables)
 *  are reset once it closes.<br>
 *
 */
public final class Entry_UpdateAuthor extends AbstractUserTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor(Configuration configuration) {
    super(configuration);
  }


  /* >>> AbstractUserTag >>> */

  @Override
  protected final User getUser(Scope scope) {
    // Null is the fallback when the entry or its update author cannot be resolved. AbstractUserTag
    // receives that null in place of a user, so the body's behaviour then depends on how that
    // class handles it.
    return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getUpdateAuthor(), null);
  }

  /* <<< AbstractUserTag <<< */

}
