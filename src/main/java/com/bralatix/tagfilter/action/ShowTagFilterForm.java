/*
 * Adds a toolbar tool that opens the "tagfilter" form in a navigation dialog through the GWT
 * "form" action instead of a server-side handler. The inner Display decides where the tool shows:
 * only on "cat" or "addcatpresent" views whose URL has a non-blank cat and whose default journal
 * request has a non-null only project. When the tool is launched, setGwtActionProperties passes
 * the form name, the current URL, the dialog type, a title listing the URL's tags and a default
 * project to the client form.
 */
package com.bralatix.tagfilter.action;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.AbstractFormLauncherViewAction;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ShowTagFilterForm extends AbstractFormLauncherViewAction {
	/**
	 * Key for the current view URL in the action properties; TagFilterForm reads a form property
	 * of the same name, "url".
	 */
	public static final String GWT_ACTION_PROP_NAME_URL = "url";

	/**
	 * Name of the tag filter form.
	 */
	public static final String FORM_NAME_TAGFILTER = "tagfilter";

	public ShowTagFilterForm(Configuration config) {
		super(config);
	}

	@Override
	public final boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		return false;
	}

	@Override
	public final ViewActionDisplay createActionDisplay(Context context) {
		return new Display(context);
	}

	@Override
	public final ViewActionHandler createActionHandler(Context context) {
		// No handler is provided for this action, so any caller asking for one gets
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	private final class Display extends AbstractFormLauncherDisplay {
		private Display(Context context) {
			super(context);
		}

		@Override
		public final boolean showForView() {
			switch (context.getOriginalUrl().getType()) {
			case "cat":
			case "addcatpresent":
				// Both conditions must hold, so a "cat" view with a blank cat, or one without an
				// only project, hides the tool.
				return StringUtils.isNotBlank(context.getOriginalUrl().getCat()) &&
						(context.getDefaultJournalRequest().getOnlyProject() != null);
			}
			return false;
		}

		@Override
		public final boolean showForEntries() {
			return false;
		}

		@Override
		public final boolean showForItems() {
			return false;
		}
		
		@Override
		public final int showToolMode() {
			// Mode 2 when showForView is true and 0 otherwise, so the tool's visibility always
			// follows the same view test.
			return showForView() ?
					2 :
					0;
		}

		@Override
		public final boolean getUseGwtAction() {
			return true;
		}

		@Override
		public final String getGwtActionKey() {
			return "form";
		}

		@Override
		public final String getToolDisplayName() {
			return "Filter Tags";
		}

		@Override
		protected void setGwtActionProperties(GetPutProperty gwtActionProps) {
			SimpleProperties.saveString(gwtActionProps, "form", FORM_NAME_TAGFILTER);
			SimpleProperties.saveString(gwtActionProps, GWT_ACTION_PROP_NAME_URL, context.getOriginalUrl().toString());
			SimpleProperties.saveString(gwtActionProps, "dialogType",
					FormDialogType.NAVIGATION.getGwtFormDialogTypeActionPropertyValue());

			//Validate the request
			String cat = context.getOriginalUrl().getCat();
			// These checks use the same messages as TagFilterForm.onBeforeCreateSources, so a bad
			// view fails at launch rather than when the form opens.
			if (StringUtils.isBlank(cat)) {
				throw new MessageException("No tags for tag view.");
			}
			Set<? extends LabelName> labelNames = context.getOriginalUrl().getLabelNames();
			if (labelNames == null || labelNames.isEmpty()) {
				throw new MessageException("Failed to resolve main tag for this tag filter form.");
			}
			// For labels displayed as alpha and beta, the title becomes "Tag Filter: alpha, beta",
			// in the copied set's iteration order.
			gwtActionProps.putProperty("title",
					getTitle(ImmutableSet.copyOf(labelNames)));
			
			//Use the context's only project as default if there is one
			Project onlyProject = context.getDefaultJournalRequest().getOnlyProject();
			if (onlyProject != null) {
				// Stored under the form defaults by project key, so the form starts with the
				// view's project selected.
				getGwtActionPropertiesFormDefaults(gwtActionProps).putProperty("default_proj", onlyProject.getKey());
			}
		}

		private final String getTitle(final Set<LabelName> labelNames) {
			return "Tag Filter" + ": " +
					FormUtil.join(getLabelNameStringIterable(labelNames), ", ");
		}

		private final Iterable<?> getLabelNameStringIterable(final Set<LabelName> labelNames) {
			return new Iterable<String>() {
				@Override
				public final Iterator<String> iterator() {
					// Each iteration maps the labels to display names again, resolved against the
					// current default journal request.
					return labelNames.stream().map(l -> l.getDisplayName(context.getDefaultJournalRequest())).iterator();
				}
			};
		}
	}
}
