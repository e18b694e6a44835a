package tsi.sdk.data.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

import tsi.sdk.data.FormSdlUtil;

/**
 * Return the project associated with the current entry form, if any.
 *
 * <p style='border : 1px solid #aaaaaa; background-color : #F8F8F8;'>
 * All attributes available per AbstractProjectTag.
 * </p>
 *
 * @see com.bralatix.sdk.tag.AbstractProjectTag
 */

public class EntryFormProject extends AbstractProjectTag {

  @Override
  protected final Project getProject(Scope scope) {
    // Lookup of the project is left to FormSdlUtil; this tag only adapts it to the
    // AbstractProjectTag attribute handling.
    return FormSdlUtil.getEntryFormProject(this, scope);
  }

}
