/*
 * Validates the path to a JAR of journal records, entered in a text-area setting, before storing
 * it. The editor's process clears the reader field, reads the submitted path and hands it to
 * processImpl. processImpl runs file checks, opens a RecordLogJarReader and, unless the form turns
 * it off, requires the first record to be a journal creation record. The reader is closed in
 * process's finally block. A creation record found there stays on the editor, so a later
 * modifyScope on the same instance can show its display name beside the path's canonical form.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.TextArea;

import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.log.RecordLogJarReader;

import java.io.File;
import java.io.IOException;

public class RecordsJarFilePath extends TextArea {

	public RecordsJarFilePath(final Configuration config) {
		super(config);
	}

	public static class Editor extends TextArea.Editor {

		/** If set to the String {@code "true"}, the path is saved without any checks. */
		private static final String FM_SKIP_TEST = "skiptest";

		/**
		 * Set to the String {@code "true"} to require a journal creation record
		 * at the start of the file.
		 */
		private static final String FM_REQUIRE_JOURNAL_RECORD = "require_journal_record";

		/** The display name of the "this journal" if there was one in the JAR file. */
		private static final String VAR_JOURNAL_DISPLAY_NAME = "journalDisplayName";

		//	Fields for process().
		private RecordLogJarReader recordIterator;

		//	Fields for modifyScope().
		private JournalCreationRecord journalRecord;

		public Editor(SettingContainer container, final Setting setting) {
			super(container, setting);
		}

		@Override
		public boolean process(final GetProperty form, GetPutProperty store) {
			//	clear instance fields
			recordIterator = null;

			final var jarFilePath = SimpleProperties.loadString(form, null);
			// A null path means the field was not submitted, so the stored value is left unchanged
			// and the step succeeds.
			if (jarFilePath == null) return true;

			// The try/finally closes the reader opened inside processImpl on every return path and
			// on any exception.
			try {
				return this.processImpl(jarFilePath, form, store);
			} finally {
				//	now never need the iterator again
				IOUtil.close(recordIterator);
			}
		}

		private final boolean processImpl(final String jarFilePath, final GetProperty form, final GetPutProperty store) {
			if (jarFilePath.isBlank()) {
				this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_no_path");
				return false;
			}
			final File jarFile = new File(jarFilePath);

			// The skip flag bypasses every check below, including the existence test, and stores
			// the path exactly as typed.
			if (SimpleProperties.loadBoolean(form, FM_SKIP_TEST)) {
				SimpleProperties.saveString(store, null, jarFilePath);
				return true;
			} else if (!jarFile.exists()) {
				this.mainErrorMessage = i18n.core(
						"jsetup_import_records_jar_file_path_message_no_such_file",
						new String[] { jarFilePath });
				return false;
			} else if (jarFile.isDirectory()) {
				this.mainErrorMessage = i18n.core(
						"jsetup_import_records_jar_file_path_message_file_is_directory",
						new String[] { jarFilePath });
				return false;
			} else if (!jarFile.canRead()) {
				this.mainErrorMessage = i18n.core(
						"jsetup_import_records_jar_file_path_message_cannot_read",
						new String[] { jarFilePath });
				return false;
			}

			//	passed simple checks, try iterating over the file
			try {
				// Any exception while opening the JAR becomes a user-facing error that carries the
				// exception message, and it is also logged with the file.
				recordIterator = RecordLogJarReader.createInstance(jarFile);
			} catch (final Exception e) {
				this.mainErrorMessage = i18n.core(
						"jsetup_import_records_jar_file_path_message_unexpected",
						new String[] { jarFilePath, e.getMessage() });
				Debug.logWarning(Debug.setup, e, "Unexpected error attempting to read JAR file " + jarFile);
				return false;
			}

			// hasNext is tested before next, so a readable JAR with no records gets its own
			// message.
			if (!recordIterator.hasNext()) {
				//	file is empty
				this.mainErrorMessage = i18n.core(
						"jsetup_import_records_jar_file_path_message_no_records",
						new String[] { jarFilePath });
				return false;
			}

			// The requirement defaults to true when the form omits the field, so only an explicit
			// false skips the check; only the first record is consumed.
			if (SimpleProperties.loadBoolean(form, FM_REQUIRE_JOURNAL_RECORD, true)) {
				final JournalRecord rec = recordIterator.next();
				if (rec instanceof final JournalCreationRecord journalCreation) {
					journalRecord = journalCreation;	//	save for needed substitution property
				} else {
					this.mainErrorMessage = i18n.core(
							"jsetup_import_records_jar_file_path_message_no_journal_record",
							new String[] { jarFilePath });
					return false;
				}
			}

			SimpleProperties.saveString(store, null, jarFilePath);
			return true;
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			if (!super.modifyScope(scope, store)) return false;

			final var path = this.getCurrentValue(store);
			if (path != null) {
				final File jarFile = new File(path);
				String canonicalPath;
				try {
					// Canonical form resolves relative segments for display; if that fails the
					// variable is still set, so modifyScope does not fail.
					canonicalPath = jarFile.getCanonicalPath();
				} catch (final IOException ioe) {
					canonicalPath = "";
				}
				scope.setVariable("canonicalPath", canonicalPath);
			}

			// journalRecord is only set by an earlier passing first-record check in process on
			// this editor instance, so a freshly built editor adds no display name.
			if (journalRecord != null) {
				scope.setVariable(VAR_JOURNAL_DISPLAY_NAME, journalRecord.displayName);
			}

			return true;
		}

	}

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this);
	}

}
