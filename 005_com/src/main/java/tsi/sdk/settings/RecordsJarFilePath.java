/*
 * Checks that a path typed into a text-area setting points to a readable JAR of journal records,
 * and stores the path once the checks pass. The setting hands out an Editor. Its process call runs
 * the checks in a fixed order, opens a RecordLogJarReader over the file and closes the reader in a
 * finally block whatever the outcome. A failed check sets a localized mainErrorMessage and returns
 * false. When the first record must be a journal creation record, that record is kept on the
 * editor so that a later modifyScope call can show its display name next to the file's canonical
 * path.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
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

public class RecordsJarFilePath
  extends TextArea
{
  @Override
  public SettingEditor getEditor(SettingContainer container)
  {
    RecordsJarFilePath.Editor ret = new RecordsJarFilePath.Editor();
    ret.init(this);
    return ret;
  }
  
  
  //--------------------------------------------------------------------------
  
  public static class Editor
    extends TextArea.Editor
  {
    private final static String FM_SKIP_TEST = "skiptest";
    private final static String FM_REQUIRE_JOURNAL_RECORD = "require_journal_record";
    private final static String VAR_JOURNAL_DISPLAY_NAME = "journalDisplayName";
    
    private RecordLogJarReader recordIterator;
    private JournalCreationRecord journalRecord;
    
    
    @Override
    public boolean process(GetProperty form, GetPutProperty store)
    {
      // Clearing the reader first means the finally block only sees a reader opened by this call,
      // or null when validation stops before opening one.
      recordIterator = null;
      String jarFilePath = SimpleProperties.loadString(form, null);
      // A missing form value counts as success and nothing is written, so the stored value is left
      // untouched by this call.
      if (jarFilePath == null) return true;
      try
      {
        return processImpl(jarFilePath, form, store);
      }
      finally
      {
        // Closing here rather than inside processImpl covers every early return and any exception
        // thrown while reading.
        IOUtil.close(recordIterator);
      }
    }
    
    
    private final boolean processImpl(String jarFilePath, GetProperty form, GetPutProperty store)
    {
      if (jarFilePath.isBlank())
      {
        this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_no_path");
        return false;
      }
      File jarFile = new File(jarFilePath);
      // With skiptest set, the path is saved without the existence, directory, readability or
      // content checks; a blank path is still rejected because that check runs first.
      if (SimpleProperties.loadBoolean(form, FM_SKIP_TEST))
      {
        SimpleProperties.saveString(store, null, jarFilePath);
        return true;
      }
      // The checks run from general to specific, so the user gets the most precise message:
      // missing, then directory, then unreadable.
      if (!jarFile.exists())
      {
        this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_no_such_file", new String[] { jarFilePath });
        return false;
      }
      if (jarFile.isDirectory())
      {
        this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_file_is_directory", new String[] { jarFilePath });
        return false;
      }
      if (!jarFile.canRead())
      {
        this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_cannot_read", new String[] { jarFilePath });
        return false;
      }
      try
      {
        // Any failure while opening is reported with the exception's message and logged, instead
        // of being thrown to the caller.
        this.recordIterator = new RecordLogJarReader(jarFile);
      }
      catch(Exception e)
      {
        this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_unexpected", new String[] { jarFilePath, e.getMessage() });
        Debug.logWarning(Debug.setup, e, "Unexpected error attempting to read JAR file " + jarFile);
        return false;
      }
      // An archive with no records is rejected even when a journal record is not required.
      if (!this.recordIterator.hasNext())
      {
        this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_no_records", new String[] { jarFilePath });
        return false;
      }
      // The flag defaults to true when the form lacks it, and only the first record is examined,
      // so a creation record further in does not satisfy it.
      if (SimpleProperties.loadBoolean(form, FM_REQUIRE_JOURNAL_RECORD, true))
      {
        JournalRecord rec = this.recordIterator.next();
        if (rec instanceof JournalCreationRecord journalCreation)
        {
          this.journalRecord = journalCreation;
        }
        else
        {
          this.mainErrorMessage = i18n.core("jsetup_import_records_jar_file_path_message_no_journal_record", new String[] { jarFilePath });
          return false;
        }
      }
      // The path is stored exactly as typed; canonicalization happens only for display in
      // modifyScope.
      SimpleProperties.saveString(store, null, jarFilePath);
      return true;
    }

    
    @Override
    public boolean modifyScope(Scope scope, GetProperty store)
    {
      if (!super.modifyScope(scope, store)) return false;
      String path = this.getCurrentValue(store);
      if (path != null)
      {
        File jarFile = new File(path);
        String canonicalPath;
        try
        {
          // If the path cannot be canonicalized, the variable is still set, to an empty string, so
          // the template always finds it when a path is stored.
          canonicalPath = jarFile.getCanonicalPath();
        }
        catch(IOException ioe)
        {
          canonicalPath = "";
        }
        scope.setVariable("canonicalPath", canonicalPath);
      }
      // journalRecord is only filled by an earlier process call on this editor with the
      // journal-record requirement on; otherwise no display name is exposed.
      if (this.journalRecord != null)
      {
        scope.setVariable(VAR_JOURNAL_DISPLAY_NAME, this.journalRecord.displayName);
      }
      return true;
    }
  }
}
