/*
 * Handles a form submission that puts existing entries on a Kanban board by adding the board's
 * label to them in one multi-reclassify operation. setValues loads the board named by the
 * "kanban_board" fqid, turns the "entries" id specs into an ordered set of distinct valid ids,
 * then builds a reclassify in the board's project that adds the board label to those targets and
 * submits it. Input, loading and setup problems are written under the "_kanban_board_add" error
 * key and end processing early, while other journal failures are rethrown unchecked.
 */
package com.bralatix.kanban.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.MultiReclassifySource;
import tsi.sdk.data.field.type.EntryCheckListFieldType;

public final class KanbanBoardAddEntrySource extends MultiReclassifySource {

	public KanbanBoardAddEntrySource(Context context, Configuration sourceFactoryConfig, GetProperty config, String fqidKey, FormDefinition definition) throws AuthenticationException {
		super(context, sourceFactoryConfig, config, fqidKey, definition);
	}

	/**
	 * Each early return leaves a message in errors and submits nothing, so the board and entries
	 * stay unchanged.
	 */
	@Override
	public void setValues(GetProperty values, GetPutProperty errors) {
		Entry kanbanBoard;
		try {
			// Long.MIN_VALUE is the default returned when the field gives no value, so it marks
			// "no board chosen".
			long kanbanBoardFqid = values.getLongProperty("kanban_board", Long.MIN_VALUE);
			if (kanbanBoardFqid == Long.MIN_VALUE)
				throw new MessageException("Please choose a Kanban board.");

			TractionId kanbanBoardId = ctx.getSdkFactory().createTractionId(kanbanBoardFqid);
			kanbanBoard = ctx.getJournal().getEntry(kanbanBoardId, ctx.createCleanJournalRequest());
		} catch (AuthenticationException | DraftNotVisibleException | MessageException e) {
			Debug.logWarning(Debug.forms, e, "Failed to load requested entry");
			errors.putProperty("_kanban_board_add", e.getMessage());

			return;
		} catch (JournalException e) {
			throw TractionRuntimeException.fromException(e);
		}

		Set<String> targetIdSpecs = SimpleProperties.loadSet(values, "entries");
		if (targetIdSpecs.isEmpty()) {
			errors.putProperty("_kanban_board_add", "Specify some entries to add to the board.");

			return;
		}
		// Specs that map to null or to an invalid id are dropped; LinkedHashSet keeps submission
		// order and removes duplicates, e.g. specs giving ids A, B, A yield {A, B}.
		Set<TractionId> targetIds = targetIdSpecs.stream()
				 .map(EntryCheckListFieldType.getEntryIdSpecToIdFunction(ctx))
				 .filter(Objects::nonNull)
				 .filter(TractionId::isValid)
				 .collect(Collectors.toCollection(LinkedHashSet::new));
		// Checked again because the filters can discard every spec even when the raw set was not
		// empty.
		if (targetIds.isEmpty()) {
			errors.putProperty("_kanban_board_add", "Specify some entries to add to the board.");

			return;
		}

		NewMultiReclassify recat;
		try {
			// The operation is scoped to the board's containing project; any failure while setting
			// it up is reported rather than thrown.
			recat = ctx.getSdkFactory().createNewMultiReclassify(kanbanBoard.getContainingProject());
		} catch (Exception e) {
			Debug.logWarning(Debug.forms, e, "Failed to set up multi-reclassify operation for Kanban board add");
			errors.putProperty("_kanban_board_add", e.getMessage());

			return;
		}

		try {
			recat.addLabel(kanbanBoard.getLabelName());
			recat.addTargets(targetIds);

			recat.submit();
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.forms, e, "Multi-reclassify operation failed");
			saveError(e, errors);
		} catch (MessageException e) {
			Debug.logInfo(Debug.forms, e, "Multi-reclassify operation failed");
			saveError(e, errors);
		} catch (Exception e) {
			if (recat.wasSuccessful())
				saveWarning(e, errors);
			else
				saveError(e, errors);
		} finally {
			Debug.logInfo("Successfully submitted " + recat + " received via forms interface.");
		}
	}

	/**
	 * Parses a spec string into entry ids and returns their single project as
	 * TractionId.getOnlyProject reports it, or null for blank input or when nothing parses.
	 */
	private final Project getSingleProjectForAllTargetEntries(String entryIdSpecs) {
		if (StringUtils.isBlank(entryIdSpecs))
			return null;

		Collection<? extends TractionId> entryIds = ctx.getRapidSelector().parseTractionIds(entryIdSpecs);
		if (entryIds.isEmpty())
			return null;

		return TractionId.getOnlyProject(entryIds);
	}
}
