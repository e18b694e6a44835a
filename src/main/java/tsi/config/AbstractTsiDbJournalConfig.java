/*
 * Base configuration for TSI database journals. Construction checks the "path" property, new
 * journals are stamped with format version "1.1", and each subclass supplies the journal info used
 * when a journal is created.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

import core.traction.journal.record.JournalCreationRecord;

import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbJournalInitializer;

public abstract class AbstractTsiDbJournalConfig extends JournalConfig<TsiDbJournalInfo> {

  public static final String JOURNAL_RELATIVE_PATH_DRAFTS = "drafts";
  public static final String JOURNAL_RELATIVE_PATH_ATTACHMENTS = "attachments";
  public static final String JOURNAL_RELATIVE_PATH_SHARE = "share";

  public static final String PROP_NAME_JOURNAL_DIRECTORY_PATH = "path";

  protected AbstractTsiDbJournalConfig(Configuration config) {
    super(config);
    // The returned value is discarded; the call is made only for its check on the journal
    // directory path property.
    getRequiredNonBlankProperty(config, PROP_NAME_JOURNAL_DIRECTORY_PATH);
  }

  @Override
  public final String getNewJournalFormatVersionIdentifier() {
    return "1.1";
  }

  @Override
  public final TsiDbJournalInitializer getJournalInitializer() {
    // A new initializer is built around this configuration on every call.
    return TsiDbJournalInitializer.createInstance(this);
  }

  public abstract TsiDbJournalInfo createNewJournalInfoForCreation(JournalCreationRecord record);
}
