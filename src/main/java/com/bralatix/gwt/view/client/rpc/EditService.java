/*
 * Synchronous GWT RPC contract for server-side edits, including labels, reclassification, new
 * entries, drafts, event and task dates, list order, templates, deletions, worklists and custom
 * label actions. Most methods return a ViewData, and every one declares GwtTractionException,
 * which GWT carries back to the client. EditServiceAsync repeats each method with a trailing
 * callback, so a change to either interface must be made in both.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public interface EditService extends RemoteService {
	/**
	 * A final modifier on an interface parameter binds no implementation; it only documents the
	 * parameter.
	 */
	ArrayList<LabelName> getItemLabels(final String fqid) throws GwtTractionException;

	ViewData reclassify(String fqid, String targetProjectId, String targetEntryType, ViewState viewState, String parentFqid) throws GwtTractionException;

	ViewData addEntry(NewEntry entry, String forwardLinkName, ViewState viewState, String forwardLinkNameProject)
			throws GwtTractionException;

	/**
	 * Deprecated, so new callers get a compiler warning; the async method carries the same mark.
	 */
	@Deprecated
	ViewData postInlineComment(ViewState viewState, String commentFqid) throws GwtTractionException;

	PersonalDraft saveDraft(NewEntry entry, boolean newEntryForm) throws GwtTractionException;

	ViewData cancelDraft(NewEntry entry) throws GwtTractionException;

	ViewData deleteDraft(String draftFqid) throws GwtTractionException;

	ViewData deleteAllDrafts() throws GwtTractionException;

	/**
	 * Overloaded with a String cutoff below; GWT RPC tells overloads apart by parameter types, and
	 * both need a matching async method.
	 */
	ViewData deleteDraftsOlderThan(Date functionalGroupRemovalDate) throws GwtTractionException;

	ViewData deleteDraftsOlderThan(String functionalGroupRemovalDate) throws GwtTractionException;

	ViewData moveEvent(String eventFqid, String newDateFqid, boolean includedBeforeTarget) throws GwtTractionException;

	ViewData setEventProperties(String eventFqid, String name, String location, boolean allDay)
			throws GwtTractionException;

	ViewData changeEventEnd(String eventFqid, String endDate, boolean endDateIncluded) throws GwtTractionException;

	ViewData changeStart(String entryFqid, String startDate, boolean includesTime) throws GwtTractionException;

	ViewData changeDue(String entryFqid, String dueDate, boolean includesTime) throws GwtTractionException;

	ViewData setTaskProperties(final String taskFqid, final String title, final boolean open,
			final String assigneeUserId, final boolean dateIncluded) throws GwtTractionException;

	ViewData moveListItem(MoveListItemOperation moveOp) throws GwtTractionException;

	/**
	 * Returns nothing, so the async method takes an AsyncCallback<Void>.
	 */
	void resetListOrder(String listFqid) throws GwtTractionException;

	/**
	 * Concrete HashMap and ArrayList types in signatures let GWT generate serializers for fewer
	 * classes than interface types would.
	 */
	ArrayList<EntryDetails> getTemplates(HashMap<String, String> params) throws GwtTractionException;

	/**
	 * One Deletion may carry several targets, so a batch goes in a single round trip.
	 */
	ViewData deleteEntries(Deletion deletion) throws GwtTractionException;

	void modifyWorklist(String entryFqid, HashMap<String, String> params) throws GwtTractionException;

	ArrayList<User> getWorklistUsers(String entryFqid) throws GwtTractionException;

	void setWorklistUsers(String entryFqid, ArrayList<User> selectedUsers) throws GwtTractionException;

	void processCustomLabelAction(String labelFqid, final String action) throws GwtTractionException;
}
