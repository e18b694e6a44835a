package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.url/&gt;
 * </p>
 *
 *  Displays the URL to the project seen in the current context.<br>
 *
 * <p>
 *  &lt;tr:entry.versionId.project.url type="workspace"/&gt;
 * </p>
 *
 *  Specifies the URL type. The default value is "<tt>text</tt>".
 *  Other possible values are "<tt>html</tt>", "<tt>doc</tt>",
 *  "<tt>group</tt>", "<tt>image</tt>", "<tt>category</tt>",
 *  "<tt>workspace</tt>", and "<tt>none</tt>".<br>
 */
public final class Entry_VersionId_Project_Url extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_Url(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The type attribute is resolved inside the lambda, so a failure while reading it is handled
    // the same way as errors in the chain. A null type is passed when the attribute is absent, and
    // getUrl chooses the default.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().getProject().
                                                              getUrl(scope.getCurrentUrlGenerator(),
                                                                     getAttributeValue("type", scope, null)));
  }

  /* <<< Tag <<< */

}
