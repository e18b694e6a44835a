/*
 * Static helpers that fill in journal records before they are stored. setBasicEntryRecordFields
 * checks its inputs, sets author and date through setBasicRecordFields, binds a fresh id to the
 * project and handles edit and preview targets. The setDefault methods give entry and article
 * records their starting flags, and setContent writes the body either raw or tokenized, depending
 * on the journal.
 */
package core.traction.journal.record;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.content.token.Preview;
import core.traction.journal.content.token.TokenizedItemList;
import core.traction.journal.content.token.Tokenizer;
import core.traction.journal.content.token.TokenizerContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public final class RecordUtil {

	/**
	 * Checks run in order: a null record throws NullPointerException, then a missing project and
	 * then a missing user throw MessageException. Any existing tractionId is replaced. For a
	 * ContentEntryEditRecord, a non-null updateTarget marks an edit, and a preview is built from
	 * updateTarget and the custom entry type even when updateTarget is null; for other records a
	 * target is only logged as a warning and otherwise ignored.
	 */
	public static final void setBasicEntryRecordFields(EntryRecord entryRecord, User user, Project proj, TractionId updateTarget, Date requestedPostDate, boolean richText, boolean preview) {

		Objects.requireNonNull(entryRecord, "EntryRecord");

		if(proj == null) {
			throw new MessageException("Target space required.");
		}

		setBasicRecordFields(entryRecord, user, requestedPostDate);

		TractionIdField tractionId = new TractionIdField();
		entryRecord.tractionId = tractionId;
		tractionId.project = ProjectField.fromProject(proj);

		if(entryRecord instanceof ContentEntryEditRecord) {
			ContentEntryEditRecord contentEntryRecord = (ContentEntryEditRecord)entryRecord;
			if(updateTarget != null) {
				//this is an update/edit not a new entry/article
				contentEntryRecord.edit = TractionIdField.fromTractionId(updateTarget);
			}
			if(preview) {
				tractionId.preview = Preview.createInstance(updateTarget, contentEntryRecord.customEntryType);
			}
		} else {
			if(updateTarget != null) {
				Debug.logWarning(Debug.records, new IllegalArgumentException(entryRecord.getType().name()), "Update target without ContentEntryEditRecord?");
			}
		}

		entryRecord.richText = richText;

	}

	/**
	 * The date is overwritten only when a creation date is passed; with null the record keeps
	 * whatever date it already had.
	 */
	public static final void setBasicRecordFields( JournalRecord record, User user, Date requestedCreationDate ) {

		Objects.requireNonNull(record, "Record");

		if(user == null) {
			throw new MessageException("Author user required.");
		}
		record.user = UserField.fromUser(user);

		if( requestedCreationDate != null ) {
			record.date = requestedCreationDate;
		}

	}

	/**
	 * Replaces props with a new empty map, discarding any properties already on the record.
	 */
	public static final void setDefaultExtendedBasicEntryRecordFields( EntryRecord entryRecord ) {
		entryRecord.published = true;

		entryRecord.hidden = false;

		entryRecord.erased = false;

		//force this to not be null so objects don't have to check
		entryRecord.props = new HashMap<String, String>();
	}
	
	/**
	 * Applies the entry defaults first, then starts attachment numbering at 1.
	 */
	public static final void setDefaultExtendedBasicArticleRecordFields( NewContentEntryRecord articleRecord ) {
		setDefaultExtendedBasicEntryRecordFields(articleRecord);
		articleRecord.nextAttachmentNumber = 1;
	}

	/**
	 * Combines finalOperations and finalContent and stores the result on the entry record, tokenized if the journal
	 * requires tokenized entry record content. */
	public static final void setContent( Context context, EntryRecord entryRecord, String finalOperations, String finalContent ) {

		// Operations come before the content, so "OP" and "body" give "OPbody". Only one of
		// tokenizedItemList and content is set; the other field is left untouched.
		String finalRawContent = finalOperations + finalContent;
		
		if(Engine.journal.requiresTokenizedEntryRecordContent()) {
			entryRecord.tokenizedItemList = new TokenizedItemList(Tokenizer.tokenize(finalRawContent, getTokenizerContext(context, entryRecord)));
		} else {
			entryRecord.content = finalRawContent;
		}
	}

	private static final TokenizerContext getTokenizerContext( Context context, EntryRecord record ) {
		return new TokenizerContext(context, record);
	}
	
}
