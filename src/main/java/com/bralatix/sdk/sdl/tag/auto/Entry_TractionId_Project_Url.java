package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.tractionId.project.url/&gt;
 * </p>
 *
 *  Displays the URL to the project of the current entry.<br>
 *
 * <p>
 *  &lt;tr:entry.tractionId.project.url type="html"/&gt;
 * </p>
 *
 *  Specifies the URL type. The default value is "<tt>text</tt>".
 *  Other possible values are "<tt>html</tt>", "<tt>doc</tt>",
 *  "<tt>group</tt>", "<tt>image</tt>", "<tt>category</tt>",
 *  "<tt>workspace</tt>", and "<tt>none</tt>".<br>
 */
public final class Entry_TractionId_Project_Url extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_TractionId_Project_Url(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The attribute is read inside the lambda, so a failure while resolving it goes through the
    // same default error handling as the rest of the chain. A null type is passed through when the
    // attribute is absent, and getUrl picks the default.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getProject().
                                                              getUrl(scope.getCurrentUrlGenerator(),
                                                                     getAttributeValue("type", scope, null)));
  }

  /* <<< Tag <<< */

}
