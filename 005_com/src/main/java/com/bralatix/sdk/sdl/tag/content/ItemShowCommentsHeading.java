package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Objects;

/**
 * Whether we should render a heading for the comment list 
 * if the item within the scope is an article (i.e., the title) item.
 */
public final class ItemShowCommentsHeading extends BooleanTag {

  @Override
  public final boolean isTrue(Scope scope) {
    Item item = scope.getCurrentItem();
    if (item == null) {
      logMissingObjectWarning(scope, Item.class);
      return false;
    }
    
    // Only title items get a comments heading.
    if (!item.isTitle()) {
      return false;
    }
    
    // support the legacy mode using the "commentheading" and "printed_" variables
    if (!checkLegacyVariables(scope, item)) {
      return false;
    }
    
    // The heading is shown if there are comments, or if none exist but the user may add one.
    if (!item.hasComments() && !item.getEntry().getPermissions().canComment()) {
      return false;
    }
    
    return true;
  }

  private final boolean checkLegacyVariables(Scope scope, Item item) {
    // legacy= defaults to true, so the legacy variable checks apply unless turned off.
    if (!NativeTypeConversion.stringToBoolean(getAttributeValue("legacy", scope), true)) {
      // if the legacy attribute is false, just return true
      return true;
    }
    
    // if commentheading is not set, show no heading
    if (!SimpleProperties.loadBoolean(scope, "commentheading", false)) {
      return false;
    }
    
    // if the legacy "printed_" variable is set, just return false
    Object alreadyDisplayedHeading = scope.getGlobalVariable("printed_" + item.getTractionId().removeItem().getName() + "_article.comments.label");
    if (NativeTypeConversion.stringToBoolean(Objects.toString(alreadyDisplayedHeading, null), false)) {
      return false;
    }
    
    return true;
  }
}
