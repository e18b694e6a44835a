/*
 * Writes the URL of the project reached through the TractionId on the current PageNameOperation's
 * name, from the URL generator and the "type" attribute.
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
public final class PageNameOperation_Name_TractionId_Project_Url extends Tag {

  public PageNameOperation_Name_TractionId_Project_Url (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // Both getUrl arguments are computed inside the lambda: the scope's URL generator and the
    // "type" attribute, read with null given as getAttributeValue's third argument.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null)));
  }
}
