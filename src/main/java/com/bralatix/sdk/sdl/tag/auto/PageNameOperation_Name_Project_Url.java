/*
 * Writes the URL of the project reached through the current PageNameOperation's name, using the
 * current URL generator and the tag's "type" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Name_Project_Url extends Tag {

  public PageNameOperation_Name_Project_Url (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // The "type" attribute is read inside the lambda on each evaluation, with null given as the
    // third argument of getAttributeValue.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().getUrl(scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null)));
  }
}
