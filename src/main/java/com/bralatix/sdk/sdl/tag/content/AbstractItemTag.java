package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Abstract class that sets the item returned by {@link #getItem} as the current item, and is
 * true if such an item was found.
 */
public abstract class AbstractItemTag
  extends BooleanScopeTag {

  public static final String ATTR_OTHER_ERROR = "otherError";

  /**
   * boolean attribute; if true, the item's entry is also set as the current entry.
   */
  public static final String ATTR_SET_ENTRY = "setEntry";

  public AbstractItemTag(Configuration config) {
    super(config);
  }

  /**
   * The current item, and optionally its entry, are set before returning true. A null item leaves
   * the scope untouched and returns false.
   */
  @Override
  public final boolean isTrue(Scope scope) {
    try {
      Item item = getItem(scope);
      if (item == null) {
        return false;
      } else {
        scope.setCurrentItem(item);
        // if we're setting the item as the current object, we should also
        // set the proper entry as the current object
        boolean setEntry = getBooleanAttributeValue(ATTR_SET_ENTRY, scope);
        if (setEntry) {
          scope.setCurrentEntry(item.getEntry());
        }
        return true;
      }
    } catch (AuthenticationException e) {
      // will throw exception or not
      defaultOnDenied(scope, e);
    } catch (com.bralatix.sdk.JournalException | RuntimeException e) {
      // will throw exception or not
      handleOtherException(scope, e);
    }
    return false;
  }

  protected abstract Item getItem(Scope scope)
      throws com.bralatix.sdk.AuthenticationException,
             com.bralatix.sdk.JournalException;

  /**
   * The error message is built even when it is not used. Only the value "error" throws; "ignore"
   * and any other value are silently swallowed.
   */
  private final void handleOtherException(Scope scope, Exception e) {
    String errorMessage = i18n.core("file_other_error_message", new String[] {e.getMessage()});
    String otherError = getAttributeValue(ATTR_OTHER_ERROR, scope, "ignore");
    
    // only throw if the other error setting is to display an error
    switch (otherError) {
      case "error" : throw new MessageException(errorMessage);
    }
  }
}
