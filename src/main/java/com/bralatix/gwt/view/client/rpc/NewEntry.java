/*
 * Serializable form data for a new entry or comment sent to the edit service, with client helpers.
 * It wraps plain text in paragraph markup, lazily creates a working draft, and reopens that draft
 * through the draft loader or a classic dialog.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.controls.OnSaveMode;
import com.bralatix.gwt.view.client.view.PersonalDrafts;

public class NewEntry implements IsSerializable {

	public String title;
	public String content;

	public String commentTargetFqid;
	public String entryClass;
	public String projectId;


	public String forwardLinkName;
	public String forwardLinkNameProject;

	public String attachmentsEncoding;

	public PersonalDraft workingDraft;
	public String contextFqid;

	public String emailReplyTargetFqid;

	public final void fixContentForRichText() {
		if (GwtUtil.isNotBlank(content)) {
			// Each run of line breaks closes one paragraph and opens the next, keeping the breaks:
			// "a\nb" becomes "<p>a</p>\n<p>b</p>"; blank content stays unchanged.
			content = "<p>" + content.replaceAll("([\n\r]+)", "</p>$1<p>")
					+ "</p>";
		}
	}

	public final PersonalDraft getOrCreateWorkingDraft() {
		if (workingDraft == null) {
			workingDraft = new PersonalDraft();
		}

		return workingDraft;
	}

	/**
	 * Returns false without a working draft; otherwise opens it, through the draft loader when
	 * useFormFactory is set, else in a dialog, and returns true.
	 */
	public final boolean openDraftInExpandedForm() {
		if (workingDraft == null) {
			return false;
		}

		if (workingDraft.useFormFactory) {
			PersonalDrafts.loadDraft(workingDraft.id,
					OnSaveMode.REFRESH_VIEW);
		} else {
			Dialogs.openDraftInDialog(workingDraft, getClassicViewType());
		}
		return true;
	}

	@SuppressWarnings("unused")
	private final void openStateInExpandedForm() {
		String extras;
		if (projectId == null) {
			extras = "";
		} else {
			extras = "&edit_project=" + projectId;
		}
		if (commentTargetFqid != null) {
			extras += "&edit_comment_fqid=" + commentTargetFqid;
		}

		extras += "&refreshOpener=true";

		Dialogs.openDialog(getClassicViewType(), "modern_newentry_window",
				"", extras, 0);
	}

	/**
	 * A comment target outranks entryClass: entryClass "task" without a target gives "newtask",
	 * with any target "comment".
	 */
	private final String getClassicViewType() {
		if (commentTargetFqid == null) {
			if (entryClass == null) {
				return "newentry";
			} else {
				return "new" + entryClass;
			}
		} else {
			return "comment";
		}
	}
}
