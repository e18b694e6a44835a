/*
 * Adds a cancel-request tool that reuses the new-article form to record a cancellation. The nested
 * display hides the tool unless the entry in scope or view is a Ringi request that passes the
 * cancellation check. When it does pass, the display fills the form properties with the target's
 * ID, an onsave setting and a localized title. No action handler is provided.
 */
package com.bralatix.ringi.view.action;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.NewArticle;

import java.io.PrintWriter;

public final class CancelRingiRequest extends NewArticle {

	public CancelRingiRequest(Configuration config) {
		super(config);
	}

	private final class Display extends NewArticle.NewArticleDisplay {
		private Display(Context context) {
			super(context);
		}

		@Override
		public final int showToolMode() {
			// Simply do not show the tool if the primary-selected Ringi request
			// is not eligible for cancellation (or if it is undefined)
			return getTargetRequest() == null ? 0
					: super.showToolMode();
		}

		/**
		 * The item, entry and view names all reuse the same localized tool label.
		 */
		public final String getItemDisplayName() {
			return getToolDisplayName();
		}

		public final String getEntryDisplayName() {
			return getToolDisplayName();
		}

		public final String getViewDisplayName() {
			return getToolDisplayName();
		}

		public final String getToolDisplayName() {
			return i18n.msg("@ringi", "viewaction_CancelRingiRequest_display_name");
		}

		/**
		 * Returns null both when nothing is in scope or view and when the request fails the
		 * cancellation check, so callers need only one null test.
		 */
		private final Entry getTargetRequest() {
			Entry target = getEntryFromScopeOrView();
			// Only a Ringi request that is eligible for cancellation is a target
			return target != null && RingiUtil.checkCancelRequestQ(target) ? target
					: null;
		}

		@Override
		protected final void modifyNormalGwtActionProperties(
				GetPutProperty properties) {
			Entry targetRequest = getTargetRequest();
			if (targetRequest == null) {
				return;
			}
			// Passes the request's fully qualified ID to the form so the form knows which request
			// is being cancelled.
			properties.putLongProperty("ringi_cancellation_target",
					targetRequest.getTractionId().getFqid());
			// Without a main entry in the view, no onsave behaviour is added.
			if (context.getTractionView().getMainEntry() != null) {
				properties.putProperty("onsave", "rv");
			}
			properties.putProperty(
					"html",
					i18n.msg("@ringi",
							"ringi_cancellation_form_title_with_target",
							new String[] { targetRequest.getTractionId().getName() }));
		}
	}

	/**
	 * Always returns <code>false</code>.
	 */
	public final boolean validateConfiguration(Configuration configuration,
			PrintWriter errorCollector) {
		return false;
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
