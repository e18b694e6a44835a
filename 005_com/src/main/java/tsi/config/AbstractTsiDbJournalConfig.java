/*
 * Base configuration for TSI DB journals: it checks that the journal directory path property is
 * present, reports a fixed format version identifier for new journals, and passes itself to
 * TsiDbJournalInitializer to build the initializer, while subclasses supply the journal info for a
 * creation record.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

import core.traction.journal.record.JournalCreationRecord;

import java.io.PrintWriter;

import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbJournalInitializer;

public abstract
class
AbstractTsiDbJournalConfig
extends
JournalConfig<TsiDbJournalInfo>
{
  protected
  AbstractTsiDbJournalConfig
  (
  )
  {

  }

  /**
   * {@code JOURNAL_RELATIVE_PATH_ATTACHMENTS} "attachments"
   */
  public static final String
  JOURNAL_RELATIVE_PATH_ATTACHMENTS = "attachments";

  /**
   * {@code JOURNAL_RELATIVE_PATH_DRAFTS} "drafts"
   */
  public static final String
  JOURNAL_RELATIVE_PATH_DRAFTS = "drafts";

  /**
   * {@code JOURNAL_RELATIVE_PATH_SHARE} "share"
   */
  public static final String
  JOURNAL_RELATIVE_PATH_SHARE = "share";

  /**
   * {@code PROP_NAME_JOURNAL_DIRECTORY_PATH} "path"
   */
  public static final String
  PROP_NAME_JOURNAL_DIRECTORY_PATH = "path";

  @Override
  public final boolean
  validateConfiguration(
      final Configuration
      config,
      final PrintWriter
      errors
  )
  {
    boolean
    hasErrors = false;

    // A true result from requireProperty is treated as a missing path, and only then are the flag
    // set and the explanatory line written.
    if (requireProperty(PROP_NAME_JOURNAL_DIRECTORY_PATH, config, errors))
    {
      hasErrors = true;

      errors
      .println(
          "The "
          + PROP_NAME_JOURNAL_DIRECTORY_PATH
          + " property is required for TSI DB journals to specify the"
          + " location of the journal directory.");
    }

    // True means at least one error line was written to errors.
    return hasErrors;
  }

  @Override
  public final String
  getNewJournalFormatVersionIdentifier
  (
  )
  {
    return "1.1";
  }

  @Override
  public final TsiDbJournalInitializer
  getJournalInitializer
  (
  )
  {
    // The initializer is built from this config object itself.
    return TsiDbJournalInitializer.createInstance(this);
  }

  public abstract
  TsiDbJournalInfo
  createNewJournalInfoForCreation
  (
    JournalCreationRecord
    record
  );
}
