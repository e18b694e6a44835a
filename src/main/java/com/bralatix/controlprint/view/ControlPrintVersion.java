/*
 * Extends the print-version view action so that its button is shown only where the print-control
 * rules allow it. A wrapping display forwards names and the window URL to the parent's display and
 * gates visibility. For a page view it checks the main entry. For a multi-entry view it requires
 * at least one printable entry. For other views it applies space and super-user checks, then a
 * per-view-type rule.
 */
package com.bralatix.controlprint.view;

import com.bralatix.controlprint.ControlPrintUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewType;
import com.bralatix.view.action.PrintVersion;

import java.util.SequencedSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ControlPrintVersion extends PrintVersion {

	/**
	 * Delegates everything to the parent's display and only narrows when the action is shown.
	 */
	private final class Display extends ViewAction.AbstractViewActionDisplay {
		private final ViewActionDisplay wrapped;

		private Display(final Context context, final ViewActionDisplay wrapped) {
			super(context);
			this.wrapped = wrapped;
		}

		@Override
		public final String getWindowUrl() {
			return wrapped.getWindowUrl();
		}

		/**
		 * Never offered per item or per entry; only the view-level and tool placements are gated
		 * below.
		 */
		public final boolean showForItems() {
			return false;
		}

		public final boolean showForEntries() {
			return false;
		}

		@Override
		public final boolean showForView() {
			if (wrapped.showForView()) {
				return currentViewShouldBePrintable();
			}
			return false;
		}

		@Override
		public final int showToolMode() {
			// A zero tool mode means hidden; a non-zero mode from the parent is kept only if the
			// view is printable.
			int toolMode = wrapped.showToolMode();
			if (toolMode != 0 && currentViewShouldBePrintable()) {
				return toolMode;
			}
			return 0;
		}

		@Override
		public final String getItemDisplayName() {
			return wrapped.getItemDisplayName();
		}

		@Override
		public final String getEntryDisplayName() {
			return wrapped.getEntryDisplayName();
		}

		@Override
		public final String getViewDisplayName() {
			return wrapped.getViewDisplayName();
		}

		@Override
		public final String getToolDisplayName() {
			return wrapped.getToolDisplayName();
		}

		/**
		 * A main entry decides the answer by itself. A blank URL type is treated as printable.
		 */
		private final boolean currentViewShouldBePrintable() {
			final Entry main = context.getTractionView().getMainEntry();
			if (main != null) {
				return  ControlPrintUtil.printingAllowed(main);
			}

			String viewType = context.getOriginalUrl().getType();
			if (StringUtils.isBlank(viewType)) {
				return true;
			}
			// Converts an RPC view type to its normal name so the switch below matches both forms.
			viewType = ViewType.gwtrpcTypeToNormalType(viewType);

			if ("multi".equals(viewType)) {
				final Set<? extends TractionId> ids = context.getUrl().getEntries();
				// A multi view with no ids is not printable. Otherwise, the first allowed entry
				// makes the whole view printable.
				if (ids.isEmpty()) {
					return false;
				}
				final EntryIterator multi = context.getJournal().getEntries(ids, context.getDefaultJournalRequest());
				while (multi.hasNext()) {
					if (ControlPrintUtil.printingAllowed(multi.next())) {
						return true;
					}
				}
				return false;
			}

			// Without a single-project scope, or when that project is uncontrolled, the view stays
			// printable.
			final Project only = context.getDefaultJournalRequest().getOnlyProject();
			if (only == null) {
				return true;
			}

			if (!ControlPrintUtil.isControlEnabledForSpace(context, only)) {
				return true;
			}

			if (ControlPrintUtil.isSuperUser(context)) {
				return true;
			}

			// Listed list-style views are blocked. Label views are allowed only for the exception
			// label. Any other type is allowed unless it starts with one of the listed prefixes.
			switch (viewType) {
			// Label views are printable only for the exception label
			case "cat":
			case "addcat":
			case "addcatpresent":
			case "remcat":
			case "remcatgone":
				if (isExceptionLabelNameView(only)) {
					return true;
				}
				return false;

			case "all":
			case "allpagenameoperations":
			case "allpagenames":
			case "np":
			case "dashboard":
				return false;

			case "rchron":
			case "authoredby":
			case "activethreads":
			case "discussions":
			case "addedpages":
			case "renamedpages":
			case "orphanedpages":
			case "addpagenameoperations":
			case "changepagenameoperations":
			case "removepagenameoperations":
			case "pagenamehistory":
			case "pagenameidhistory":
			case "assignedpagenames":
			case "unassignedpagenames":
			case "orphanedpagenames":
			case "published":
			case "unpublished":
			case "rejected":
			case "unrejected":
			case "locked":
			case "unlocked":
			case "namerefs":
				return false;
			default:
				if (viewType.startsWith("feed_") || viewType.startsWith("posts_") || viewType.startsWith("all_")
						|| viewType.startsWith("wiki_") || viewType.startsWith("tasks_") || viewType.startsWith("status_") || viewType.startsWith("moderation_")) {
					return false;
				}
				return true;
			}
		}

		/**
		 * True only when the URL names exactly one label and it equals the configured exception
		 * label. For example, a view combining that label with another label gives size 2 and
		 * returns false.
		 */
		private final boolean isExceptionLabelNameView(final Project only) {
			final LabelName exceptionLn = ControlPrintUtil.getExceptionLabelName(context, only);
			if (exceptionLn == null) {
				return false;
			}
			// Make sure there's only the exceptionLn in our URL
			final SequencedSet<? extends LabelName> viewLns = context.getOriginalUrl().getLabelNames();
			if (viewLns.size() != 1) {
				return false;
			}
			if (viewLns.getFirst().equals(exceptionLn)) {
				return true;
			}
			return false;
		}

	}

	public ControlPrintVersion(final Configuration config) {
		super(config);
	}

	@Override
	public final ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context, super.createActionDisplay(context));
	}
}
