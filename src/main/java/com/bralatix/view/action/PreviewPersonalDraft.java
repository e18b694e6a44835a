/*
 * Supplies a Preview tool for a personal draft by building a URL to the draft preview view for the
 * current user. The display and the redirect handler both call getPreviewUrl. The display passes
 * the id of the draft in the current scope, while the handler passes null so that the id already
 * on the original URL is kept.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewType;

/**
 * Provides the "Preview" tool for a personal draft.
 */
public final class PreviewPersonalDraft extends ViewAction {

    public PreviewPersonalDraft(Configuration config)
    {
        super(config);
    }

    @Override
    public final ViewActionDisplay createActionDisplay(Context context)
    {
        return new Display(context);
    }

    @Override
    public final ViewActionHandler createActionHandler(Context context)
    {
        return new Handler(context);
    }

    /**
     * Starts from a copy of the original request URL so its other state is reused. It then sets
     * rec to the current user's numeric id as a string and sets the type to the GWT-RPC form of
     * the preview view type. For a user with id 42, rec becomes "42".
     */
    private final static String getPreviewUrl(Context context, String disambigKey)
    {
        CTractionUrl origUrl = context.getOriginalUrl();
        TractionUrl previewUrl = origUrl.copy();
        if (disambigKey == null)
        {
            // Replace type but keep id.
            previewUrl.keepParameter("id");
        }
        else
        {
            // Use given disambig key (i.e. id).
            previewUrl.setParameter("id", disambigKey);
        }
        previewUrl.setRec(NativeTypeConversion.intToString(context.getUser().getId()));
        previewUrl.setType(ViewType.normalTypeToGwtrpcType("userprofile_workinprogress_preview"));
        return previewUrl.toString();
    }

    private final class Display extends ToolViewActionDisplay
    {
        public Display(Context context)
        {
            super(context);
        }

        public String getToolDisplayName()
        {
            return i18n.core("Preview");
        }

        /**
         * Returns null when no personal draft is in the current scope, so no window URL is
         * offered.
         */
        public final String getWindowUrl()
        {
            PersonalDraft draft = getDraft();
            if (draft == null)
            {
                return null;
            }
            return PreviewPersonalDraft.getPreviewUrl(context, draft.getId());
        }

        /**
         * Returns -1 only when a draft is in scope and LoadPersonalDraft.isAllowed accepts it for
         * this context; in every other case it returns 0.
         */
        public final int showToolMode()
        {
            PersonalDraft draft = getDraft();
            return draft == null ? 0
                : LoadPersonalDraft.isAllowed(context, draft) ? -1
                : 0;
        }

        private final PersonalDraft getDraft()
        {
            return context.getCurrentScope().getCurrent(PersonalDraft.class);
        }
    }

    private final class Handler extends RedirectViewActionHandler
    {
        public Handler(Context context)
        {
            super(context);
        }

        protected final String getRedirectUrl()
        {
            return PreviewPersonalDraft.getPreviewUrl(context, null);
        }

    }
}
