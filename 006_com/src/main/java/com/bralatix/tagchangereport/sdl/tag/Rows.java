package com.bralatix.tagchangereport.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LabelNameTag;
import com.bralatix.sdk.sdl.tag.SimpleIteratorLoopTag;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.tagchangereport.EntryIterator2RowDataIterator;
import com.bralatix.tagchangereport.RowActionType;
import com.bralatix.tagchangereport.RowData;

import core.traction.Engine;

import java.util.Set;

/**
 * <p>
 * Iterates through each journal row from a copy of the current journal. This tag
 * sets the requested entry types of the copied journal to content, comments,
 * single reclassifications and multi reclassifications, and turns off its search
 * and custom filter.
 * </p>
 * 
 * <p>
 * This tag will also fetch any {@link RowData} associated.
 * 
 * <p>
 * The current scope will be the entry of the current row.
 * 
 * <p>
 * This tag sets the following attributes:
 * 
 * <dl>
 * <dt>row.id</dt>
 * <dd>{@link Entry#getTractionId()}.getName()</dd>
 * 
 * <dt>row.date</dt>
 * <dd>{@link Entry#getDate()}</dd>
 * 
 * <dt>row.author</dt>
 * <dd>{@link Entry#getAuthor()}</dd>
 * 
 * <dt>row.userdisplayname</dt>
 * <dd>{@link User#getDisplayName()}</dd>
 * 
 * <dt>row.referenceid</dt>
 * <dd>original id of {@link RowData#getObjectEntry()}</dd>
 * 
 * <dt>row.title</dt>
 * <dd>{@link Entry#getTitleText()}</dd>
 * 
 * <dt>row.actionname</dt>
 * <dd>{@link RowActionType#name()}</dd>
 * 
 * <dt>row.actiondescription</dt>
 * <dd>{@link RowActionType#getDescription()}</dd>
 * 
 * <dt>row.haslabelname</dt>
 * <dd>{@link LabelName} ? {@code true} : {@code false}</dd>
 * 
 * <dt>row.shortlabelname</dt>
 * <dd>{@link LabelName#getShortName()}</dd>
 * 
 * </dl>
 * 
 * @see RowData
 */
public final class Rows extends SimpleIteratorLoopTag<RowData> {

	/**
	 * <p>
	 * Attribute namespace defining the namespace for attributes related to each
	 * journal row.
	 * 
	 * @see #modifyScope(Scope, Iterable, RowData, int)
	 */
	private static final String VAR_NAMESPACE_ROW = SimplePropertyNameMapper.ns("tagchangereport", "row", '.');

	/**
	 * <p>
	 * Simple default entry types for the journal. It is basically the content types
	 * plus the single reclassification and multi reclassification.
	 * 
	 * @see #getJournalRequest(Scope)
	 */
	private static final Set<String> defaultEntryTypes() {
		// A new immutable set per call, so the journal request cannot alter a shared copy.
		return ImmutableSet.of("content", "comment", "singlereclassification", "multireclassification");
	}

	/**
	 * <p>
	 * Returns an iterator that will iterate across each {@link RowData} instance.
	 */
	protected final Iterable<RowData> getValues(Scope scope) {
		CJournalRequest jrequest = getJournalRequest(scope);
		// The supplier builds a fresh iterator on each call, so the loop can iterate more than
		// once, all from the same request.
		return () -> EntryIterator2RowDataIterator.createInitializedInstance(jrequest);
	}

	/**
	 * <p>
	 * Updates the current entry and the current variables defined above.
	 */
	@Override
	protected final void modifyScope(Scope scope, Iterable<? extends RowData> values, RowData data, int loopCounter) {
		Entry source = data.getSubjectEntry();

		// fall back to the visitor user if the author can't be loaded
		User author = source.getAuthor();

		String authorDisplayName;
		try {
			// A null author also lands in the catch, since calling the method throws.
			authorDisplayName = author.getDisplayName();
		} catch (Exception e) {
			// Falls back to the visitor user so the row still renders when the author cannot be
			// resolved.
			author = Engine.atoms.getVisitorUser();
			authorDisplayName = author.getDisplayName();
		}

		// Current user and entry are set before variables so nested tags see this row's subject
		// entry.
		scope.setCurrentUser(author);
		scope.setCurrentEntry(source);

		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "id", '.'), source.getTractionId().getName());
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "date", '.'), source.getDate());
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "author", '.'), author);
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "userdisplayname", '.'), authorDisplayName);

		// Title and reference id come from the object entry, while id, date and author come from
		// the subject entry.
		Entry target = data.getObjectEntry();
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "title", '.'), target.getTitleText());

		RowActionType actionType = data.getActionType();
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "actionname", '.'), actionType.name());
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "actiondescription", '.'),
				actionType.getDescription());

		LabelName labelName = data.getLabelName();
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "haslabelname", '.'),
				NativeTypeConversion.booleanToString(labelName != null));
		// Null clears the current label name, so a previous row's label does not leak into this
		// row.
		LabelNameTag.setCurrentLabelName(scope, labelName);

		String shortName;
		if (labelName == null) {
			shortName = null;
		} else {
			shortName = labelName.getShortName();
		}
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "shortlabelname", '.'), shortName);
		scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, "referenceid", '.'),
				target.getTractionId().getOriginal().getName());
	}

	/**
	 * <p>
	 * Clones the current journal and sets its filters for the change report.
	 */
	private final CJournalRequest getJournalRequest(Scope scope) {
		// Copy first so these changes never alter the scope's own journal request.
		JournalRequest jrequest = scope.getCurrentJournalRequest().copy();

		// Search and custom filter are turned off so the report sees every entry of the chosen
		// types.
		jrequest.setSearchActive(false);
		jrequest.setCustomFilter(null);

		jrequest.setVolume('t');
		jrequest.setRequestedEntryTypes(defaultEntryTypes());
		jrequest.setEntryFormat(new StackedEntryFormat());
		jrequest.setSortOrder(1);

		return jrequest;
	}
}
