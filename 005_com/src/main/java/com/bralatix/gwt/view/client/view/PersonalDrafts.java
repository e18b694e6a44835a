/*
 * Handles personal drafts in the browser: opening a saved draft in an entry form dialog, and
 * deleting one draft, all drafts, or drafts older than a chosen age. init publishes these actions
 * as functions on the page's traction.view.PersonalDrafts JavaScript object and subscribes to
 * draft update and delete events. Each delete asks the user to confirm, calls the edit service,
 * and on success fires a draft-delete event. The handler for that event marks matching draft
 * elements with a CSS class, or reloads the draft list when no single id is given.
 */
package com.bralatix.gwt.view.client.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.forms.client.rpc.DraftData;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.traction.client.NoSuchPersonalDraftException;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.event.ProteusEvent;
import com.bralatix.gwt.traction.client.event.ProteusEventHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.DisableLoadingCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.EntryFormDialog;
import com.bralatix.gwt.view.client.controls.OnSaveMode;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public class PersonalDrafts {
    
    /**
     * Keeps the requested draft id so a failure can report that particular draft as deleted.
     */
    private static final class LoadDraftCallback extends AsyncLoadingCallback<DraftData> {
        private final String draftId;
        private final OnSaveMode onSave;
        
        private LoadDraftCallback(String draftId, OnSaveMode onSave) {
            this.draftId = draftId;
            this.onSave = onSave;
        }
        
        @Override
        public final void onSuccess(DraftData result) {
            // Calls the parent's no-argument onSuccess before the dialog is built.
            onSuccess();
            EntryFormDialog dialog = 
                new EntryFormDialog(result.properties);
            if (onSave != null) {
                // The onsave value is put into result.properties before render(result), so the
                // rendered form sees it; a null mode adds no key.
                result.properties.put("onsave", onSave.value);
            }
            dialog.render(result);
        }
        
        @Override
        public final void onFailure(Throwable t) {
            // A missing draft is not shown as a generic failure: the loading indicator is hidden,
            // the message is shown, and a delete event is fired so the stale list entry is marked
            // deleted. Every other error goes to the parent handler.
            if (t instanceof NoSuchPersonalDraftException) {
                ViewEngine.hideLoading();
                Window.alert(t.getMessage());
                fireDeleteEvent(draftId);
                return;
            }
            
            super.onFailure(t);
        }
    }
    
    /**
     * Both the JavaScript entry points and the event handlers are installed here, so a repeated
     * call registers the handlers again.
     */
    public static void init() {
        setupPersonalDraftJavascript();
        
        Proteus.addHandler("draft-update", new ProteusEventHandler() {
            @Override
            public void onProteusEvent(ProteusEvent event) {
                handleDraftUpdate(event);
            }
        });
        
        Proteus.addHandler("draft-delete", new ProteusEventHandler() {
            @Override
            public void onProteusEvent(ProteusEvent event) {
                handleDraftDelete(event);
            }
        });
    }
    
    /**
     * The `onSave || null` turns an omitted or falsy JavaScript argument into null, which
     * loadDraftFromJs treats as "no save mode".
     */
    public static final native void setupPersonalDraftJavascript() 
        /*-{
            traction.view.PersonalDrafts = 
                traction.view.PersonalDrafts || {};
            traction.view.PersonalDrafts.loadDraft = function(draftId, onSave) {
                @com.bralatix.gwt.view.client.view.PersonalDrafts::loadDraftFromJs(Ljava/lang/String;Ljava/lang/String;)(draftId, onSave || null);
            };
            traction.view.PersonalDrafts.deleteDraft = function(draftId, displayTitle) {
                @com.bralatix.gwt.view.client.view.PersonalDrafts::deleteDraft(Ljava/lang/String;Ljava/lang/String;)(draftId, displayTitle);
            };
            traction.view.PersonalDrafts.deleteAllDrafts = function() {
                @com.bralatix.gwt.view.client.view.PersonalDrafts::deleteAllDrafts()();
            };
            traction.view.PersonalDrafts.deleteDraftsOlderThan = function(interval) {
                @com.bralatix.gwt.view.client.view.PersonalDrafts::deleteDraftsOlderThan(Ljava/lang/String;)(interval);
            };
        }-*/;
    
    public static final void invokeDraftAction(RegionData regionData) {
        String actionKey = regionData.getKey();
        // The region's key picks the action; the draft id comes from the region's "id" property in
        // both branches, and any other key is only logged.
        if ("draft-load".equals(actionKey)) {
            loadDraft(
                regionData.getProperty("id"),
                OnSaveMode.fromRegion(regionData));
        }
        else if ("draft-delete".equals(actionKey)) {
            deleteDraft(
                regionData.getProperty("id"),
                regionData.getProperty("displayTitle"));
        }
        else {
            GWT.log("Warning: unhandled draft action " + actionKey +
                    " (" + regionData.getDataString() + ")");
        }
    }
    
    private static final void loadDraftFromJs(String draftId, String onSave) {
        loadDraft(draftId, onSave == null ? null : OnSaveMode.fromString(onSave));
    }
    
    public static final void loadDraft(String draftId, OnSaveMode onSave) {
        FormsServiceFactory.getFormsService().getDraftData(draftId, new LoadDraftCallback(draftId, onSave));
    }
    
    private static final void fireDeleteEvent(String draftId) {
        Options state = new Options();
        state.setString("id", draftId);
        Proteus.fireEvent(Proteus.StandardEventType.DRAFT_DELETE, state);
    }
    
    public static final void deleteDraft(final String draftId, String displayTitle) {
        // If the user cancels, nothing is sent to the server.
        if (!Window.confirm(i18nMsg.core.editentry_alert_message_delete_selected_draft_confirmation("\"" + displayTitle + "\""))) {
            return;
        }
        ViewServiceFactory.getEditService().deleteDraft(draftId,
            new AsyncSuccessCallback<ViewData>() {
                @Override
                public final void onSuccess(ViewData result) {
                    // The delete event carries this draft's id, so only its element is marked
                    // instead of the whole list being reloaded.
                    fireDeleteEvent(draftId);
                }
            });
    }
    
    public static final void deleteAllDrafts() {
        if (!Window.confirm(i18n.core.editentry_alert_message_delete_all_drafts_confirmation())) {
            return;
        }
        ViewServiceFactory.getEditService().deleteAllDrafts(new AsyncSuccessCallback<ViewData>() {
            @Override
            public final void onSuccess(ViewData result) {
                // No state is passed, so no single draft can be matched; the delete handler
                // refreshes the list instead.
                Proteus.fireEvent(Proteus.StandardEventType.DRAFT_DELETE);
            }
        });
    }
    
    public static final void deleteDraftsOlderThan(String spec) {
        // "all" reuses deleteAllDrafts, which shows its own confirmation, so there is no second
        // prompt here.
        if ("all".equals(spec)) {
            deleteAllDrafts();
            return;
        }
        
        String dispOlderThan;
        String intervalDurationFormat;
        // The interval is sent as three dash-separated counts in years-months-days order: "30d"
        // gives 0-0-30, "6m" gives 0-6-0, and any unrecognized spec falls back to one year, 1-0-0.
        if ("30d".equals(spec)) {
            dispOlderThan = i18n.core.advanced_search_30_days();
            intervalDurationFormat = "0-0-30";
        } else if ("60d".equals(spec)) {
            dispOlderThan = i18n.core.advanced_search_60_days();
            intervalDurationFormat = "0-0-60";
        } else if ("6m".equals(spec)) {
            dispOlderThan = i18n.core.advanced_search_6_months();
            intervalDurationFormat = "0-6-0";
        } else {
            dispOlderThan = i18n.core.advanced_search_year();
            intervalDurationFormat = "1-0-0";
        }
        
        if (!Window.confirm(i18nMsg.core.editentry_alert_message_delete_all_older_drafts_confirmation(dispOlderThan))) {
            return;
        }
        
        ViewServiceFactory.getEditService().deleteDraftsOlderThan(
            intervalDurationFormat,
            new AsyncSuccessCallback<ViewData>() {
                @Override
                public final void onSuccess(ViewData result) {
                    Proteus.fireEvent(Proteus.StandardEventType.DRAFT_DELETE);
                }
            });
    }
    
    private static void handleDraftUpdate(ProteusEvent event) {
        // Refresh the draft list, if one is visible
        refreshDraftsList();
    }
    
    private static void handleDraftDelete(ProteusEvent event) {
        GQuery matches = findDrafts(event);
        // If an id was given but no element matches, the empty match is given the class with no
        // effect and no refresh happens.
        if (matches != null) {
            matches.addClass("draft-deleted");
        } else {
            refreshDraftsList();
        }
    }
    
    private static GQuery findDrafts(ProteusEvent event) {
        Options state = event.getState();
        String id = state.getString("id");
        if (id != null) {
            // Draft elements are found by their data-id attribute equal to the event's id.
            return GQuery.$("div[data-id='" + id + "']");
        }
        return null;
    }
    
    private static void refreshDraftsList() {
        // The list is reloaded only if a .draft-list element is currently on the page.
        if (!GQuery.$(".draft-list").isEmpty()) {
            ViewEngine.get("/drafts_", new DisableLoadingCallback());
        }
    }
}
