package core.traction.sdk.edit;

import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.util.PageNameUtil;

import core.traction.journal.atom.Project_;

import java.util.List;

/**
 * Operations related to {@link PageNameState} values, specifically with regard
 * to interpretation at edit submission time.
 */
public class EffectivePageNameStatesUtil
{
   /**
    * Interprets and records the incoming name states as effective page name
    * operations for an edit.
    *
    * @param newEdit to operate on
    * @param incomingNameStates incoming name states
    * @param newTitle the new title
    */
   public static final void processValidatedForEdit(NewEdit_ newEdit, List<PageNameState> incomingNameStates, String newTitle)
   {
      // A new processor is created for each call because it keeps per-edit state.
      EditPageNameStatesProcessor p = new EditPageNameStatesProcessor(incomingNameStates, newTitle);
      p.process(newEdit);
   }

   /**
    * Processes the incoming name states for a new entry.
    *
    * @param newEntry the new entry
    * @param incomingNameStates incoming name states
    */
   public static final void processAndValidate(AbstractNewContentEntry_<?> newEntry, List<PageNameState> incomingNameStates)
   {
      PageNameStatesProcessor p = new PageNameStatesProcessor(incomingNameStates);
      p.process(newEntry);
   }

   /**
    * Sets the project name of a name state, or an empty name if there is no
    * project.
    *
    * @param nameState to update
    * @param proj to use for the project name state value
    */
   public static final void setProjectName(PageNameState nameState, Project_ proj)
   {
      // A null project is stored as an empty name rather than null.
      nameState.setProjectName(proj == null ? "" : proj.getName());
   }

   /**
    * Returns a page name state for the fixed title of an edit, used when no
    * name state for the new title was provided.
    *
    * @param newEdit the edit
    * @return a name state for the fixed title
    */
   public static final PageNameState createNewFixedTitleNameState(NewEdit_ newEdit)
   {
      String fixedTitle = PageNameUtil.getPageNameFromTitleHtml(newEdit.getTitle());
      // Id -1 and the fixed title taken from the edit's HTML title; the last flag is true when
      // that name is not available in the entry's project.
      return new PageNameState(-1, fixedTitle, null, newEdit.proj.getName(), false, true, !newEdit.nameAvailable(newEdit.proj, fixedTitle));
   }
}
