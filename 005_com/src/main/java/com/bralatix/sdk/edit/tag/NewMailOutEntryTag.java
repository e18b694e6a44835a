package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Loads a {@link NewMailOutEntry}.
 * <p/>
 * There are several cases handled:
 * <ul>
 * <li>If there is a current content being viewed and scoping is enabled a new
 * {@link NewMailOutEntry} targeting that content is created.</li>
 * <li>Otherwise a <code>NewMailOutEntry</code> targeting
 * explicitly named targets is created.
 * </ul>
 */
public class NewMailOutEntryTag extends NewMailEntryTag<NewMailOutEntry> {
	
	/**
	 * A comma separated list of IDs to include.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_IDS = "edit.email.include.ids";
	
	/**
	 * A comma separated list of IDs to exclude from related content. The IDs may
	 * or may not be included themselves.
	 */
	public static final String VAR_EDIT_EMAIL_EXCLUDE_RELATED_IDS = "edit.email.excluderelated.ids";

	/**
	 * The preview text for the email-entry.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_PREVIEW = "edit.email.include.preview";
	
	/**
	 * Boolean, true if labels should be included.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LABELS = "edit.email.include.labels";
	/**
	 * Boolean, true if the labels included control should be displayed (<code>emailarticles_includelabels_display</code>).
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_LABELS_DISPLAY = "edit.email.include.labels.display";
	
	
	/**
	 * Boolean, true if related content should be included.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_RELATED = "edit.email.include.related";
	
	/**
	 * Boolean, true if the controls to control whether related content is included (<code>emailarticles_includerelated_display</code>).
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_RELATED_DISPLAY = "edit.email.include.related.display";
	
	/**
	 * Int, the ordinal of the metadata header volume.
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME = "edit.email.include.metadatavolume";
	
	/**
	 * Boolean, true if the interface to set the header volume should be shown (<code>emailarticles_includeheaders_display</code>).
	 */
	public static final String VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME_DISPLAY = "edit.email.include.metadatavolume.display";
	
	/**
	 * Boolean, true if the message should be logged.
	 */
	public static final String VAR_EDIT_EMAIL_LOG_MESSAGE = "edit.email.logmessage";
	
	/**
	 * Boolean, true the message logging control should be shown (<code>emailarticles_logcontent_display</code>).
	 */
	public static final String VAR_EDIT_EMAIL_LOG_MESSAGE_DISPLAY = "edit.email.logmessage.display";
	
	/**
	 * Boolean, true if the user is allowed to log the message.
	 */
	public static final String VAR_EDIT_EMAIL_CAN_LOG_MESSAGE = "edit.email.canlogmessage";
	
	/**
	 * Boolean, true if the message format control should be shown (emailarticles_format_display).
	 */
	public static final String VAR_EDIT_EMAIL_FORMAT_DISPLAY = "edit.email.format.display";
	
	/**
	 * Wraps the preview in a Supplier so the possibly costly preview is computed only when the
	 * scope variable is read, not when it is set.
	 */
	private static final Supplier<String> getEmailContentPreviewValue(final NewMailOutEntry mailOut) {
		return new Supplier<String>() {
			
			@Override
			public final String toString() {
				// Readable label for logs and debugging; it does not compute the preview.
				return "content preview for " + mailOut;
			}
			
			@Override
			public final String get() {
				return mailOut.getEmailContentPreview();
			}
			
		};
	}
	
	/**
	 * Maps a target's project to the project its comments default to, used to pick where a logged
	 * message is posted; the result may be null.
	 */
	private static final Function<Project,Project> project2moderation(final Context context) {
		return new Function<Project,Project>() {
			
			@Override
			public final String toString() {
				return "project-to-moderation-project";
			}
			
			@Override
			public final Project apply(Project project) {
				return project.getDefaultProjectForComments(context);
			}
		};
	}
	
	@Override
	public final NewMailOutEntry getCurrent(Scope activeScope) {
		return activeScope.getCurrent(NewMailOutEntry.class);
	}

	@Override
	protected final NewEntryLoadAttempt tryToSetUpNewEntry(Scope activeScope,
			EditFormData formData) {
		
		// Creation and both modification passes share one try, so a failure in any of them yields
		// a failed load attempt instead of a partly set-up entry.
		try {
			final NewMailOutEntry newMailOutEntry = getNewMailOutEntry(activeScope, formData);
			modifyNewEntryCommon(activeScope, formData, newMailOutEntry);
			this.modifyNewEntry(activeScope, formData, newMailOutEntry);
			return new SuccessfulNewEntryLoadAttempt(newMailOutEntry);
		} catch (AuthenticationException e) {
			onDenied(activeScope, e);
			return new FailedNewEntryLoadAttempt(e);
		} catch (RuntimeException e) {
			return new FailedNewEntryLoadAttempt(e);
		}
		
	}

	/**
	 * A project is resolved through the normal rules only when the message will be logged;
	 * otherwise the raw form project, possibly null, is used.
	 */
	@Override
	protected Project getPostProject(Scope activeScope, EditFormData formData) {
		//if the message is going to be logged, a project needs to be set
		if (formData.emailLogMessage) {
			return super.getPostProject(activeScope, formData);
		} else {
			return formData.project;
		}
	}

	/**
	 * The entry class only matters for the logged copy, so it is skipped when the message will not
	 * be logged.
	 */
	@Override
	protected final void applyEntryClass(Scope activeScope,
			EditFormData formData, NewMailOutEntry mailOut) {
		//only set entry class if it'll be logged
		if (mailOut.willLogUserSuppliedMessage()) {
			super.applyEntryClass(activeScope, formData, mailOut);
		}
	}

	@Override
	protected final void modifyNewMailEntry(Scope activeScope,
			EditFormData formData, NewMailOutEntry newMailEntry) {
		
		// Each option is applied only when the form submitted it; null keeps the draft's default.
		if (formData.emailIncludeLabels != null) {
			newMailEntry.setIncludeLabels(formData.emailIncludeLabels);
		}
		if (formData.emailedEntriesMetadataVolume != null) {
			newMailEntry.setIncludeMetadataHeaderVolume(formData.emailedEntriesMetadataVolume);
		}
		if (formData.emailIncludeRelated != null) {
			newMailEntry.setIncludeRelated(formData.emailIncludeRelated);
		}
		
	}

	@Override
	protected void modifyScopeForSuccessfulNewMailEntry(Scope activeScope,
			EditFormData formData, NewMailOutEntry newMailOutEntry) {
		
		// The *_display flags come from the user's preferences, not from the draft.
		GetProperty userProps = activeScope.getContext().getPersonal().getPreferences().getProperties();
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_FORMAT_DISPLAY, userProps.getBooleanProperty("emailarticles_format_display"));
		
		// Target IDs are joined with commas, e.g. two targets give "a,b", matching the comma
		// separated format of the scope variable.
		activeScope.setVariable(VAR_EDIT_EMAIL_INCLUDE_IDS, StringUtil.join(newMailOutEntry.getEntriesToSend(), ','));
		activeScope.setVariable(VAR_EDIT_EMAIL_EXCLUDE_RELATED_IDS, StringUtil.join(newMailOutEntry.getEntriesToExcludeFromRelatedContent(), ','));
		activeScope.setVariable(VAR_EDIT_EMAIL_INCLUDE_PREVIEW, NewMailOutEntryTag.getEmailContentPreviewValue(newMailOutEntry) );
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LABELS, newMailOutEntry.getIncludeLabels());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LABELS_DISPLAY, userProps.getBooleanProperty("emailarticles_includelabels_display"));
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_RELATED, newMailOutEntry.getIncludeRelated());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_RELATED_DISPLAY, userProps.getBooleanProperty("emailarticles_includerelated_display"));
		// Exposed as the enum ordinal, so reordering the volume enum changes the values pages
		// receive.
		activeScope.putIntProperty(VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME, newMailOutEntry.getIncludeMetadataHeaderVolume().ordinal());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME_DISPLAY, userProps.getBooleanProperty("emailarticles_includeheaders_display"));

		//those that cannot log the message anyway don't care about anything involved with logging
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_CAN_LOG_MESSAGE, activeScope.getContext().getSecurityManager().checkAuthorQ(null));
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_LOG_MESSAGE, newMailOutEntry.willLogUserSuppliedMessage());
		activeScope.putBooleanProperty(VAR_EDIT_EMAIL_LOG_MESSAGE_DISPLAY, userProps.getBooleanProperty("emailarticles_logcontent_display"));
	}

	/**
	 * Clears the include list so a failed load shows nothing to send, then sets one flag naming
	 * why the targets could not be used.
	 */
	@Override
	protected final void modifyScopeForFailure(Scope activeScope,
			EditFormData formData, Exception ex) {
		//We don't list anything to send here to avoid confusing the user.
		activeScope.setVariable(VAR_EDIT_EMAIL_INCLUDE_IDS, "");
		
		//Indicate why the targets could not be set up.
		if (ex instanceof InvalidTargetMessageException) {
			activeScope.putBooleanProperty("edit.invalidtarget", true);
		} else if (ex instanceof NoTargetMessageException ) {
			activeScope.putBooleanProperty("edit.notarget", true);
		} else if (ex instanceof TargetErasedMessageException ) {
			activeScope.putBooleanProperty("edit.erased", true);
		} else if (ex instanceof IneligibleTargetMessageException) {
			//For the email-out entry tag we don't currently make a distinction.
			activeScope.putBooleanProperty("edit.erased", true);
		}		
	}

	@Override
	protected final String getDisplayTargetText(NewMailOutEntry emailEntry) {
		return getDefaultDisplayTargetText(emailEntry.getEntriesToSend());
	}

	/**
	 * When scoped to a current entry, exposes its original ID as the edit_email_entries request
	 * property; null when there is no such target.
	 */
	@Override
	protected GetProperty getCustomRequestProperties(Scope activeScope) {
		TractionId id = this.getCustomEmailOutTarget(activeScope);
		if (id == null) {
			return null;
		} else {
			return SimpleProperties.asGetProperty(ImmutableMap.of("edit_email_entries", id.getName()), "custom email out properties");
		}
	}

	@Override
	protected final boolean includeLinksDislpay(Scope activeScope, EditFormData formData, NewMailOutEntry newMailEntry) {
		return activeScope.getContext().getPersonal().getPreferences().getProperties().getBooleanProperty("emailarticles_includelinks_display");
	}
	
	@Override
	protected final void setCurrent(Scope scope, NewMailOutEntry newEntry) {
		scope.setCurrent(NewMailOutEntry.class, newEntry);
		
	}

	// ==========================================
	// Target ID Handling
	//
	
	/**
	 * Get the target that is to be used in the sent email entry.
	 * 
	 * @param activeScope
	 *            the active scope
	 * @return the id to target, and could be null.
	 */
	private final TractionId getCustomEmailOutTarget(Scope activeScope) {
		// Uses the original ID of the current entry, so the email targets that entry's original
		// ID.
		if (useCurrentlyScopedTarget(activeScope)) {
			final Entry current = activeScope.getCurrentEntry();
			if (current != null) {
				return current.getOriginalId();
			}
		}
				
		return null;
	}
	
	/**
	 * Scoped mode needs a current entry and fails otherwise; unscoped mode takes targets from the
	 * form's include IDs.
	 */
	private final NewMailOutEntry getNewMailOutEntry(Scope activeScope,
			EditFormData formData) throws AuthenticationException {
		
		if (useCurrentlyScopedTarget(activeScope)) {
			return getNewMailOutEntryForCurrentEntry(activeScope, formData);
		} else {
			return getNewMailOutEntryDefault(activeScope, formData);
		}
		
	}

	private final NewMailOutEntry getNewMailOutEntryForCurrentEntry(Scope activeScope, EditFormData formData) throws AuthenticationException {
		final Entry entry = activeScope.getCurrentEntry();
		if (entry != null) {
			final Context context = activeScope.getContext();
			final Set<TractionId> targetIds = ImmutableSet.of(entry.getOriginalId());
			
			return context.getSdkFactory().createNewMailOutEntry(targetIds, getPostProject(activeScope, formData, targetIds), 
					context, shouldLogMessage(activeScope, formData), getOmitEntryIdsFromRelated(activeScope, formData));
		}
		
		// Thrown as a runtime exception, so tryToSetUpNewEntry reports it as a failed load.
		throw new MessageException("No current item or entry.");
	}

	private final NewMailOutEntry getNewMailOutEntryDefault(Scope activeScope,
			EditFormData formData) throws AuthenticationException {
		// The false argument is passed through to getTargets unchanged.
		final Set<TractionId> targetIds = this.getTargets(activeScope, formData.emailOutIncludeIds, false);
		
		final Context context = activeScope.getContext();
		return context.getSdkFactory().createNewMailOutEntry(targetIds, getPostProject(activeScope, formData, targetIds), context, 
				shouldLogMessage(activeScope, formData), getOmitEntryIdsFromRelated(activeScope, formData));
	}
	
	/**
	 * An explicit or inherited selection wins; a default is chosen only on the first load, so a
	 * user who cleared the project on submit keeps none.
	 */
	private final Project getPostProject(Scope activeScope,
			EditFormData formData, Set<TractionId> targetIds) {
		Project selectedProject = getPostProject(activeScope, formData);
		if (selectedProject != null) {
			return selectedProject;
		}
		
		// Nothing was selected explicitly; on the first load, default to the
		// first moderation project of the targets that the user can author in
		if (formData.processed) {
			return null;
		} else {
			final Context context = activeScope.getContext();
			final TractionSecurityManager security = context.getSecurityManager();
			// Picks the first target project whose comment project exists and in which the user
			// may author; null if none qualify, leaving the entry unlogged to a project.
			@SuppressWarnings("unchecked")
			final Project matchingProject = TractionId.getProjects(targetIds).stream()
				.map(project2moderation(context))
				.filter(Objects::nonNull)
				.filter(security::checkAuthorQ)
				.findFirst()
				.orElse(null);
			return matchingProject;
		}
	}

	/**
	 * Never returns null; absent exclusions become an empty set.
	 */
	private final Set<TractionId> getOmitEntryIdsFromRelated(Scope activeScope, EditFormData formData) {
		if (formData.emailOutExcludeIds == null) {
			return ImmutableSet.of();
		} else {
			return formData.emailOutExcludeIds;
		}
	}

	/**
	 * Logging is honoured only when requested and the user passes the author check; otherwise the
	 * message is not logged.
	 */
	private final boolean shouldLogMessage(Scope activeScope, EditFormData formData) {
		if (formData.emailLogMessage) {
			return activeScope.getContext().getSecurityManager().checkAuthorQ(null);
		} else {
			return false;
		}
	}
	
	/**
	 * A single target uses that entry's title; multiple targets, or a failure loading the single
	 * one, fall back to a generic localised title.
	 */
	private final String getDefaultSubject(Scope scope, EditFormData formData, NewMailOutEntry mailOutEntry) {
		final Set<TractionId> sendIds = mailOutEntry.getEntriesToSend();
		if (sendIds.size() == 1) {
			final TractionId id = sendIds.iterator().next();
			try {
				final JournalRequest jrequest = scope.getContext().createCleanJournalRequest();
				// Loads only at the 't' volume, which is enough to read the title.
				jrequest.setVolume('t');
				return scope.getContext().getJournal().getEntry(id, jrequest).getTitleText();
			} catch (Exception e) {
				// Any load failure is logged and falls through to the generic title rather than
				// failing.
				Debug.logWarning(Debug.sendmail, e, "Failed to load entry " + id + " to get title for subject");
			}
		}
		return i18n.core("mailhandler_mulitple_entries_message_title");
	}
}
