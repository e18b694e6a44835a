/*
 * Provides the action for posting a comment on an entry: whether it is offered, how its link and
 * inline script are rendered, and where it sends the user. shouldShowCommentAction combines two
 * security checks with an eligibility test on the target, and every show method of Display relies
 * on that result. getMode reads the configured mode once, and createActionDisplay passes it into
 * Display, where it picks the form factory and whether inline JavaScript is emitted. The handler
 * only redirects the request to the "comment" view.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.RedirectViewActionHandler;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/** 
 * An action to post a comment to an article or another comment.
 */
public class Comment extends NewArticle {

    /**
     * Handles the action by redirecting to the comment view built from the current action.
     */
    private static final class CommentViewRedirectHandler extends RedirectViewActionHandler {
        protected final String getRedirectUrl() {
            return forwardActionToTractionView("comment").toString();
        }
    }

    /**
     * Both the permission check and the eligibility check must pass before the comment action is
     * offered.
     */
    public static final boolean shouldShowCommentAction(final Entry target, final EntryClass usingEntryClass) {
        return (canComment(target, usingEntryClass) && entryIsEligibleCommentTarget(target));
    }

    /**
     * The global security manager is asked first. The entry class gets a veto only when one is
     * supplied, so a null usingEntryClass skips that second check.
     */
    private static final boolean canComment(final Entry target, final EntryClass usingEntryClass) {
        final Context context = target.getContext();
        if (!(context.getSecurityManager().checkCommentQ(target.getTractionId(), null))) return false;
        if (usingEntryClass != null && !(usingEntryClass.canComment(context, target.getTractionId(), null))) return false;
        return true;
    }

    protected static final boolean entryIsEligibleCommentTarget(final Entry target) {
        // Exact, erased and preview entries are never comment targets, and neither is an entry
        // whose class is not a normal action target.
        if (target.isExact() || target.wasErased() || target.isPreview()) return false;
        if (!target.getEntryClass().isNormalActionTarget()) return false;
        return true;
    }

    public static final String PROP_MODE = "mode";

    /**
     * Determines how to render comments: a preference, a new window, or inline.
     */

    public static enum Mode {
        PREFERENCE, WINDOW, INLINE;

        /**
         * Codes outside 0 to 2 fall back to defaultValue. For example, 2 maps to INLINE and 7 maps
         * to defaultValue.
         */
        public static final Mode fromCode(final int code, final Mode defaultValue) {
            switch (code) {
            case 0:
                return PREFERENCE;
            case 1:
                return WINDOW;
            case 2:
                return INLINE;
            default:
                return defaultValue;
            }
        }
    }

    public Mode getMode() {
        // The Integer.MIN_VALUE default reaches the default branch of fromCode. An unset "mode"
        // therefore yields PREFERENCE.
        return Mode.fromCode(SimpleProperties.loadInt(this.getConfiguration(), PROP_MODE, Integer.MIN_VALUE), Mode.PREFERENCE);
    }

    public class Display extends NewArticle.NewArticleDisplay {
        private final Mode mode;

        public Display(final Mode mode) {
            this.mode = mode;
        }

        protected Entry getEntry() {
            return getEntryFromScopeOrView();
        }

        /**
         * A missing entry hides the action everywhere; otherwise the same show rule as
         * shouldShowCommentAction applies, using this display's entry class.
         */
        protected final boolean hasReplyTargetAndCanPostComment() {
            final Entry entry = this.getEntry();
            if (entry == null) return false;
            if (Comment.shouldShowCommentAction(entry, this.getEntryClass())) return true;
            return false;
        }

        public boolean showForItems() {
            return hasReplyTargetAndCanPostComment();
        }

        public boolean showForEntries() {
            return hasReplyTargetAndCanPostComment();
        }

        public int showToolMode() {
            return hasReplyTargetAndCanPostComment() ? 1 : 0;
        }

        public String getItemDisplayName() {
            return getLinkText("action_Comment_item");
        }

        public String getEntryDisplayName() {
            return getLinkText("action_Comment_entry");
        }

        public String getViewDisplayName() {
            return getLinkText("action_Comment_view");
        }

        public String getToolDisplayName() {
            return getLinkText("action_Comment_tool");
        }

        public String getTIPNewUrl() {
            final PublisherClientSettings clientSettings = context.getPersonal().getPublisherClientSettings();
            // When the personal publisher client settings name a protocol, their own comment URL
            // replaces the generated one.
            if (clientSettings.getProtocol() != null) return clientSettings.getCommentUrl();

            final TractionUrl base = context.getUrl().copy();
            base.setBase(TractionUrlGenerator.getReadWriteFormAction());
            base.setType("comment");
            // The current view type is kept as "origtype" and the full-text search state is passed
            // along, so the form receives both with the request.
            base.setParameter("origtype", context.getUrl().getType());
            base.setParameter("wasContentSearch", NativeTypeConversion.boolean2string(this.wasContentSearch()));
            return base.toString();
        }

        public String getJavascript(final String opttype) {
            // No inline script is produced unless the user agent reports "supports_xmlhttp"; a
            // missing property counts as false.
            if (!NativeTypeConversion.stringToBoolean(this.context.getUserAgent().getProperty("supports_xmlhttp"), false)) return null;
            final String href = "commentform_insert('" + opttype + "',curItem)";
            // WINDOW never goes inline and INLINE always does. PREFERENCE defers to the skin's
            // "inlinecomment" flag, which defaults to false.
            switch (this.mode) {
            case WINDOW:
                return null;
            case INLINE:
                break;
            default: {
                final Skin skin = context.getViewAssembly().getSkin();
                final boolean showCommentInline = SimpleProperties.loadBoolean(skin.getConfiguration(), "inlinecomment", false);
                if (!showCommentInline) return null;
            }
            }
            // Only item and entry placements get the script. For example, INLINE with opttype
            // "item" returns commentform_insert('item',curItem), while "view" returns null.
            if (("item".equals(opttype)) || ("entry".equals(opttype))) return href;
            return null;
        }

        protected FormFactory getFormFactory(EntryClass entryClass) {

            // Only WINDOW mode supplies the entry class's comment form factory; every other mode
            // returns null.
            if (this.mode == Mode.WINDOW) {
                return entryClass.getCommentFormFactory();
            } else {
                return null;
            }
        }

        @Override
        protected void modifyNormalGwtActionProperties(final GetPutProperty gwtActionProps) {
            // The reply target's fqid is always written. "onsave" is set to "rv" only when the
            // current view has a main entry.
            this.modifyNormalGwtActionPropertiesForReplyTarget(gwtActionProps);
            if (this.context.getTractionView().getMainEntry() != null) {
                SimpleProperties.saveString(gwtActionProps, "onsave", "rv");
            }

            return;
        }

        protected void modifyNormalGwtActionPropertiesForReplyTarget(final GetPutProperty gwtActionProps) {
            // Assumes getEntry() is non-null here, since its traction id is read directly.
            SimpleProperties.saveLong(gwtActionProps, "comment_fqid", this.getEntry().getTractionId().getFqid());
        }

        //-- what to pass as wasContentSearch variable for edit action:
        // checks if the journal request is a fulltext search
        protected final boolean wasContentSearch() {
            final CJournalRequest jrequest = this.context.getDefaultJournalRequest();
            // Returns true only when a search is active and its expression is full-text; a null
            // search expression counts as false.
            if (!jrequest.getSearchActive()) return false;
            final SearchExpression search = jrequest.getSearch();
            if (search != null && search.isFulltext()) return true;
            return false;
        }

        private final String getLinkText(final String fallbackCoreResourceName) {
            final EntryClass entryClass = this.getEntryClass();
            final String commentLinkText = entryClass.getCommentLinkText();
            // An entry-class link text overrides everything. Otherwise the action's
            // "tooldisplayname" setting is used, and failing that the localized core resource
            // named by the caller.
            if (commentLinkText != null) return commentLinkText;
            return SimpleProperties.loadString(action.getConfiguration(), "tooldisplayname", i18n.core(fallbackCoreResourceName));
        }
    }

    public ViewActionDisplay createActionDisplay() {
        return new Display(this.getMode());
    }

    public ViewActionHandler createActionHandler() {
        return new CommentViewRedirectHandler();
    }

}
