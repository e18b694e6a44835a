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

import tsi.config.ConfigurationManager;

/** A mail filter to assign a default entry class to new incoming conversations. */
public final class DefaultEntryClass extends MailFilter {
    public DefaultEntryClass(Configuration config) {
        super(config);
    }

    @Override
    public final void process(FilterContext context, IncomingMessage entry) throws SubmitException {
	//if entry is not a normal new conversation or if the entry class is already set to something 
	//non-default then bail.
	if (!isNonReplyNormalEntry(context, entry)) {
	    Debug.mailfilter.println("[DefaultEntryClass] this entry is already a reply or comment.");
	    return;
	}
	NewEntry newEntry = entry.getNewEntry();
	Project project = newEntry.getProject();
	//if project is null then we do not know where the new conversation will be entered yet and should bail, since the default depends on the entry's space.
	if (project == null) {
	    Debug.mailfilter.println("[DefaultEntryClass] no space chosen yet for this entry.");
	    return;
	}
	EntryClass useClass = getUseEntryClass(context, project);
	if (useClass == null || useClass.isDefault()) {
	    Debug.mailfilter.println("[DefaultEntryClass] not applying default entry class for entries routed to the ", project.getName(), " space.");
	    return;
	}
	// Reached only when the project's configured class exists and is non-default, so a class
	// already chosen by an earlier filter or by the sender is never overwritten.
	EntryClass existingClass = newEntry.getEntryClass();
	if (!existingClass.isDefault()) {
	    Debug.mailfilter.println("[DefaultEntryClass] this entry already has the non-default entry class of ", existingClass.getName(), ".");
	    return;
	}
	setEntryClass(context, entry, useClass);
    }

    /** Returns whether the entry is not any kind of reply or comment and also not using a custom EntryType. */
    private final boolean isNonReplyNormalEntry(FilterContext context, IncomingMessage entry) {
	// A message whose headers resolve to a valid reply target joins an existing thread, which
	// keeps its own class, so it is never treated as a new conversation.
	if (ThreadReplyRouter.getReplyTarget(context.getHeaders(), Debug.mailfilter).isValid()) {
	    return false;
	}
	NewEntry newEntry = entry.getNewEntry();
	if (newEntry.getCommentTarget() != null) {
	    return false;
	}
	// A custom entry type on the class counts as a deliberate choice and blocks the default.
	if (newEntry.getEntryClass().getCustomEntryTypeName() != null) {
	    //a custom entry type is already set on this entry.
	    return false;
	}
	return true;
    }

    private final EntryClass getUseEntryClass(FilterContext context, Project project) {
	// A project with no "defaultentryclass_name" setting yields the empty name; whatever lookup
	// returns for it, null or a default class, makes process skip the entry.
	String name = SimpleProperties.loadString(project.getSettings(), "defaultentryclass_name", "");
	return ConfigurationManager.getEntryClasses().getEntryClass(name);
    }

    private final void setEntryClass(FilterContext context, IncomingMessage entry, EntryClass useClass) {
	// Reads the new entry again rather than taking it from process, so the class is set on the
	// entry the message holds now.
	NewReceivedMailEntry newEntry = entry.getNewEntry();
	newEntry.setEntryClass(useClass);
	// The project is non-null here because process returns earlier when none is chosen.
	Debug.mailfilter.println("[DefaultEntryClass] setting this entry's EntryClass to ", useClass, " (", newEntry.getProject().getName(), " space).");
    }
}
