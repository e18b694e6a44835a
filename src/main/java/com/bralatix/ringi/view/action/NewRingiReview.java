package com.bralatix.ringi.view.action;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.NewArticle;

public class NewRingiReview extends NewArticle {

	public NewRingiReview(Configuration config) {
		super(config);
		// Defaults to -1 when the "reviewer" property is absent; that value is passed to the
		// eligibility check unchanged.
		this.reviewPhase = config.getIntProperty(PROP_NAME_REVIEWER, -1);
	}

	/**
	 * Identifier name of the reviewer phase/order qualifying configuration
	 * property.
	 */
	private static final String PROP_NAME_REVIEWER = "reviewer";

	/**
	 * Volatile because configuration may be set on one thread while displays read it on another.
	 */
	private volatile int reviewPhase;

	private final class Display extends NewArticle.NewArticleDisplay {
		private Display(Context context) {
			super(context);
		}

		/**
		 * Override to add additional condition that reviewable task must exist.
		 */
		@Override
		public final int showToolMode() {
			// Hidden unless the current user has a reviewable task for the request in the
			// configured phase.
			return hasReviewableTaskForCurrentUserAndPhase() ? super.showToolMode()
					: 0;
		}

		private final boolean hasReviewableTaskForCurrentUserAndPhase() {
			Entry targetArticle = getEntryFromScopeOrView();
			return targetArticle == null ? false : RingiUtil
						.checkCreateNextReviewForRequestQ(targetArticle,
								getReviewPhase());
		}

		@Override
		protected final void modifyNormalGwtActionProperties(
				GetPutProperty properties) {
			super.modifyNormalGwtActionProperties(properties);
			TractionId ringiArticleId = getEntryFromScopeOrView()
					.getTractionId();
			Project ringiArticleProject = ringiArticleId.getProject();
			if (context.getSecurityManager().checkAuthorQ(
					ringiArticleProject)) {
				properties.putProperty("project",
						ringiArticleProject.getName());
			}
			// Default the review's target to the original ID of the ringi
			// request
			NewRingiReview.getGwtActionPropertiesFormDefaults(properties).putLongProperty(
					"ringi_review_target_request",
					ringiArticleId.getOriginal().getFqid());
			Entry currentEntry = context.getTractionView().getMainEntry();
			// The "rv" redirect is set only when no "origtype" URL property is present and the
			// main entry is the same original request, so other pages keep their own save
			// behaviour.
			if (!context.getOriginalUrl().hasProperty("origtype") &&
				null != currentEntry &&
				currentEntry.getOriginalId().equals(ringiArticleId.getOriginal())) {
				// Instruct the client to redirect back to the view when saved
				// successfully iff an original type is not specified in the
				// request, and if the main entry matches the original
				// request:
				properties.putProperty("onsave", "rv");
			}
		}
	}

	public final ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context);
	}

	/**
	 * Not supported by this action; always throws an
	 * {@link UnsupportedOperationException}.
	 */
	public final ViewActionHandler createActionHandler(final Context context) {
		throw new UnsupportedOperationException();
	}

	private final int getReviewPhase() {
		return this.reviewPhase;
	}
}
