package core.traction.sdk.edit;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes and records the provided incoming name states as effective page name
 * operations for an edit.
 * <p>
 * If a name state has been provided for the new title, that one is used for
 * the title name.
 */
final class EditPageNameStatesProcessor
{
   private PageNameState startTitleNS = null;
   private PageNameState newTitleNS = null;
   private PageName latestStartTitleN = null;
   private PageName latestNewTitleN = null;
   private final ArrayList<PageNameState> nonTitleNameStates = new ArrayList<>();
   private final ArrayList<PageNameState> incomingNameStates = new ArrayList<>();
   private final String newTitle;

   EditPageNameStatesProcessor(List<PageNameState> incomingNameStates, String newTitle)
   {
      CollectionsUtil.copy(incomingNameStates, this.incomingNameStates);
      this.newTitle = newTitle;
   }

   /**
    * Computes and records effective page name operations for this edit.
    */
   public final void process(NewEdit_ newEdit)
   {
      for (PageNameState pns : incomingNameStates)
      {
         // A state can be both the new title and the start title; it then fills both slots and
         // never joins the non-title list.
         boolean saved = false;
         if (pns.isTitle)
         {
            newTitleNS = pns;
            saved = true;
         }

         // The project must match exactly but the name comparison ignores case; if several states
         // match, the last one wins.
         if (newEdit.proj.getName().equals(pns.projectName) && pns.curname.equalsIgnoreCase(newEdit.editVersionTitleNameString))
         {
            // this could find multiple if we don't enforce invariants somewhere
            startTitleNS = pns;
            saved = true;
         }

         if (!saved)
         {
            nonTitleNameStates.add(pns);
         }
      }

      // With no start match and no editable latest names, the entry was unnamed, so the new title
      // state (possibly still null here) stands in as the start title.
      if (startTitleNS == null && newEdit.latestVersionNamesEditable.isEmpty())
      {
         Debug.edit.println("The user seems to have changed the title of an unnamed entry and activated linking by name. ", "Using the new title name as the start title name.");
         startTitleNS = newTitleNS; // title was unnamed and added + new name
      }

      // no name state for the new title was sent; create one for the fixed title
      if (newTitleNS == null)
      {
         Debug.log.println("No page name state could be found that matches the new title for this entry. To avoid unexpected problems, a new name may be added.");
         // From here on newTitleNS is never null, so the fallback below always leaves startTitleNS
         // non-null as well.
         newTitleNS = EffectivePageNameStatesUtil.createNewFixedTitleNameState(newEdit);
      }

      if (startTitleNS == null)
      {
         // Both slots now hold the same object, which routes the title handling below into the
         // shared branch.
         startTitleNS = newTitleNS;
         Debug.log.println("No page name state could be found that matches the starting title for this entry. A new name may have to be added to recover from this situation." + "For now, setting the new title name as the starting title name.");
      }

      /*
       * the current published names may have moved around in relation to the
       * starting names when the entry was edited and may represent a user's
       * inattentive choices. figure out which names have been dropped between
       * the starting name set and now, and then try to apply no ops or renames
       * for everything else
       */
      ArrayList<PageName> nonTitleNameOpCandidates = new ArrayList<>();
      for (PageName pn : newEdit.latestVersionNamesEditable)
      {
         Project pnProj = pn.getProject();
         String nameStr = pn.getDisplayName();

         // keep track of starting title name as we iterate
         if (newEdit.proj.equals(pnProj))
         {
            // Both checks ignore case and only look at names in the entry's own project; the last
            // match wins.
            if (newEdit.editVersionTitleNameString.equalsIgnoreCase(nameStr))
            {
               latestStartTitleN = pn;
            }

            if (newTitle.equalsIgnoreCase(nameStr))
            {
               latestNewTitleN = pn;
            }
         }

         Debug.edit.println("Found latest version name ", (pnProj == null ? "*" : pnProj.getName()), ":", nameStr);
         // Every latest name becomes a candidate, title names included; the revision handler
         // decides which ones are consumed.
         nonTitleNameOpCandidates.add(pn);
      }

      Debug.edit.println("Computing effective page name operations for this edit.");
      if (newEdit.editVersionNamesEditable.isEmpty())
         Debug.edit.println("The version of this entry being edited had no editable names.");

      final PageNameRevisionHandler revNames = new PageNameRevisionHandler(newEdit.effectiveNameStates, nonTitleNameOpCandidates, newEdit);

      // The null checks are defensive: both states are set by this point, so a null keyword means
      // the start title was left alone.
      final String startTitleNSOpKeyword = startTitleNS == null ? null : AbstractNewContentEntry_.getPageNameOperationKeyword(startTitleNS);
      final String newTitleNSOpKeyword = newTitleNS == null ? null : AbstractNewContentEntry_.getPageNameOperationKeyword(newTitleNS);
      boolean startTitleLeftAlone = false;
      boolean startTitleRenamed = false;
      boolean startTitleRemoved = false;
      boolean startTitleAdded = false;

      Debug.edit.println("Handling TITLE name...");
      if (startTitleNSOpKeyword == null)
      {
         Debug.edit.println("Edit version starting title name was not changed.");
         startTitleLeftAlone = true;
      }
      else if ("changepagename".equals(startTitleNSOpKeyword))
      {
         Debug.edit.println("Edit version starting title name renamed.");
         startTitleRenamed = true;
      }
      else if ("removepagename".equals(startTitleNSOpKeyword))
      {
         Debug.edit.println("Edit version starting title name was removed.");
         startTitleRemoved = true;
      }
      else if ("addpagename".equals(startTitleNSOpKeyword) && newEdit.editVersionNamesEditable.isEmpty())
      {
         Debug.edit.println("Edit version was not a named entry.");
         startTitleAdded = true;
      }
      else if ("addpagename".equals(startTitleNSOpKeyword))
      {
         Debug.edit.println("Recovering from missing title name.");
         startTitleAdded = true;
      }
      else
      {
         Debug.edit.println("EDIT VERSION STARTING TITLE NAME STATUS COULD NOT BE DETERMINED. This should not happen.");
      }

      String entryProjName = newEdit.proj.getName();
      // make corrections and changes to titles
      if (newEdit.latestVersionNamesEditable.isEmpty() || startTitleNS == newTitleNS)
      {
         // in this case we almost certainly don't have a new title name that is
         // different from the start title name, so do the same for the start
         // and the new title names
         if (startTitleLeftAlone)
            revNames.handleNoOp(entryProjName, startTitleNS.curname, newEdit.latestVersionTitle);
         else if (startTitleRenamed)
            revNames.handleRename(entryProjName, startTitleNS.curname, startTitleNS.newname, newEdit.latestVersionTitle);
         else if (startTitleAdded)
            revNames.handleAdd(entryProjName, startTitleNS.curname, null);
      }
      else
      {
         // we have a new title (that's different from the start title) and we
         // need to correct the ops to handle the fact that
         // setEffectivePageNames says one name does not map to any other name
         //
         // the correction here is essentially to clean up from the problem of
         // new title being added + an add or other op of the starting title
         Debug.edit.println("setEffectivePageNames says that a different name altogether was selected for this title name (name not simply left alone or changed).");

         boolean newTitleLeftAlone = false;
         boolean newTitleRenamed = false;
         boolean newTitleAdded = false;

         // initial state
         if (newTitleNSOpKeyword == null)
         {
            Debug.edit.println("Edit version new title name was not changed.");
            newTitleLeftAlone = true;
         }
         else if ("changepagename".equals(newTitleNSOpKeyword))
         {
            Debug.edit.println("Edit version new title name renamed.");
            newTitleRenamed = true;
         }
         else if ("addpagename".equals(newTitleNSOpKeyword))
         {
            Debug.edit.println("Edit version new title added.");
            newTitleAdded = true;
         }
         else
         {
            Debug.edit.println("EDIT VERSION NEW TITLE NAME STATUS COULD NOT BE DETERMINED. This should not happen.");
         }

         // different corrections follow depending on the starting/ending conditions
         if (newTitleLeftAlone)
            revNames.handleNoOp(entryProjName, newTitleNS.curname, newEdit.latestVersionTitle);
         else if (newTitleRenamed)
            revNames.handleRename(entryProjName, newTitleNS.curname, newTitleNS.newname, newEdit.latestVersionTitle);
         else if (newTitleAdded)
            revNames.handleAdd(entryProjName, newTitleNS.curname, newEdit.latestVersionTitle);

         // the starting title is handled without a title
         if (startTitleLeftAlone)
            revNames.handleNoOp(entryProjName, startTitleNS.curname, null);
         else if (startTitleRenamed)
            revNames.handleRename(entryProjName, startTitleNS.curname, startTitleNS.newname, null);
         else if (startTitleRemoved)
            revNames.handleRemove(entryProjName, startTitleNS.curname);
      }

      Debug.edit.println("Handling non-title names...");
      // make corrections and changes to nontitle names
      for (PageNameState pns : nonTitleNameStates)
      {
         String opRSKeyword = AbstractNewContentEntry_.getPageNameOperationKeyword(pns);

         Project scopeProject = AbstractNewContentEntry_.getPageNameScopeProject(pns);
         String projName;
         if (scopeProject == null)
         {
            // "*" stands for a name with no project scope, matching the "*" shown in the debug
            // output above.
            projName = "*";
         }
         else if (scopeProject.isValid())
         {
            projName = scopeProject.getName();
         }
         else
         {
            // scope project is not valid; fall back to the entry project
            projName = newEdit.proj.getName();
            scopeProject = newEdit.proj;
         }

         // Keywords other than these four produce no operation for that state.
         if (opRSKeyword == null)
         {
            revNames.handleNoOp(projName, pns.curname, null);
         }
         else if ("addpagename".equals(opRSKeyword))
         {
            revNames.handleAdd(projName, pns.curname, null);
         }
         else if ("changepagename".equals(opRSKeyword))
         {
            revNames.handleRename(projName, pns.curname, pns.newname, null);
         }
         else if ("removepagename".equals(opRSKeyword))
         {
            revNames.handleRemove(projName, pns.curname);
         }
      }

      // remove the operations for non-title names that remain unhandled
      revNames.removeRemainingNonTitleNames();

      if (Debug.edit.enabled())
      {
         Debug.edit.println("Effective Name Operations (", newEdit.effectiveNameStates.size(), "): ", PageNameState.displayOperations(newEdit.effectiveNameStates));
      }
   }
}
