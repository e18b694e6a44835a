/*
 * Offers a link that diffs an entry's latest published version against another version, normally
 * the current draft. A static builder creates the "diff" URL, putting the published id in
 * parameter A and the other id in B on the original entry. The display shows the link only for an
 * unpublished main entry that has a published version and readable history. The handler takes a
 * "draftid" URL parameter, resolves its published version and redirects to the diff URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a link to diff the latest published
 * version of this post and the currently-loaded version.
 */
public class CompareToPublishedVersion extends ViewAction {
	/**
	 * The parameter for a TractionId to compare, even if the tractionId
	 * is not the current entry.
	 */
    public static final String PARAM_VERSION_A_TRACTIONID = "A";

    /**
	 * The parameter for a TractionId to compare, even if the tractionId
	 * is not the current entry.
	 */
    public static final String PARAM_VERSION_B_TRACTIONID = "B";

    /**
     * URL parameter the handler reads to find the version to compare against its published one.
     */
    public static final String PARAM_HANDLER_DRAFT_VERSION_ID = "draftid";

    public static final TractionUrl getCompareToPublishedVersionUrl(final CTractionUrl baseUrl, final Entry entry) {
        // Compares the entry's current published id with its current draft id. The result is null
        // when either id is missing.
        return getCompareToPublishedVersionUrl(baseUrl,entry.getCurrentPublishedId(), entry.getCurrentDraftId());
    }

    public static final TractionUrl getCompareToPublishedVersionUrl(final CTractionUrl baseUrl, final TractionId publishedVersionId, final TractionId otherVersionId) {
        // Either id being null yields no URL rather than a partial diff link.
        if (publishedVersionId == null || otherVersionId == null) return null;
        final TractionUrl url = baseUrl.copy();

        // The URL targets the original entry of the published version, while the two compared
        // versions travel by name in A and B.
        final TractionId originalId = publishedVersionId.getOriginal();
        url.setEntry(originalId);
        url.setParameter(PARAM_VERSION_A_TRACTIONID, publishedVersionId.getName());
        url.setParameter(PARAM_VERSION_B_TRACTIONID, otherVersionId.getName());

        url.setType("diff");

        return url;
    }

    protected static class CompareToPublishedVersionDisplay extends ViewActionDisplay {
        public CompareToPublishedVersionDisplay() {
        }

        protected Entry getEntry() {
            return this.context.getTractionView().getMainEntry();
        }

        private final boolean canReadComparableVersions() {
            final Entry entry = getEntry();
            if (entry == null) return false;
            // The link is pointless when the loaded entry already is the current published
            // version, or when no published version exists. Readers without history permission
            // cannot use the diff either.
            if (entry.isCurrentPublished()) return false;
            if (entry.getCurrentPublishedId() == null) return false;
            if (!entry.getPermissions().canReadHistory()) return false;
            return true;
        }

        public String getWindowUrl() {
            final Entry entry = this.getEntry();
            if (entry == null) return null;
            final TractionUrl url = CompareToPublishedVersion.getCompareToPublishedVersionUrl(this.context.getUrl(),entry);
            if (url == null) return null;
            return url.toString();
        }

        public String getWindowName() {
            return null;
        }

        /**
         * Never shown per item; only for entries, the view and the toolbar.
         */
        public boolean showForItems() {
            return false;
        }

        public boolean showForEntries() {
            return this.canReadComparableVersions();
        }

        public boolean showForView() {
            return this.canReadComparableVersions();
        }

        public int showToolMode() {
            return this.canReadComparableVersions() ? 1 : 0;
        }

        public String getItemDisplayName() {
            return i18n.core("entrycontrols_compare_to_published_version_link_text");
        }

        public String getEntryDisplayName() {
            return i18n.core("entrycontrols_compare_to_published_version_link_text");
        }

        public String getViewDisplayName() {
            return i18n.core("entrycontrols_compare_to_published_version_link_text");
        }

        public String getToolDisplayName() {
            return i18n.core("entrycontrols_compare_to_published_version_link_text");
        }

        protected final void setGwtActionProperties(final GetPutProperty gwtActionProps) {
            final Entry target = this.getEntry();
            if (target  == null) return;

            SimpleProperties.saveString(gwtActionProps, "curentry", target.getTractionId().toString());
            SimpleProperties.saveLong(gwtActionProps, "fqid", target.getTractionId().getFqid());

            // For a current draft the draft id is sent; otherwise the entry's own id is sent, so
            // the handler always gets a version to compare.
            if (target.isCurrentDraft()) {
                SimpleProperties.saveString(gwtActionProps, "draftid", target.getCurrentDraftId().toString());
            } else {
                SimpleProperties.saveString(gwtActionProps, "draftid", target.getTractionId().toString());
            }
        }
    }

    protected static class CompareToPublishedVersionHandler extends ViewActionHandler {
        public CompareToPublishedVersionHandler() {
        }

        public void execute() throws IOException {
            final String draftIdSpec = SimpleProperties.loadString(context.getUrl(), "draftid");
            // Each failure ends with a message: a blank parameter, an unparseable or invalid id,
            // no published version, or a published version that is the same entry as the requested
            // id.
            if (StringUtils.isBlank(draftIdSpec))
                throw new MessageException("No entry to compare.");
            final TractionId draftId = context.getRapidSelector().parseTractionId(draftIdSpec);
            if (draftId == null || !draftId.isValid()) throw new GenericNotFoundMessageException("Could not find the entry " + draftIdSpec + ".");

            final TractionId latestPublishedId = draftId.getCurrentPublishedId(context);
            if (latestPublishedId == null) throw new MessageException("This entry has no latest published version.");
            if (draftId.isSameEntry(latestPublishedId)) throw new MessageException("The latest published version is the same as the requested version.");

            // Both ids are non-null at this point, so the builder returns a URL with the published
            // version as A and the requested version as B.
            this.context.getHttpResponse().sendRedirect(getCompareToPublishedVersionUrl(context.getUrl(), latestPublishedId, draftId).toString());
        }
    }

    public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
        return false;
    }

    public ViewActionDisplay createActionDisplay() {
        return new CompareToPublishedVersionDisplay();
    }

    public ViewActionHandler createActionHandler() {
        return new CompareToPublishedVersionHandler();
    }
}
