package core.traction.sdk.edit;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns requested name operations into PageNameState entries for one edit. Each existing non-title
 * name is used at most once, and nextExistingStateNumber counts only entries tied to existing
 * names.
 */
public final class PageNameRevisionHandler {

	public List<PageNameState> nameStates;
	public List<PageName> nonTitleNameOpCandidates;
	public int nextExistingStateNumber;
	public final NewEdit_ newEdit;





	public PageNameRevisionHandler(List<PageNameState> nameStates, List<PageName> nonTitleNameOps, NewEdit_ newEdit) {
		this.nameStates = nameStates;
		this.nonTitleNameOpCandidates = nonTitleNameOps;
		this.nextExistingStateNumber = 0;
		this.newEdit = newEdit;
	}



	/**
	 * Returns the matched name's display form, or null when nothing matches.
	 */
	public static final String findMatchingNameString(List<PageName> inPageNames, String projName, String nameStr, boolean exactMatchOnly) {
		PageName match = findMatchingPageName(inPageNames, projName, nameStr, exactMatchOnly);
		return match == null ? null : match.getDisplayName();
	}


	/**
	 * Returns the first name in list order whose display name matches and whose project name
	 * equals projName. A project-less name is treated as project "*".
	 */
	public static final PageName findMatchingPageName(List<PageName> inPageNames, String projName, String nameStr, boolean exactMatchOnly) {
		for (PageName pn : inPageNames) {
			String pnName = pn.getDisplayName();
			if (exactMatchOnly) {
				if (!pnName.equals(nameStr))
					continue;
			} else {
				if (!pnName.equalsIgnoreCase(nameStr))
					continue;
			}
			Project pnProj = pn.getProject();
			String pnProjName = pnProj == null ? "*" : pnProj.getName();
			if (pnProjName.equals(projName))
				return pn;
		}
		return null;
	}

	public static final PageNameState findOperationForName(List<PageNameState> inStates, String projName, String nameStr, boolean exactMatchOnly) {
		for (PageNameState pns : inStates) {
			// Check for existence of a state object that either
			//   a) matches the passed-in name (as oldname)
			//   b) matches the passed-in name (as newname) and was not set up to be 'removed'
			// and has the same primary project name.
			if (!("*".equals(projName) && pns.projectName == null || projName.equals(pns.projectName)))
				continue;
			// A state's new name counts only while it is not marked removed; the current name
			// always counts, so a removed name still blocks a second request for it.
			if (!pns.removed && pns.newname != null) {
				if (exactMatchOnly ? nameStr.equals(pns.newname) : nameStr.equalsIgnoreCase(pns.newname)) {
					return pns;
				}
			}
			if (exactMatchOnly ? nameStr.equals(pns.curname) : nameStr.equalsIgnoreCase(pns.curname)) {
				return pns;
			}
		}
		return null;
	}

	public final void handleNoOp(String projName, String nameStr, String considerTitle) {
		Debug.edit.println("handleNoOp: ", projName, ":", nameStr, " (title=", considerTitle, ")");

		// Any earlier operation on this name, matched without regard to case, wins; later requests
		// only raise a warning and change nothing.
		if (findOperationForName(nameStates, projName, nameStr, false) != null) {
			Debug.edit.println(" - An operation involving the name ", projName, ":", nameStr, " has already been set up for this edit.  Ignoring this request.");
			warnGenericConflict(i18n.core("editentry_name_operation_describe_noop", new String[]{projName+":"+nameStr}), projName, nameStr);
			return;
		}

		//  First check if the no-op specifies a match to one of the remaining
		//  non-title names.
		//  If it does,  just set up a no-op.

		PageName matchesN = findMatchingPageName(nonTitleNameOpCandidates, projName, nameStr, false);
		if (matchesN != null) {
			Debug.edit.println(" - Setting up requested no-op.");
			// The stored display name may differ from the request only in case; in that case a
			// rename is recorded so the new case is applied, otherwise a plain no-op.
			if (addRenameIfNotEqual(nameStates, nextExistingStateNumber, projName, matchesN.getDisplayName(), nameStr, (considerTitle != null), false)) {
				Debug.edit.println(" - (Had to set up rename to handle case change.)");
			} else {
				addNoOp(nameStates, nextExistingStateNumber, projName, nameStr, (considerTitle != null), false);
			}
			// Every operation tied to an existing name uses the next state number and removes that
			// name from the candidates. Adds use -1 and leave this counter alone.
			nextExistingStateNumber++;
			nonTitleNameOpCandidates.remove(matchesN);
			return;
		}
		
		//  If it does not, then check if the no-op name will be
		//  the title name for the final edit.
		//  If it will not, then just set up an add operation to actually
		//  make sure the specified name gets set up.
		//  If it will, then first check if the version edit already has a title name.
		//     If it does,  set up a rename operation breaking out the title name.
		//     If it does not, just set up an add operation.

		if (considerTitle != null) {
			// The requested title name is absent, but an existing name that matches considerTitle
			// is renamed to it, so the entry keeps exactly one title name instead of gaining a
			// second.
			PageName matchesTitleN = findMatchingPageName(nonTitleNameOpCandidates, projName, considerTitle, false);
			if (matchesTitleN != null) {
				considerTitle = matchesTitleN.getDisplayName();
				Debug.edit.println(" - Setting up rename instead (no-op for title name not present on latest version).");
				addRename(nameStates, nextExistingStateNumber, projName, considerTitle, nameStr, true, false);
				nextExistingStateNumber++;
				warnTitleNameRenamed(i18n.core("editentry_name_operation_describe_noop", new String[]{projName+":"+nameStr}), projName, considerTitle, nameStr);
				nonTitleNameOpCandidates.remove(matchesTitleN);
			} else {
				Debug.edit.println(" - Setting up add instead (no-op for title name when no title name is present).");
				addAdd(nameStates, projName, nameStr, true, false);
			}
			return;
		}

		Debug.edit.println(" - Setting up add instead (non-title name not present on latest version).");
		addAdd(nameStates, projName, nameStr, false, false);
	}



	public final void handleRename(String projName, String curName, String newName, String considerTitle) {
		Debug.edit.println("handleRename: ", projName, ":", curName, " -> ", newName, " (title=", considerTitle, ")");

		if (findOperationForName(nameStates, projName, curName, false) != null) {
			Debug.edit.println(" - An operation involving the name ", projName, ":", curName, " has already been set up for this edit.  Ignoring this request.");
			warnGenericConflict(i18n.core("editentry_name_operation_describe_rename", new String[]{projName + ":"+curName, projName+":"+newName}), projName, curName);
			return;
		}

		if (findOperationForName(nameStates, projName, newName, false) != null) {
			Debug.edit.println(" - An operation involving the name ", projName, ":", newName, " has already been set up for this edit.  Ignoring this request.");
			warnGenericConflict(i18n.core("editentry_name_operation_describe_rename", new String[]{projName + ":"+curName, projName+":"+newName}), projName, newName);
			return;
		}

		PageName matchesCurN = findMatchingPageName(nonTitleNameOpCandidates, projName, curName, false);
		PageName matchesNewN = findMatchingPageName(nonTitleNameOpCandidates, projName, newName, false);

		if (matchesCurN != null) {

			//  Old name present on latest version.
			//  Check if the new name is non-title and present on the latest version.
			//  If it is, then set up no-ops for both names.

			if (matchesNewN != null && matchesNewN != matchesCurN) {
				Debug.edit.println(" - Setting up no-ops instead (both old and new names already present on latest version).");
				warnRenameConflictsWithExistingNames(projName, curName, newName);
				if (addRenameIfNotEqual(nameStates, nextExistingStateNumber, projName, matchesNewN.getDisplayName(), newName, (considerTitle != null), false)) {
					Debug.edit.println(" - (Had to set up rename for new name to handle case change.)");
				} else {
					addNoOp(nameStates, nextExistingStateNumber, projName, newName, (considerTitle != null), false);
				}
				nextExistingStateNumber++;

				// The old name keeps its non-title role here. Only the new name can become the
				// title, because the rename is not performed.
				if (addRenameIfNotEqual(nameStates, nextExistingStateNumber, projName, matchesCurN.getDisplayName(), curName, false, false)) { 
					Debug.edit.println(" - (Had to set up rename for old name to handle case change.)");
				} else {
					addNoOp(nameStates, nextExistingStateNumber, projName, curName, false, false);
				}
				nextExistingStateNumber++;

				nonTitleNameOpCandidates.remove(matchesCurN);
				nonTitleNameOpCandidates.remove(matchesNewN);
				return;
			}

			String existingDisplayName = matchesCurN.getDisplayName();
			// A rename to the exact current spelling becomes a no-op.
			if (matchesNewN == matchesCurN && newName.equals(existingDisplayName)) {
				//  If new name already is an exact match for the existing current name,
				//  then just make this a no-op.
				Debug.edit.println("- Setting up no-op instead (new name is already an exact match for the existing name).");
				addNoOp(nameStates, nextExistingStateNumber, projName, newName, (considerTitle != null), false);
			} else {
				addRename(nameStates, nextExistingStateNumber, projName, existingDisplayName, newName, (considerTitle != null), false);
				Debug.edit.println(" - Setting up requested rename.");
			}
			// Either way, as in the other branches, nextExistingStateNumber is advanced and the
			// candidate is removed from the list.
			nextExistingStateNumber++;
			nonTitleNameOpCandidates.remove(matchesCurN);
			return;

		}

		//  Old name not present on latest version.
		//  If the new name is present on latest version, set up a no-op.


		if (matchesNewN != null) {
			Debug.edit.println(" - Setting up no-op instead (old name not present but new name already present).");
			if (addRenameIfNotEqual(nameStates, nextExistingStateNumber, projName, matchesNewN.getDisplayName(), newName, (considerTitle != null), false)) {
				Debug.edit.println(" - (Had to set up rename to handle case change.)");
			} else {
				addNoOp(nameStates, nextExistingStateNumber, projName, newName, (considerTitle != null), false);
			}
			nextExistingStateNumber++;
			warnRenameOldNameNotPresent(projName, curName, newName);
			nonTitleNameOpCandidates.remove(matchesNewN);
			return;
		}


		//  Neither name is present. If this is meant to be the title name,
		//  rename the current title name, or add one if there is none.


		if (considerTitle != null) {
			PageName matchesTitleN = findMatchingPageName(nonTitleNameOpCandidates, projName, considerTitle, false);
			if (matchesTitleN != null) {
				considerTitle = matchesTitleN.getDisplayName();
				Debug.edit.println(" - Setting up alternative rename ", considerTitle, " -> ", newName, " instead (old title name not present on latest version, but neither was new name, so we are renaming the current title name).");
				addRename(nameStates, nextExistingStateNumber, projName, considerTitle, newName, true, false);
				nextExistingStateNumber++;
				warnTitleNameRenamed(i18n.core("editentry_name_operation_describe_rename", new String[]{projName+":"+curName, projName+":"+newName}), projName, considerTitle, newName);
				nonTitleNameOpCandidates.remove(matchesTitleN);
			} else {
				Debug.edit.println(" - Setting up add instead of rename in order to make sure this entry has a title name.");
				addAdd(nameStates, projName, newName, true, false);
				warnTitleNameAdded(i18n.core("editentry_name_operation_describe_rename", new String[]{projName+":"+curName, projName+":"+newName}), projName, newName);
			}
			return;
		}

		// Neither name exists and no title is involved, so nothing is recorded and only a warning
		// is given.
		warnRenameOldNameNotPresent(projName, curName, newName);
		Debug.edit.println(" - Setting up no-op instead (neither non-title name present on latest version).");
		
	}


	public final void handleAdd(String projName, String nameStr, String considerTitle) {
		Debug.edit.println("handleAdd: ", projName, ":", nameStr, " (title=", considerTitle, ")");

		if (findOperationForName(nameStates, projName, nameStr, false) != null) {
			Debug.edit.println(" - An operation involving the name ", projName, ":", nameStr, " has already been set up for this edit.  Ignoring this request.");
			warnGenericConflict(i18n.core("editentry_name_operation_describe_add", new String[]{projName+":"+nameStr}), projName, nameStr);
			return;
		}

		//  If the name matches one of the names being
		//  considered, set up a no-op

		PageName matchesN = findMatchingPageName(nonTitleNameOpCandidates, projName, nameStr, false);
		if (matchesN != null) {
			Debug.edit.println(" - Setting up no-op instead (new name already present).");
			// As in handleNoOp, the case-fix rename here is marked as title when considerTitle
			// is set.
			if (addRenameIfNotEqual(nameStates, nextExistingStateNumber, projName, matchesN.getDisplayName(), nameStr, (considerTitle != null), false)) {
				Debug.edit.println(" - (Had to set up rename to handle case change.)");
			} else {
				addNoOp(nameStates, nextExistingStateNumber, projName, nameStr, (considerTitle != null), false);
			}
			nextExistingStateNumber++;
			nonTitleNameOpCandidates.remove(matchesN);
			return;
		}

		//  Otherwise, it looks like this really should be an add operation.

		addAdd(nameStates, projName, nameStr, (considerTitle != null), false);
		Debug.edit.println(" - Setting up requested add.");

	}


	public final void handleRemove(String projName, String nameStr) {
		Debug.edit.println("handleRemove: ", projName, ":", nameStr);

		// The warning reuses the no-op description text for a skipped remove.
		if (findOperationForName(nameStates, projName, nameStr, false) != null) {
			Debug.edit.println(" - An operation involving the name ", projName, ":", nameStr, " has already been set up for this edit.  Ignoring this remove request.");
			warnGenericConflict(i18n.core("editentry_name_operation_describe_noop", new String[]{projName+":"+nameStr}), projName, nameStr);
			return;
		}

		PageName matchesN = findMatchingPageName(nonTitleNameOpCandidates, projName, nameStr, false);
		// Removing a name that is not on the latest version is silently dropped, with no warning.
		if (matchesN == null) {
			Debug.edit.println(" - Not setting up any operation instead (name is not present on the latest version).");
			return;
		}

		Debug.edit.println(" - Setting up requested remove.");
		addRemove(nameStates, nextExistingStateNumber, projName, nameStr);
		nextExistingStateNumber++;

		nonTitleNameOpCandidates.remove(matchesN);
	}



	/**
	 * Iterates over a copy because handleRemove deletes each matched name from
	 * nonTitleNameOpCandidates while the loop runs.
	 */
	public final void removeRemainingNonTitleNames() {
		ArrayList<PageName> removeThese = new ArrayList<PageName>(nonTitleNameOpCandidates);
		for (PageName pn : removeThese) {
			//  Prefer the current name; fall back to getName() only when it is "n/a".
			String remName = pn.getCurrentName();
			// With no current name, getName() is used only when it equals "n/a". Any other value
			// leaves the name unresolved and skips it.
			if (remName == null) {
				remName = pn.getName();
				if (!"n/a".equals(remName)) {
					remName = null;
				}
			}
			if (remName != null) {
				Project p = pn.getProject();
				// An invalid or missing project maps to "*", the same wildcard
				// findMatchingPageName uses for a project-less name.
				String projName = (p != null && p.isValid()) ? p.getName() : "*";
				Debug.edit.println("Non-title name ", projName, ":", remName, " from existing version has not been accounted for.  Set up remove.");
				handleRemove(projName, remName);
			}
		}
	}



	public static final void addRemove(List<PageNameState> addTo, int stateNumber, String projName, String nameStr) {
				// The PageNameState flag layout here is: a remove sets removed=true with no new
				// name, a rename sets a new name, and an add or no-op leaves the new name null. An
				// add is told apart from a no-op only by state number -1.
				PageNameState removeOp = new PageNameState(stateNumber, nameStr, null, projName, true, false, false);
				addTo.add(removeOp);
	}


	protected static final boolean addRenameIfNotEqual(List<PageNameState> addTo, int stateNumber, String projName, String startName, String endName, boolean isTitle, boolean alreadyUsed) {
		// The comparison is case-sensitive, so a case-only difference still produces a rename.
		if (!startName.equals(endName)) {
			addRename(addTo, stateNumber, projName, startName, endName, isTitle, alreadyUsed);
			return true;
		}
		return false;
	}



	protected static final void addRename(List<PageNameState> addTo, int stateNumber, String projName, String startName, String endName, boolean isTitle, boolean alreadyUsed) {
				PageNameState renameOp = new PageNameState(stateNumber, startName, endName, projName, false, isTitle, alreadyUsed);
				addTo.add(renameOp);
	}


	protected static final void addAdd(List<PageNameState> addTo, String projName, String nameStr, boolean isTitle, boolean alreadyUsed) {
				PageNameState addOp = new PageNameState(-1, nameStr, null, projName, false, isTitle, alreadyUsed);
				addTo.add(addOp);
	}


	protected static final void addNoOp(List<PageNameState> addTo, int stateNumber, String projName, String nameStr, boolean isTitle, boolean alreadyUsed) {
				PageNameState noOp = new PageNameState(stateNumber, nameStr, null, projName, false, isTitle, alreadyUsed);
				addTo.add(noOp);
	}




	//  Warn methods

	protected void warnRenameConflictsWithExistingNames(String projName, String curName, String newName) {
		newEdit.addSubmitNameWarningMessage(i18n.core("editentry_name_warning_message_rename_conflicts_with_entry_names",
		                                              new String[]{htmlBold(projName+":"+curName), htmlBold(projName+":"+newName)}));
	}

	protected void warnRenameOldNameNotPresent(String projName, String curName, String newName) {
		newEdit.addSubmitNameWarningMessage(i18n.core("editentry_name_warning_message_rename_oldname_not_present",
		                                              new String[]{htmlBold(projName+":"+curName), htmlBold(projName+":"+newName)}));
	}

	protected void warnTitleNameRenamed(String skippedOperation, String projName, String curTitle, String newTitle) {
		if (skippedOperation != null) {
			newEdit.addSubmitNameWarningMessage(i18n.core("editentry_name_warning_message_title_renamed_requested_operation_not_performed",
			                                              new String[]{htmlItalicize(skippedOperation), htmlBold(curTitle), htmlBold(newTitle)}));
		}
	}

	protected void warnTitleNameAdded(String skippedOperation, String projName, String newTitle) {
		if (skippedOperation != null) {
			newEdit.addSubmitNameWarningMessage(i18n.core("editentry_name_warning_message_title_added_requested_operation_not_performed",
			                                              new String[]{htmlItalicize(skippedOperation), htmlBold(projName+":"+newTitle)}));
		}
	}

	public void warnGenericConflict(String skippedOperation, String projName, String nameStr) {
		if (skippedOperation != null) {
			// This reuses the "title added" message text for every generic conflict, with the
			// skipped operation and the conflicting name as arguments.
			newEdit.addSubmitNameWarningMessage(i18n.core("editentry_name_warning_message_title_added_requested_operation_not_performed",
			                                              new String[]{htmlItalicize(skippedOperation), htmlBold(projName+":"+nameStr)}));
		}
	}


	//  html helpers

	private static final String htmlItalicize(String s)
	 { return "<i>" + htmlEscape(s) + "</i>"; }

	private static final String htmlBold(String s)
	 { return "<b>" + htmlEscape(s) + "</b>"; }

	private static final String htmlEscape(String s) {
		// String.valueOf turns null into the text "null" rather than throwing.
		String str = String.valueOf(s);
		// Extra capacity leaves room for a few entity expansions. For example, "a<b" becomes
		// "a&lt;b", which is 6 characters from 3.
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '&':  sb.append("&amp;");  break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}


}
