/*
 * Previews the current user's personal draft through the GWT RPC preview view. The display never
 * appears for items, entries or the view, only as a tool. It is enabled only when the scope holds
 * a draft that LoadPersonalDraft.isAllowed accepts, and it opens a window at the preview URL for
 * that draft's id. The redirect handler builds the same URL without a draft id, so the request's
 * existing "id" parameter decides which draft is shown.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.tag.PersonalDraftsTag;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.view.RedirectViewActionHandler;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewType;

import java.io.PrintWriter;

public final class PreviewPersonalDraft extends ViewAction {

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final ViewActionDisplay createActionDisplay() {
        return new Display();
    }

    @Override
    public final ViewActionHandler createActionHandler() {
        return new Handler();
    }

    private static final class Display extends ViewActionDisplay {

        @Override
        public final boolean showForItems() {
            return false;
        }

        @Override
        public final boolean showForEntries() {
            return false;
        }

        @Override
        public final boolean showForView() {
            return false;
        }

        @Override
        public final int showToolMode() {
            // With no draft in the current scope there is nothing to preview, so the tool is
            // reported as not shown (0) and the permission check is skipped.
            final PersonalDraft draft = this.getDraft();
            if (draft == null) {
                return 0;
            }
            return LoadPersonalDraft.isAllowed(this.context, draft) ? -1 : 0;
        }

        @Override
        public String getToolDisplayName() {
            return i18n.core("Preview");
        }

        @Override
        public final String getWindowUrl() {
            final PersonalDraft draft = this.getDraft();
            // Returns null instead of a URL when no draft is in scope, matching showToolMode,
            // which keeps the tool disabled in that case.
            if (draft == null) {
                return null;
            }
            return getPreviewUrl(this.context, draft.getId());
        }

        private final PersonalDraft getDraft() {
            return PersonalDraftsTag.getCurrentPersonalDraft(this.context.getCurrentScope());
        }

    }

    private static final class Handler extends RedirectViewActionHandler {

        @Override
        protected final String getRedirectUrl() {
            return getPreviewUrl(this.context, null);
        }

    }

    // builds the personal draft preview url for the current user; without a draft id the current "id" parameter is kept
    private static final String getPreviewUrl(Context context, String draftId) {
        // Starts from the original request URL rather than the current one, so the preview keeps
        // the parameters the user first requested.
        final TractionUrl url = context.getOriginalUrl().copy();

        if (draftId == null) {
            url.keepParameter("id");
        } else {
            url.setParameter("id", draftId);
        }

        url.setRec(NativeTypeConversion.intToString(context.getUser().getId()));
        // The preview view type is converted to its GWT RPC form, so the URL targets the RPC
        // variant of the personal draft preview.
        url.setType(ViewType.normalTypeToGwtrpcType(ViewType.PERSONAL_DRAFT_PREVIEW));
        return url.toString();
    }

}
