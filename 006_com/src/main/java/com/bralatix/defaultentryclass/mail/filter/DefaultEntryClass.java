package com.bralatix.defaultentryclass.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.mail.input.ThreadReplyRouter;

import java.io.PrintWriter;

import tsi.config.ConfigurationManager;

/**
 * An entry mail filter that will set the entry class of new entries to the 
 * configured default for the chosen space unless a specific entry class is
 * provided otherwise. 
 * <p>
 * It only acts if we have a space routed for the entry and an entry class
 * has not already been determined - such as through the specification of a
 * custom entry type name from the subject. 
 * <p>
 * This filter also performs no action for replies.
 */
public final class DefaultEntryClass extends MailFilter {

	@Override
	public final boolean validateConfiguration(final Configuration config, final PrintWriter error) {
		// Always reports false; the filter needs no configuration of its own.
		return false;
	}

	/**
	 * See class doc.
	 */
	@Override
	public final void process(final FilterContext context, final IncomingMessage entry) throws SubmitException {
		// Replies, comments and custom entry types are left alone so a routed thread keeps the
		// class its target dictates.
		if (!isNonReplyNormalEntry(context, entry)) {
			Debug.mailfilter.println("[DefaultEntryClass] this entry is already a reply or comment.");
			return;
		}
		
		final NewEntry ne = entry.getNewEntry();
		
		final Project proj = ne.getProject();
		// Without a space there are no settings to read a default from, so nothing is changed.
		if (proj == null) {
			Debug.mailfilter.println("[DefaultEntryClass] no space chosen yet for this entry.");
			return;
		}
		
		final EntryClass useClass = getUseEntryClass(context, proj);
		// A missing or default-class setting means there is nothing to apply for this space.
		if (useClass != null && !useClass.isDefault()) {
			final EntryClass existingClass = ne.getEntryClass();
			// A class chosen earlier, e.g. from the subject, wins over the space default.
			if (!existingClass.isDefault()) {
				Debug.mailfilter.println("[DefaultEntryClass] this entry already has the non-default entry class of ", 
						existingClass.getName(), ".");
				return;
			}
			setEntryClass(context, entry, useClass);
		} else {
			Debug.mailfilter.println("[DefaultEntryClass] not applying default entry class for entries routed to the ", 
						proj.getName(), "space.");
		}
	}

	/**
	 * Returns true if neither this mail nor entry suggests that it is a reply or comment.
	 */
	private final boolean isNonReplyNormalEntry(final FilterContext context, final IncomingMessage entry) {
		// Checked on the mail headers first, before the new entry is consulted.
		if (ThreadReplyRouter.getReplyTarget(context.getHeaders(), Debug.mailfilter).isValid()) {
			return false; // this mail is a reply
		}
		
		final NewEntry ne = entry.getNewEntry();
		if (ne.getCommentTarget() != null) {
			return false;
		}
		
		// A custom entry type name means the class was already picked explicitly.
		if (ne.getEntryClass().getCustomEntryTypeName() != null) {
			return false; // custom entries are not eligible.
		}
		
		return true;
	}

	/**
	 * Returns our entry class from the proj's settings if it names a valid entry class,
	 * null otherwise.
	 */
	private final EntryClass getUseEntryClass(final FilterContext fc, final Project proj) {
		// An absent setting yields the empty name; whatever the lookup returns for it, null or a
		// default class, leads process to skip.
		final String name = SimpleProperties.loadString(proj.getSettings(fc.getContext()), "defaultentryclass_name", "");
		return ConfigurationManager.getEntryClasses().getEntryClass(name);
	}

	/**
	 * Sets the entry's entry class to the use class.
	 */
	private final void setEntryClass(final FilterContext context, final IncomingMessage entry, final EntryClass useClass) {
		// The new entry is read as a received-mail entry so its class can be set.
		final NewReceivedMailEntry ne = entry.getNewEntry();
		ne.setEntryClass(useClass);
		Debug.mailfilter.println("[DefaultEntryClass] setting this entry's EntryClass to ", useClass, 
				" (", ne.getProject().getName(), " space).");
	}
}
