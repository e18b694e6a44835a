/*
 * View action for creating entries inside an IP, shown only when the scoped or main entry belongs
 * to an IP and the user may reclassify in its project. The display finds the IP through
 * IOIPUtil.getIP and pre-fills the goal, plus the milestone when the current entry is one, in the
 * default form namespace. It also builds a terminology-aware i18n label from the IP's
 * ci_ip_terminology and the entry class name.
 */
package com.bralatix.cisystem.view.action;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public class NewIPEntry extends NewArticle {
	protected class NewIPEntryDisplay extends NewArticleDisplay {
		protected NewIPEntryDisplay(Context context) {
			super(context);
		}

		@Override
		public String getToolDisplayName() {
			String resourceName = getToolDisplayNameResourceName();

			if (resourceName == null)
				return super.getToolDisplayName();
			else
				return i18n.msg("@cisystem", resourceName);
		}

		@Override
		protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
			// Leaves the properties untouched when there is no current entry or it has no IP, and
			// never calls the inherited implementation.
			Entry current = getScopedOrMainEntry();

			if (current == null)
				return;

			Entry parent = IOIPUtil.getIP(current, context.getDefaultJournalRequest());

			if (parent == null)
				return;

			GetPutProperty defaultNamespaceProps = gwtActionProps.getNamespace("default");

			if ("milestone".equals(current.getCustomEntryType())) {
				// the current entry is a milestone - connect to both the goal and the milestone
				TractionId milestoneId = current.getTractionId();

				NewIPEntry.setGoalAndMilestone(defaultNamespaceProps, parent.getTractionId(), milestoneId);
			} else {
				NewIPEntry.setGoalAndMilestone(defaultNamespaceProps, parent.getTractionId(), null);

			}

			// onsave - to ensure you get back on the parent
			if (!gwtActionProps.hasProperty("onsave"))
				SimpleProperties.saveString(gwtActionProps, "onsave", "rv");
		}

		/**
		 * Example: an ip_session class in an IP whose terminology is mentoring, with isFirst true,
		 * gives ip_terminology_mentoring_term_session_create_first. The result is null without a
		 * term name or an IP, and getToolDisplayName then falls back to the inherited text.
		 */
		private final String getToolDisplayNameResourceName() {
			String termName = getTermName();

			if (termName == null)
				return null;

			Entry ip = getCurrentIpEntry();

			if (ip == null)
				return null;

			StringBuilder resourceName = new StringBuilder();
			resourceName.append("ip_terminology_");
			resourceName.append(getTerminolgy(ip));
			resourceName.append("_term_");
			resourceName.append(termName);
			resourceName.append("_create");

			if (isFirst())
				resourceName.append("_first");

			return resourceName.toString();

		}

		private final String getTerminolgy(Entry ip) {
			final String term;
			// Any value other than coaching_kata or mentoring, including the empty default for a
			// missing property, maps to classic.
			switch (SimpleProperties.loadString(ip.getProperties(), "ci_ip_terminology", "")) {
			case "coaching_kata":
				term = "coaching_kata";
				break;
			case "mentoring":
				term = "mentoring";
				break;
			default:
				term = "classic";
				break;
			}
			return term;
		}

		/**
		 * ip_commitment and task share the commitment term and im maps to milestone; any other
		 * class, or no class, yields null.
		 */
		private final String getTermName() {
			EntryClass ec = getEntryClass();

			if (ec == null)
				return null;
			else {
				switch (ec.getName()) {
				case "ip_issue":
					return "issue";
				case "ip_session":
					return "session";
				case "ip_commitment":
				case "task":
					return "commitment";
				case "im":
					return "milestone";
				default:
					return null;
				}
			}
		}

		/**
		 * Hidden (0) without an IP or without reclassify permission on the IP's project; otherwise
		 * the inherited mode decides.
		 */
		@Override
		public final int showToolMode() {
			Entry current = getCurrentIpEntry();

			if (current == null)
				return 0;
			else if (context.getSecurityManager().checkReclassifyQ(current.getTractionId().getProject()))
				return super.showToolMode();
			else
				return 0;
		}

		/**
		 * Prefers the entry of the current scope and falls back to the view's main entry, which
		 * may itself be null.
		 */
		private final Entry getScopedOrMainEntry() {
			Entry e = context.getCurrentScope().getCurrentEntry();

			if (e == null)
				return context.getTractionView().getMainEntry();
			else
				return e;
		}

		private final Entry getCurrentIpEntry() {
			return IOIPUtil.getIP(getScopedOrMainEntry(), context.getDefaultJournalRequest());
		}
	}

	public NewIPEntry(Configuration config) {
		super(config);
	}

	public ViewActionDisplay createActionDisplay(Context context) {
		return new NewIPEntryDisplay(context);
	}

	protected final boolean supportsViewBasedEntryCreation() {
		return false;
	}
}
