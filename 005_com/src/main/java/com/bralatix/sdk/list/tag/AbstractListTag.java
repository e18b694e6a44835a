package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * This block tag allows you to set the the current <code>ListContext</code>
 * based on an attribute.
 * 
 */
public abstract class AbstractListTag extends BooleanScopeTag {

  /**
   * run the tag. if a list is findable, then we "do" the body of the tag.
   */
  @Override
  public final boolean isTrue(Scope scope) {
    // A null context stops here, so the body is skipped and the current list in the scope stays as
    // it was.
    ListContext theList = getListContext(scope);
    if (null == theList) {
      return false;
    }

    // Only a found list replaces the current ListContext, and only then does the body run.
    scope.setCurrent(ListContext.class, theList);
    return true;
  }

  /**
   * Get the list context for this tag
   */
  protected abstract ListContext getListContext(Scope scope);

}
