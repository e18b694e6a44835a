package com.bralatix.search.shared.modifier;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.AbstractIndexingModifier;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;

import java.io.PrintWriter;

/**
 * Augments Goal, Milestone and Task entries with extra fields.
 * 
 * Goal: adds "duedate", "ownerid" and "memberid"
 * 
 * Milestone: adds "duedate" and "projectid" -- the fqid of the owning goal
 * 
 * Task: adds "milestoneid" and "projectid" -- the fqids of the owning
 * milestone and goal, computed from the entries
 * 
 * Task: adds "assigneeid" -- the userid of each assignee; there is no user
 * mapping done here, we leave that up to the search server.
 * 
 * Task: adds "duedate", "startdate", "estimate" and "duration" when present.
 */
public final class PMEntrySpecialFields extends AbstractIndexingModifier {

	/**
	 * Returns false for every configuration without writing to the error stream.
	 */
	@Override
	public final boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		return false;
	}

	@Override
	protected final void applyToEntry(Entry entry,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		// Each entry matches at most one branch, checked in this order; other entry kinds get no
		// extra fields.
		if (entry.isGoal()) {

			this.applyToGoal(entry, indexingDocument);

		} else if (entry.isMilestone()) {

			this.applyToMilestone(entry, indexingDocument);

		} else if (entry.isTask()) {

			this.applyToTask(entry, indexingDocument);

		} else if (entry.isEvent()) {

			this.applyToEvent(entry, indexingDocument);

		}
	}

	private final void applyToGoal(Entry entry,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		UTCDisplayDate due = entry.getDueDate();
		if (due != null) {
			// Dates are indexed as the adjusted date, and the field is omitted entirely when the
			// goal has no due date.
			indexingDocument.setField("duedate", due.getAdjustedDate());
		}

		UserIterator iter = entry.getOwners().getAll();
		while (iter.hasNext()) {
			// Owner and member ids are appended one value per user, so a goal with no owners or
			// members gets no such field.
			indexingDocument.addToField("ownerid", iter.next().getId());
		}

		UserIterator iterMembers = entry.getMembers().getAll();
		while (iterMembers.hasNext()) {
			indexingDocument.addToField("memberid", iterMembers.next().getId());
		}

	}

	private final void applyToMilestone(Entry entry,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		UTCDisplayDate due = entry.getDueDate();
		if (due != null) {
			indexingDocument.setField("duedate", due.getAdjustedDate());
		}

		// The owning goal is looked up through the default journal request of the indexing
		// context; a milestone with no goal gets no "projectid".
		Entry proj = entry.getOwningGoal(indexingDocument
				.getIndexingContext().getContext().getDefaultJournalRequest());
		if (proj != null) {
			indexingDocument.setField("projectid", proj.getTractionId()
					.getFqid());
		}

	}

	private final void applyToTask(Entry entry,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		Context context = indexingDocument.getIndexingContext().getContext();

		UTCDisplayDate due = entry.getDueDate();
		UTCDisplayDate start = entry.getStartDate();

		// Milestone and goal are resolved independently, so a task may get "projectid" without
		// "milestoneid" or the reverse.
		Entry milestone = entry.getOwningMilestone(context
				.getDefaultJournalRequest());
		if (milestone != null) {
			indexingDocument.setField("milestoneid", milestone.getTractionId()
					.getFqid());
		}

		Entry proj = entry.getOwningGoal(context.getDefaultJournalRequest());
		if (proj != null) {
			indexingDocument.setField("projectid", proj.getTractionId()
					.getFqid());
		}

		UserIterator iter = entry.getAssignees().getAll();
		while (iter.hasNext()) {
			// Only raw user ids are stored here; mapping them to users is left to the search
			// server.
			indexingDocument.addToField("assigneeid", iter.next().getId());
		}

		//
		// Only add a field if the field is actually present

		if (due != null) {
			indexingDocument.setField("duedate", due.getAdjustedDate());
		}

		if (start != null) {
			indexingDocument.setField("startdate", start.getAdjustedDate());
		}

		// get estimate if present as a double
		String prop_short_estimate = entry.getProperties()
				.getProperty("estimate");
		if (prop_short_estimate != null) {
			// A value that does not parse as a double is indexed as 0.0 rather than skipped, so a
			// bad estimate still produces the field.
			double estimate = NativeTypeConversion.string2double(
					prop_short_estimate, 0.0);
			indexingDocument.setField("estimate", estimate);
		}

		// get duration if present as a double
		String prop_short_duration = entry.getProperties()
				.getProperty("duration");
		if (prop_short_duration != null) {
			// Same rule as estimate: an unparseable duration is indexed as 0.0.
			double duration = NativeTypeConversion.string2double(
					prop_short_duration, 0.0);
			indexingDocument.setField("duration", duration);
		}

	}

	/**
	 * Events are dispatched here but gain no extra fields.
	 */
	private final void applyToEvent(Entry entry,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {
	}

}
