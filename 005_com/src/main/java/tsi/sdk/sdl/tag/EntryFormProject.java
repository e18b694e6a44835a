package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

import tsi.sdk.data.FormSdlUtil;

/**
 * Finds the appropriate Project to be used for this entry edit or create.
 */
public class EntryFormProject extends ProjectTag
  {

  public EntryFormProject(Configuration config) {
    super(config);
  }

  /**
   * Return the appropriate project.
   * <p>If an entry is being edited, use its project.
   * <p>Otherwise, use the form project parameter or default.
   * 
   */
  protected final Project getProject(Scope scope)
    {
    //  if editing, use the project associated with that entry.
    TractionId editTargetId = FormSdlUtil.getEditTargetId(scope);
    // An entry being edited keeps its own project, whatever the form parameters say.
    if (editTargetId != null)
      return editTargetId.getProject();
    
    //  otherwise, it's new. look for a parameter.
    return FormSdlUtil.getDefaultProjectFromFormPropsOrJournalRequest(scope);
    }

  }
