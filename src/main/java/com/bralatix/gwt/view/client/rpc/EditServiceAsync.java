/*
 * Asynchronous interface that GWT client code calls in place of EditService: each method repeats
 * the service parameters and adds an AsyncCallback typed with that method's return type, with void
 * boxed as Void. Calls return at once, and the result or a thrown GwtTractionException arrives
 * later through onSuccess or onFailure. Names, parameter types and their order must match
 * EditService, or GWT's RPC generator rejects the pair.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public interface EditServiceAsync {
	/**
	 * The list return of the service method becomes the callback's type parameter.
	 */
	void getItemLabels(String fqid, AsyncCallback<ArrayList<LabelName>> callback);

	void reclassify(String fqid, String targetProjectId, String targetEntryType, ViewState viewState,
			String parentFqid, AsyncCallback<ViewData> callback);

	void addEntry(NewEntry entry, String forwardLinkName, ViewState viewState, String forwardLinkNameProject,
			AsyncCallback<ViewData> callback);

	@Deprecated
	void postInlineComment(ViewState viewState, String draftFqid, AsyncCallback<ViewData> callback);

	void saveDraft(NewEntry entry, boolean newEntryForm, AsyncCallback<PersonalDraft> callback);

	void cancelDraft(NewEntry entry, AsyncCallback<ViewData> callback);

	void deleteDraft(String draftFqid, AsyncCallback<ViewData> callback);

	void deleteAllDrafts(AsyncCallback<ViewData> callback);

	/**
	 * Overloads pair with the service overloads by parameter types; parameter names need not
	 * match.
	 */
	void deleteDraftsOlderThan(Date removalDate, AsyncCallback<ViewData> callback);

	void deleteDraftsOlderThan(String removalDate, AsyncCallback<ViewData> callback);

	void moveEvent(String eventFqid, String newDateFqid, boolean includedBeforeTarget, AsyncCallback<ViewData> callback);

	void setEventProperties(String eventFqid, String name, String location, boolean allDay,
			AsyncCallback<ViewData> callback);

	void changeEventEnd(String eventFqid, String endDate, boolean endDateIncluded, AsyncCallback<ViewData> callback);

	void changeStart(String entryFqid, String startDate, boolean includesTime, AsyncCallback<ViewData> callback);

	void changeDue(String entryFqid, String dueDate, boolean includesTime, AsyncCallback<ViewData> callback);

	void setTaskProperties(String taskFqid, String title, boolean open, String assigneeUserId, boolean dateIncluded,
			AsyncCallback<ViewData> callback);

	void moveListItem(MoveListItemOperation moveOp, AsyncCallback<ViewData> callback);

	void getTemplates(HashMap<String, String> params, AsyncCallback<ArrayList<EntryDetails>> callback);

	void deleteEntries(Deletion deletion, AsyncCallback<ViewData> callback);

	/**
	 * For a Void callback, onSuccess receives null once the server call completes.
	 */
	void modifyWorklist(String worklistFqid, HashMap<String, String> paramsMap, AsyncCallback<Void> callback);

	void getWorklistUsers(String worklistFqid, AsyncCallback<ArrayList<User>> callback);

	void setWorklistUsers(String worklistFqid, ArrayList<User> selectedUsers, AsyncCallback<Void> callback);


	/**
	 * Declaration order need not follow EditService; GWT pairs methods by signature only.
	 */
	void resetListOrder(String listFqid, AsyncCallback<Void> callback);

	void processCustomLabelAction(String labelFqid, final String action, AsyncCallback<Void> callback);
}
