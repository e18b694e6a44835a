/*
 * Adds a new-request tool that reuses the new-article form to create a Ringi request for an
 * article. The nested display hides the tool unless the entry in scope or view passes the
 * create-request check. It then presets the form with the article's project and with the article's
 * original ID as the default target. No action handler is provided.
 */
package com.bralatix.ringi.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.NewArticle;

public final class NewRingiRequest extends NewArticle {

	public NewRingiRequest(Configuration config) {
		super(config);
	}

	private final class Display extends NewArticle.NewArticleDisplay {
		private Display(Context context) {
			super(context);
		}

		@Override
		public final int showToolMode() {
			return hasEligibleTargetRingiArticle() ? super.showToolMode()
					: 0;
		}

		private final boolean hasEligibleTargetRingiArticle() {
			Entry targetArticle = getEntryFromScopeOrView();
			return targetArticle == null ? false : RingiUtil
					.checkCreateRequestForArticleQ(targetArticle);
		}

		@Override
		protected final void modifyNormalGwtActionProperties(
				GetPutProperty properties) {
			super.modifyNormalGwtActionProperties(properties);
			TractionId ringiArticleId = getEntryFromScopeOrView()
					.getTractionId();
			Project ringiArticleProject = ringiArticleId.getProject();
			// The project is preset only when the current user may author in the article's
			// project; otherwise the property stays as the parent call left it.
			if (context.getSecurityManager().checkAuthorQ(
					ringiArticleProject)) {
				properties.putProperty("project",
						ringiArticleProject.getName());
			}
			// Defaults the target to the article's original ID, not its current ID.
			NewRingiRequest.getGwtActionPropertiesFormDefaults(properties).putLongProperty(
					"ringi_request_target_article",
					ringiArticleId.getOriginal().getFqid());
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
}
