package core.traction.sdk.edit;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks the requested page name states against the entry's title, forward link name and name
 * availability, then passes the result back to the entry.
 */
final class PageNameStatesProcessor {
    
    // copy of the requested name states, which is modified
    // as the states are validated
    private final ArrayList<PageNameState> incomingNameStates;

    /**
     * The states are copied into a new list, so removing or adding states never changes the
     * caller's list.
     */
    protected PageNameStatesProcessor(List<PageNameState> incomingNameStates) {
        this.incomingNameStates = new ArrayList<>();
        CollectionsUtil.copy(incomingNameStates, this.incomingNameStates);
        }
    
    
    public final void process(AbstractNewContentEntry_<?> newEntry) {
        
        // page name states are only validated when linking by names
        if(!newEntry.getLinkByNames()) {
            Debug.edit.println("Linking by names SHUT OFF for this entry; not validating requested name states.");
            return;
            }
        
        // the title as it is compared with the names
        String fixedTitle = newEntry.getTitle() == null ? "" : PageNameUtil.getPageNameFromTitleHtml(newEntry.getTitle());
        // nothing to do if there is no preferred name
        if(!"".equals(fixedTitle)) {
            
            Debug.edit.println("Validating requested page name states.");
            
            // nameCount follows the list size as states are dropped or the recovery add is
            // appended, and it bounds both later loops.
            int nameCount = incomingNameStates.size();
    
            // initialize list of keywords for easy retrieval, so that
            // each operation is only looked up once
            ArrayList<String> opRSKeywordList = new ArrayList<>();
            // These indexes point into the filtered list, so they are counted with i rather than
            // by iterator position.
            int markedAsTitle = /*not found yet*/ -1;
            int matchesTitle = /*not found yet*/ -1;
            
            // fill up with keywords, and while at it, also look for a 
            // state marked as title
            
            int i = 0;
            for(Iterator<PageNameState> nsIter = incomingNameStates.iterator(); nsIter.hasNext(); ) {
                PageNameState pns = nsIter.next();
                Debug.edit.println("Identified requested page name state ", pns.toOperationString());
                String opRSKeyword = NewEntry_.getPageNameOperationKeyword(pns);

                // a name that was added and then immediately removed
                // is dropped from the requested names
                if(opRSKeyword == null && pns.removed) {
                    nsIter.remove();
                    nameCount--;
                    Debug.edit.println(" - Removing this name from the requested names list (was added then immediately removed).");
                    continue;
                    }
    
                // The keyword list stays index-aligned with incomingNameStates, because dropped
                // states skip this add and i.
                opRSKeywordList.add(opRSKeyword);
    
                if(!pns.removed) {
                    if(pns.isTitle) {
                        // If several states are marked as title, the last one wins.
                        markedAsTitle = i;
                        Debug.edit.println(" - This name is marked as the current title name.");
                        }
    
                    // if the current name matches the title name, we want to flag that so we
                    // can see if we selected the same name as marked the title
                    if(newEntry.matchesTitleName(pns, fixedTitle)) {
                        // Again the last matching state wins.
                        matchesTitle = i;
                        Debug.edit.println(" - This name matches the current title.");
                        }
                    }
                i++;
                }
            
            // When nothing was requested, no title state is forced into existence.
            if(nameCount != 0) {
                if(markedAsTitle == -1) {
                    Debug.log.println("*******************************");
                    Debug.log.println(String.format(newEntry.getNoTitleNameLogMessageFormat(), fixedTitle));
                    Debug.log.println("*******************************");
                    Debug.log.println("Setting up an add of a name matching the title to allow recovery, and forcing the title to match this exact string.");
                    // The last argument flags the added name as already in use when it is not
                    // available; the project name is "" when the entry has no project.
                    PageNameState pns = new PageNameState(-1, fixedTitle, null, newEntry.proj != null ? newEntry.proj.getName() : "", /*deleted*/false, /*istitle*/true, !newEntry.nameAvailable(newEntry.proj, fixedTitle));
                    // The new state is appended, so its index equals the size before the add and
                    // it becomes both the marked and the matching title.
                    matchesTitle = markedAsTitle = incomingNameStates.size();
                    opRSKeywordList.add("addpagename");
                    incomingNameStates.add(pns);
                    newEntry.modifyTitle(fixedTitle);
                    nameCount++;
                    }
    
                // if the state we indicated as the title does not match the state whose
                // name matches the title, move the title status over to the matching state
                // and make its name match the current title exactly
                if(markedAsTitle != matchesTitle && matchesTitle != -1) {
                    Debug.edit.println("setAndValidatePageNames says that a different name altogether was selected for this title name (name not simply left alone or changed).");
                    // clear the existing title
                    incomingNameStates.get(markedAsTitle).setIsTitle(false);
                    // and do the minimal fix of the correct title
                    PageNameState newTitleNameState = incomingNameStates.get(matchesTitle);
                    newTitleNameState.setIsTitle(true);
                    // This tests the keyword of the newly matching state, to which the edit is
                    // applied.
                    if("changepagename".equals(opRSKeywordList.get(matchesTitle))) {
                        Debug.edit.println("Setting the other name for rename already requested for name that now matches the current title to match the current title exactly.");
                        // just force the name to be right in this event
                        newTitleNameState.setNewName(fixedTitle);
                        }
                    else if("addpagename".equals(opRSKeywordList.get(matchesTitle))) {
                        Debug.edit.println("Setting the name that is being added and matches the current title so it matches the current title exactly.");
                        // just force the name to be right in this event
                        newTitleNameState.setCurrentName(fixedTitle);
                        }
                    else if(!fixedTitle.equals(newTitleNameState.curname)) {
                        // we just need to set the name we want to be displayed
                        Debug.edit.println("Setting other name that is now the title to be renamed to match the current title exactly.");
                        incomingNameStates.get(matchesTitle).setNewName(fixedTitle);
                        }
                    }
                else {
                    // make the name of the title state match the
                    // current title exactly
                    PageNameState titleNameState = incomingNameStates.get(markedAsTitle);
                    if("changepagename".equals(opRSKeywordList.get(markedAsTitle))) {
                        Debug.edit.println("Setting new name for title name rename already requested to match exact current title.");
                        // just force the name to be right in this event
                        titleNameState.setNewName(fixedTitle);
                        }
                    else if("addpagename".equals(opRSKeywordList.get(markedAsTitle))) {
                        Debug.edit.println("Changing existing new title name to match exact current title and current project.");
                        // just force the name and project to be right in this event
                        titleNameState.setProjectName(newEntry.proj == null ? "" : newEntry.proj.getName());
                        titleNameState.setCurrentName(fixedTitle);
                        }
                    else if(!fixedTitle.equals(titleNameState.curname)) {
                        // we just need to set the name we want to be displayed
                        // for the title 
                        Debug.edit.println("Setting existing title name to be renamed to match the current title.");
                        titleNameState.setNewName(fixedTitle);
                        }
                    }
                }
            else
                Debug.edit.println("No explicitly requested page name states.");
    
    
            // if we have an explicit forward link name state, check
            // whether any displayed name state refers to the name
            boolean requiredFwdLinkNameMissing;
            if(newEntry.getForwardLinkNameState() != null) {
                requiredFwdLinkNameMissing = true;
                // Only live states count; a removed state cannot supply the forward link name.
                for(i = 0; i < nameCount; i++) {
                    PageNameState pns = incomingNameStates.get(i);
                    if(!pns.removed && newEntry.matchesForwardLinkName(pns)) {
                        Debug.edit.println("The name ", pns.getDisplayName(), " matches the forward link name.");
                        requiredFwdLinkNameMissing = false;
                        break;
                        }
                    }
                }
            else
                requiredFwdLinkNameMissing = false;
            
                // cycle over the names and issue messages if a
                // name is empty or not available in its
                // destination namespace
                for(i = 0; i < nameCount; i++) {
                    PageNameState pns = incomingNameStates.get(i);
                    String opRSKeyword = opRSKeywordList.get(i);
                    // pick the name that matters for the operation
                    String compareNameForAlreadyUsed = null;
                    // The name checked is the one that will exist after the operation: the added
                    // name, or the new name of a rename.
                    if("addpagename".equals(opRSKeyword))
                        compareNameForAlreadyUsed = pns.curname;
                    else if("changepagename".equals(opRSKeyword))
                        compareNameForAlreadyUsed = pns.newname;
                    else if("removepagename".equals(opRSKeyword))
                        compareNameForAlreadyUsed = pns.newname == null ? pns.curname : pns.newname;
                    else
                        compareNameForAlreadyUsed = pns.curname;
    
                    // A null name is skipped; a blank one gets the empty-name message rather than
                    // an availability check.
                    if(compareNameForAlreadyUsed != null) {
                        if(compareNameForAlreadyUsed.trim().equals(""))
                            newEntry.addNameConflictMessage(newEntry.getNameEmptyMessage(pns, opRSKeyword));
                        else {
                            Project scopeProject = NewEntry_.getPageNameScopeProject(pns);
                            // Availability is checked within the project returned by
                            // getPageNameScopeProject for the state.
                            boolean alreadyUsed = !newEntry.nameAvailable(scopeProject, compareNameForAlreadyUsed);
                            Debug.edit.println(pns.getDisplayName(), alreadyUsed ? " CONFLICTS with an existing name" : " is an available name.");
                            if(alreadyUsed)
                                newEntry.addNameConflictMessage(newEntry.getNameConflictMessage(pns, opRSKeyword, scopeProject, false));
                            }
                        }
                    }
        
                // let the subclass generate an error reflecting how to 
                // deal with the issue
                newEntry.onSetAndValidatePageNames(incomingNameStates, nameCount != 0, !requiredFwdLinkNameMissing, fixedTitle);
            }
    
        // hand the resulting name states back to the entry
        newEntry.updatePageNameStates(incomingNameStates);
        
        // Checked first so the operation list is only formatted when edit logging is on.
        if (Debug.edit.enabled())
            Debug.edit.println("Finalized Requested/Displayed Name Operations: " + PageNameState.displayOperations(incomingNameStates));
        }
}
