package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.set&gt;
 *    body
 *  &lt;/tr:entry.versionId.project.set&gt;
 * </p>
 *
 *  The body of this tag is executed with the
 *  project seen in the current context.<br>
 *
 *  The tag is as an inclusion container,
 *  i.e. you can use all tags and conditions. It also defines
 *  a <i>nested context</i> &ndash; changes to the
 *  <i>local name space</i> (such as defining new variables)
 *  are reset once it closes.<br>
 *
 */
public final class Entry_VersionId_Project extends AbstractProjectTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project(Configuration configuration) {
    super(configuration);
  }


  /* >>> AbstractProjectTag >>> */

  @Override
  protected final Project getProject(Scope scope) {
    // Null is the fallback when the entry, version ID or project cannot be resolved.
    // AbstractProjectTag receives that null, so the body's behaviour depends on how that class
    // handles it.
    return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getVersionId().getProject(), null);
  }

  /* <<< AbstractProjectTag <<< */

}
