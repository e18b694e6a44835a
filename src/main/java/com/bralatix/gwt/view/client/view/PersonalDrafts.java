package com.bralatix.gwt.view.client.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.forms.client.rpc.LoadDraftResult;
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

/**
 * Support for manipulating Drafts documents.
 */
public class PersonalDrafts
{

    /**
     * Callback helper class which loads some properties from a server round trip and then 
     * displays an entry form with those properties once they've been loaded.
     */
    private static final class LoadDraftCallback extends AsyncLoadingCallback<LoadDraftResult>
    {
        /**
         * Kept so a failed load can still fire a delete event for this id.
         */
        private final String draftId;
        private final OnSaveMode onSave;

        private LoadDraftCallback(final String draftId, final OnSaveMode onSave)
        {
            this.draftId = draftId;
            this.onSave = onSave;
        }

        /**
         * The dialog is built from result.properties before "onsave" is added; this relies on the
         * dialog reading the same map later, at render time.
         */
        @Override
        protected final void onSuccessImpl(LoadDraftResult result)
        {
            EntryFormDialog dialog = new EntryFormDialog(
                    result.properties);
            // A null onSave leaves the properties unchanged, so the form keeps whatever on-save
            // behaviour the server sent.
            if(onSave != null)
            {
                // Tell the form what to do once the draft is saved.
                result.properties.put("onsave",onSave.value);
            }
            dialog.render(result);
        }

        @Override
        protected final void onFailureImpl(Throwable t)
        {
            // A draft that no longer exists on the server is treated as deleted: the user is told,
            // and any open draft lists mark or refresh it.
            if (t instanceof NoSuchPersonalDraftException)
            {
                Window.alert(t.getMessage());

                fireDeleteEvent(draftId);
            }
            else
            {
                // Every other failure falls through to the default loading-callback handling.
                super.onFailureImpl(t);
            }
        }
    }

    /**
     * Installs the page-script hooks and the draft event handlers, so it should run once; calling
     * it again would register each handler twice.
     */
    public static void init()
    {
        setupPersonalDraftJavascript();

        // Redraw or mark the lists of personal drafts when drafts are
        // updated or deleted.

        Proteus.addHandler("draft-update", new ProteusEventHandler()
        {
            @Override
            public void onProteusEvent(ProteusEvent event)
            {
                handleDraftUpdate(event);
            }
        });

        Proteus.addHandler("draft-delete", new ProteusEventHandler()
        {
            @Override
            public void onProteusEvent(ProteusEvent event)
            {
                handleDraftDelete(event);
            }
        });
    }

    // TODO: How about a mixing for loadDraft and deleteDraft?
    public static final native void setupPersonalDraftJavascript()/*-{
		$wnd.$p.loadPersonalDraft = function(id, onsave)
		{
		    @com.bralatix.gwt.view.client.view.PersonalDrafts::loadDraftFromJs(Ljava/lang/String;Ljava/lang/String;)(id, onsave);
		};

		$wnd.$p.deleteDraft = function(id, displayTitle)
		{
		    var draftId = id;
		    @com.bralatix.gwt.view.client.view.PersonalDrafts::deleteDraft(Ljava/lang/String;Ljava/lang/String;)(draftId, displayTitle);
		};
    }-*/;

    /**
     * Dispatches on the region key; the region's "id" and "displayTitle" properties are read only
     * for the matching action.
     */
    public static final void invokeDraftAction(RegionData r)
    {
        final String actionKey = r.getKey();
        if ("draft-load".equals(actionKey))
        {
            loadDraft(r.getProperty("id"), OnSaveMode.fromRegion(r));
        }
        else if ("draft-delete".equals(actionKey))
        {
            deleteDraft(r.getProperty("id"), r.getProperty("displayTitle"));
        }
        else
        {
            GWT.log("Warning: unhandled draft action " + actionKey + " (" + r.getDataString() + ")");
        }
    }

    // Called from the page script set up in setupPersonalDraftJavascript().
    @SuppressWarnings("unused")
    private static final void loadDraftFromJs(String draftId, String onSaveValue)
    {
        // A null onsave from script means no on-save mode, which matches a direct loadDraft call
        // with null.
        loadDraft(draftId, onSaveValue == null ? null : OnSaveMode.fromString(onSaveValue));
    }

    public static final void loadDraft(String draftId, OnSaveMode onSave)
    {
        FormsServiceFactory.getFormsService().getDraftData(draftId, new LoadDraftCallback(draftId, onSave));
    }

    /**
     * Carries the single deleted id, so handleDraftDelete can mark just the matching elements
     * instead of reloading the list.
     */
    private static final void fireDeleteEvent(String draftId)
    {
        Options state = new Options();
        state.setString("id", draftId);
        Proteus.fireEvent(Proteus.StandardEventType.DRAFT_DELETE, state);
    }

    public static final void deleteDraft(final String draftId, final String displayTitle)
    {
        // The title is wrapped in double quotes before it goes into the confirmation message.
        // Nothing is sent if the user cancels.
        if (!Window.confirm(i18nMsg.core.editentry_alert_message_delete_selected_draft_confirmation("\"" + displayTitle + "\"")))
        {
            return;
        }

        ViewServiceFactory.getEditService().deleteDraft(draftId, new AsyncSuccessCallback<ViewData>()
        {
            @Override
            public final void onSuccess(ViewData result)
            {
                // The event fires only on success, so a failed delete leaves the list as it is.
                fireDeleteEvent(draftId);
            }
        });
    }

    public static final void deleteAllDrafts()
    {
        if (!Window.confirm(i18n.core.editentry_alert_message_delete_all_drafts_confirmation()))
        {
            return;
        }

        ViewServiceFactory.getEditService().deleteAllDrafts(new AsyncSuccessCallback<ViewData>()
        {
            @Override
            public final void onSuccess(ViewData result)
            {
                // No "id" is set, so handleDraftDelete finds no single target and refreshes the
                // whole list.
                Proteus.fireEvent(Proteus.StandardEventType.DRAFT_DELETE);
            }
        });
    }

    /**
     * Unrecognised values fall into the final branch and delete drafts older than a year, and the
     * dialog says so.
     */
    public static final void deleteDraftsOlderThan(String s)
    {
        if ("all".equals(s))
        {
            deleteAllDrafts();
            return;
        }

        final String dispOlderThan;
        final String intervalDurationFormat;
        if ("30d".equals(s))
        {
            dispOlderThan = i18n.core.advanced_search_30_days();
            // The interval string appears to read as years-months-days: "0-0-30" is 30 days and
            // "1-0-0" is one year.
            intervalDurationFormat = "0-0-30";
        }
        else if ("60d".equals(s))
        {
            dispOlderThan = i18n.core.advanced_search_60_days();
            intervalDurationFormat = "0-0-60";
        }
        else if ("6m".equals(s))
        {
            dispOlderThan = i18n.core.advanced_search_6_months();
            intervalDurationFormat = "0-6-0";
        }
        else
        {
            dispOlderThan = i18n.core.advanced_search_year();
            intervalDurationFormat = "1-0-0";
        }

        if (!Window.confirm(i18nMsg.core.editentry_alert_message_delete_all_older_drafts_confirmation(dispOlderThan)))
            return;

        ViewServiceFactory.getEditService().deleteDraftsOlderThan(intervalDurationFormat, new AsyncSuccessCallback<ViewData>()
        {
            @Override
            public final void onSuccess(ViewData result)
            {
                // TODO: This might look better if we could specifically
                // call-out certain drafts? For example if you had a view
                // filter that excluded certain drafts...
                Proteus.fireEvent(Proteus.StandardEventType.DRAFT_DELETE);
            }
        });
    }

    private static void handleDraftUpdate(ProteusEvent event)
    {
        refreshDraftsList();
    }

    private static void handleDraftDelete(ProteusEvent event)
    {
        // Null means the event named no id, as with bulk deletes; an id that matches no element
        // still returns a non-null empty query and refreshes nothing.
        GQuery matches = findDrafts(event);
        if (matches != null)
        {
            // Marked elements stay on the page, styled as deleted, rather than being removed.
            matches.addClass("draft-deleted");
        }
        else
        {
            refreshDraftsList();
        }
    }

    private static GQuery findDrafts(ProteusEvent event)
    {
        Options state = event.getState();
        // TODO: Support multiple deletes of ids at once
        // That would get fired from something like an
        // "import" message or just some view update
        // message which causes a bunch of drafts to
        // be processed en-masse.
        String id = state.getString("id");
        if (id != null)
        {
            // The id goes into the selector unescaped, so it must not contain a single quote.
            return GQuery.$("div[data-id='" + id + "']");
        }

        return null;
    }

    private static void refreshDraftsList()
    {
        // Skips the server round trip when no draft list is on the page.
        if (!GQuery.$(".draft-list").isEmpty())
        {
            // NOTE: Obviously we need to handle more situations in
            // our drafts boxes. Such as when we're doing librafts
            // or when we have some weird case with very specific
            // search criteria.
            ViewEngine.get("/drafts_", new DisableLoadingCallback());
        }
    }

}
