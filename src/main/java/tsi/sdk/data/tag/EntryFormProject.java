/*
 * An SDL project tag whose project is whatever FormSdlUtil.getEntryFormProject resolves from this
 * tag and the current scope. All other behaviour comes from AbstractProjectTag, which receives
 * that project through getProject.
 */
package tsi.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

import tsi.sdk.data.FormSdlUtil;

public class EntryFormProject extends AbstractProjectTag
{
  /*======================================================
    Constructors/Initializers
   ======================================================*/

  public EntryFormProject (Configuration config)
  {
    super (config);
  }

  /*======================================================
    Overrides of AbstractProjectTag
   ======================================================*/

  protected final Project getProject (Scope scope)
  {
    return FormSdlUtil.getEntryFormProject (this, scope);
  }
}
