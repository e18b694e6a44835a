/*
 * View action that offers a link to create an IP entry, optionally tied to a waiting IO entry,
 * another trigger entry, or a target entry taken from the current scope or view. The creation
 * trigger type and the target flag are fixed from configuration at construction, while quick is
 * reread on each call. The inner NewIPDisplay decides visibility in showToolMode and builds the
 * link title and GWT action properties. It then chooses between the setup form and the normal
 * form, depending on whether a template id is found from a newentrylink token or from the quick
 * template.
 */
package com.bralatix.cisystem.view.action;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.AbstractFormLauncherViewAction;
import com.bralatix.view.action.NewArticle;
import com.tractionsoftware.commons.util.ObjectsUtil;

public class NewIP extends NewArticle {

	public static final String PROPERTY_NAME_QUICK = "quick";
	public static final String PROPERTY_NAME_CREATION_TRIGGER_TYPE = "creation_trigger_type";
	public static final String PROPERTY_NAME_TARGET_CURRENT_ENTRY = "target_current_entry";
	/**
	 * Entry-class configuration key naming the setup form factory; getSetupFormFactory falls back
	 * to ip_setup when it is absent.
	 */
	public static final String ENTRY_CLASS_PROP_NAME_SETUP_FORM_FACTORY = "setup_form";

	/**
	 * Token attribute holding the template's fqid as a long.
	 */
	private static final String TOKEN_ATTRIBUTE_NAME_NEWENTRY_LINK_TEMPLATE_FQID = "newentrylink_template_id_fqid";

	// fields
	private final IOIPUtil.IPCreationTriggerType creationTriggerType;
	private final boolean targetCurrentEntry;

	// statics
	public static final TractionId getTemplateFromNewEntryToken(Context context) {
		// Only a token named newentrylink carries a template; any other token, or no token at all,
		// yields null.
		Token t = SDLTokenRenderer.getCurrentToken(context.getCurrentScope());

		if (t == null)
			return null;
		else if (!"newentrylink".equals(t.getName()))
			return null;
		else {
			// the token matched - pull the template out of the token
			long fqid = t.getLongProperty(TOKEN_ATTRIBUTE_NAME_NEWENTRY_LINK_TEMPLATE_FQID, Long.MIN_VALUE);

			// A missing attribute gives Long.MIN_VALUE; the created id is returned only when
			// isValid holds, otherwise null.
			TractionId tid = context.getSdkFactory().createTractionId(fqid);

			return tid.isValid() ? tid : null;
		}
	}

	/**
	 * Parses creation_trigger_type into the enum, passing NONE as the default.
	 */
	protected final static IOIPUtil.IPCreationTriggerType loadCreationTriggerType(GetProperty props) {
		return ObjectsUtil.enumFromString(IOIPUtil.IPCreationTriggerType.class, props.getProperty(PROPERTY_NAME_CREATION_TRIGGER_TYPE), IOIPUtil.IPCreationTriggerType.NONE);
	}

	protected class NewIPDisplay extends NewArticleDisplay {
		protected NewIPDisplay(Context context) {
			super(context);
		}
		/**
		 * Returns 0 (hidden) when the class is not an IP class, or when IO_IMPLEMENT or
		 * OTHER_TRIGGER finds no matching entry or the user can't author. It also returns 0 when
		 * no template source exists, and -1 otherwise; any other trigger type skips the entry
		 * check.
		 */
		@Override
		public final int showToolMode() {
			if (!IOIPUtil.isIPEntryClass(getEntryClass())) {
				return 0;
			}

			switch (getCreationTriggerType()) {
			case IO_IMPLEMENT:
				Entry e = getIOEntry();

				if (null == e || !canCreateImplementingEntry())
					return 0;
				else
					break;

			case OTHER_TRIGGER:
				Entry other = getOtherTriggerEntry();

				if (null == other || !canCreateImplementingEntry())
					return 0;
				else
					break;

			default:
				break;
			}
			// Template sources are tried in order: token, then the quick template when quick is
			// set; a non-quick action instead needs the class to have any IP templates.
			if (getTemplateFromNewEntryToken() != null) {
				// there is always a token && template
				return -1;
			} else if (isQuick()) {
				if (getQuickIpTemplateId() != null) {
					return -1;
				} else
					return 0;
			} else if (IOIPUtil.hasIPTemplates(context, getEntryClass())) {
				return -1;
			} else
				return 0;
		}

		/**
		 * Title order: the IO implementation title when IO_IMPLEMENT finds a waiting IO entry,
		 * then the target title when targeting applies, else the class's standard new-entry text;
		 * OTHER_TRIGGER gets no title of its own here.
		 */
		@Override
		public final String getToolDisplayName() {
			switch (getCreationTriggerType()) {
			case IO_IMPLEMENT:
				Entry e = getIOEntry();

				if (e != null) {
					return getFormTitleForIOImplementation(e);
				} else
					break;

			default:
				break;
			}

			Entry target = getTargetEntry();
			if (target != null) {
				return getFormTitleForTarget(target);
			} else // just use the standard new entry link text
				return getEntryClass().getNewEntryLinkText();
		}

		@Override
		protected EntryClass getEntryClass() {
			return NewIP.this.getEntryClass(context);
		}

		/**
		 * Stores at most one related entry's fqid, under io, ci_innovation_trigger or
		 * ci_ip_target, with a matching title. The target is tried only when no trigger entry was
		 * found, so a trigger's title is never replaced by the target's.
		 */
		@Override
		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
			super.modifyNormalGwtActionProperties(gwtActionProps);

			Entry triggerOrTarget = null;

			switch (getCreationTriggerType()) {
			case IO_IMPLEMENT:
				Entry e = getIOEntry();

				if (e != null) {
					SimpleProperties.saveLong(gwtActionProps, "io", e.getOriginalId().getFqid());

					gwtActionProps.putProperty("title", getFormTitleForIOImplementation(e));

					triggerOrTarget = e;
				}
				break;

			case OTHER_TRIGGER:
				Entry t = getOtherTriggerEntry();

				if (t != null) {
					SimpleProperties.saveLong(gwtActionProps, "ci_innovation_trigger", t.getOriginalId().getFqid());

					gwtActionProps.putProperty("title", getFormTitleForQMTaskFollowUp(t));

					triggerOrTarget = t;
					// The subclass hook runs after the trigger id and title are saved, so an
					// override can replace either.
					modifyNormalGwtActionPropertiesForOtherTrigger(gwtActionProps, t);
				}
				break;

			default:
				break;
			}

			if (null == triggerOrTarget) {
				Entry target = getTargetEntry();
				if (target != null) {
					SimpleProperties.saveLong(gwtActionProps, "ci_ip_target", target.getOriginalId().getFqid());
					gwtActionProps.putProperty("title", getFormTitleForTarget(target));
					triggerOrTarget = target;
				}
			}

			// if the main entry is the trigger or the target - set onsave to rv
			if (triggerOrTarget != null) {
				// onsave=rv is set only when the view's main entry is a version of the same entry
				// as the trigger or target.
				Entry main = context.getTractionView().getMainEntry();

				if (main != null && main.isVersionOfSameEntry(triggerOrTarget)) {
					gwtActionProps.putProperty("onsave", "rv");
				}
			}

			// setup for token/quick for templates
			setTemplateId(gwtActionProps);
		}

		protected void modifyNormalGwtActionPropertiesForOtherTrigger(GetPutProperty gwtActionProps, Entry e) {
			// hook for subclasses
		}

		/**
		 * With a template from a token or the quick setting, the inherited form is used; otherwise
		 * the configured setup form, falling back to the inherited one when the lookup gives null.
		 */
		@Override
		protected final FormFactory getFormFactory() {
			if (getTemplateId() != null)
				return super.getFormFactory();
			else {
				FormFactory ff = getSetupFormFactory();

				if (ff == null)
					return super.getFormFactory();
				else
					return ff;
			}
		}

		/**
		 * Without a template and not quick, the dialog opens as FORM_SETUP; a quick action lacking
		 * a template still uses the inherited dialog type.
		 */
		@Override
		protected final AbstractFormLauncherViewAction.FormDialogType getFormDialogType() {
			if (getTemplateId() == null && !isQuick())
				return AbstractFormLauncherViewAction.FormDialogType.FORM_SETUP;
			else
				return super.getFormDialogType();
		}

		/**
		 * Requires both the general author check and the class's own canAuthor, each called with a
		 * null argument.
		 */
		private final boolean canCreateImplementingEntry() {
			return context.getSecurityManager().checkAuthorQ(null) && getEntryClass().canAuthor(context, null);
		}

		/**
		 * Returns the scope or view entry only when its implementor status is WAITING.
		 */
		private final Entry getIOEntry() {
			Entry e = getEntryFromScopeOrView();

			IOIPUtil.IOImplementorWithStatus ipws = IOIPUtil.getImplementorWithStatus(e);

			if (IOIPUtil.EntryIOImplementedStatus.WAITING.equals(ipws.status))
				return e;
			else
				return null;
		}

		private final Entry getOtherTriggerEntry() {
			Entry e = getEntryFromScopeOrView();

			if (e == null)
				return null;
			else if (IOIPUtil.canBeIPTrigger(getEntryClass(), e))
				return e;
			else
				return null;
		}

		/**
		 * Null unless target_current_entry is configured and the current entry can be an IP target
		 * for this class.
		 */
		private final Entry getTargetEntry() {
			if (!targetCurrentEntry())
				return null;

			Entry e = getEntryFromScopeOrView();

			if (e == null)
				return null;
			else if (IOIPUtil.canBeIPTarget(getEntryClass(), e))
				return e;
			else
				return null;
		}

		private final boolean isQuick() {
			return NewIP.this.isQuick();
		}

		/**
		 * A null id from getTemplateId is passed on to setTemplate as is.
		 */
		private final void setTemplateId(GetPutProperty gwtActionProps) {
			setTemplate(gwtActionProps, getTemplateId(), false);
		}

		/**
		 * A null result is what sends getFormFactory and getFormDialogType down the setup-form
		 * path.
		 */
		protected final TractionId getTemplateId() {
			// first check if a token
			TractionId tid = getTemplateFromNewEntryToken();
			if (tid != null)
				return tid;
			else {
				// then quick if set
				if (isQuick()) {
					return getQuickIpTemplateId();
				} else
					return null;
			}
		}

		private final TractionId getTemplateFromNewEntryToken() {
			return NewIP.getTemplateFromNewEntryToken(context);
		}

		private final TractionId getQuickIpTemplateId() {
			return IOIPUtil.getQuickIpTemplateId(context, getEntryClass());
		}

		/**
		 * Reads setup_form from the entry-class configuration, defaulting to ip_setup, and
		 * resolves it through the server's data factory.
		 */
		private final FormFactory getSetupFormFactory() {
			return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
					SimpleProperties.loadString(getEntryClass().getConfiguration(), ENTRY_CLASS_PROP_NAME_SETUP_FORM_FACTORY, "ip_setup"));
		}

		private final String getFormTitleForIOImplementation(Entry e) {
			return i18n.msg("@cisystem", "form_default_title_io_implementor", new String[] { getEntryClass().getDisplayName(),
					e.getTractionId().getName() });
		}

		protected String getFormTitleForTarget(Entry t) {
			return i18n.msg("@cisystem", "form_default_title_with_target", new String[] { getEntryClass().getDisplayName(), t.getTractionId().getName() });
		}

		/**
		 * Unlike the other titles, this one is built by string concatenation rather than from an
		 * i18n message.
		 */
		private final String getFormTitleForQMTaskFollowUp(Entry e) {
			return getEntryClass().getDisplayName() + " as Follow-up for " + e.getEntryClass().getDisplayName() + " " + e.getTractionId().getName();
		}

		/**
		 * Reports false for TIP; the two URL methods that follow throw
		 * UnsupportedOperationException if called.
		 */
		protected final boolean useTIP() {
			return false;
		}

        protected final String getTIPNewUrl() {
			throw new UnsupportedOperationException();
		}

		protected final void modifyNormalNewUrl(TractionUrl url) {
			throw new UnsupportedOperationException();
		}
	}

	public NewIP(Configuration config) {
		super(config);

		// Read once here, so changes to these properties apply only to a newly constructed action,
		// unlike quick, which isQuick rereads each time.
		this.creationTriggerType = loadCreationTriggerType(config);
		this.targetCurrentEntry = config.getBooleanProperty(PROPERTY_NAME_TARGET_CURRENT_ENTRY, false);
	}

	public ViewActionDisplay createActionDisplay(Context context) {
		return new NewIPDisplay(context);
	}

	// config property 'quick'
	public final boolean isQuick() {
		return SimpleProperties.loadBoolean(getConfiguration(), PROPERTY_NAME_QUICK);
	}

	public final IOIPUtil.IPCreationTriggerType getCreationTriggerType() {
		return creationTriggerType;
	}

	public final boolean targetCurrentEntry() {
		return targetCurrentEntry;
	}

	/**
	 * Returns false, so view-based creation is turned off for this action.
	 */
	protected final boolean supportsViewBasedEntryCreation() {
		return false;
	}
}
