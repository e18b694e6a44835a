/*
 * Writes single-reclassify entries. It creates a JpaEntry of type SINGLE_RECLASSIFICATION and
 * stores the record's reclassify details as serialized text in one namespaced property of that
 * entry. Static helpers read and write that property as raw text or as parsed details. All of the
 * work happens in setOther, while setupOperations and postProcess do nothing.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaEntry;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.journal.record.SingleReclassifyRecord;

import java.io.StringWriter;

import tsi.sdk.JournalRequest_;

public final class DbSingleReclassifyRecordProcessor extends DbEntryRecordProcessor<SingleReclassifyRecord> {
  private static final String PROP_NAMESPACE_RECLASSIFY = "__reclassify";
  private static final String PROP_NAME_DETAILS = "details";
  /**
   * Property key built from the namespace and the name; all four static helpers use this one key.
   */
  private static final String PROP_NAME_RECLASSIFY_DETAILS = SimplePropertyNameMapper.ns(
    PROP_NAMESPACE_RECLASSIFY, PROP_NAME_DETAILS);

  public static final String getReclassifyDetailsSerialization(final JpaEntry jpaEntry) {
    return jpaEntry.getProperty(PROP_NAME_RECLASSIFY_DETAILS);
  }

  public static final void setReclassifyDetailsSerialization(final JpaEntry jpaEntry,
    final String detailsSerialization) {
    jpaEntry.setProperty(PROP_NAME_RECLASSIFY_DETAILS, detailsSerialization);
  }

  /**
   * Returns null when the property is absent; otherwise it parses the text with the details' XML
   * codec.
   */
  public static final SingleReclassifyDetails getReclassifyDetails(final JpaEntry jpaEntry) {
    final String serialization = getReclassifyDetailsSerialization(jpaEntry);
    if (serialization != null) {
      return SingleReclassifyDetails.xml.load(serialization);
    }
    return null;
  }

  public static final void setReclassifyDetails(final JpaEntry jpaEntry, final SingleReclassifyDetails details) {
    // Null details leave any existing property on the entry unchanged.
    if (details == null) {
      return;
    }
    final StringWriter detailsSerialization = new StringWriter();
    details.save(detailsSerialization);
    setReclassifyDetailsSerialization(jpaEntry, detailsSerialization.toString());
  }

  public DbSingleReclassifyRecordProcessor(final SingleReclassifyRecord record, final DbJournalInfo journalInfo,
    final JournalRequest_ jreq) {
    super(record, journalInfo, jreq);
  }

  @Override
  protected final void postProcess() {
    // no post-processing needed for a reclassify record
  }

  @Override
  protected final JpaEntry createJpaEntry() {
    final JpaEntry ret = JpaEntry.newEntry();
    ret.setEntryType(Entry.Type.SINGLE_RECLASSIFICATION); // reclassify entry type
    return ret;
  }

  @Override
  protected final void setOther() throws SubmitException {
    // candidateEntry is the entry created by the base class through createJpaEntry.
    setReclassifyDetails(candidateEntry, record.details);
  }

  @Override
  protected final void setupOperations() throws SubmitException {
    // nothing needed -- single reclassify operation details were already encoded and bound
    // to candidate entry in setOther() method.
  }
}
