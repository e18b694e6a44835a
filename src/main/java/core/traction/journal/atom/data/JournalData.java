package core.traction.journal.atom.data;

import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.admin.JournalInfo;

/**
 * Base class for types of journal data.
 * 
 */
public abstract class JournalData<J extends JournalInfo<J>> extends NamedAtomData<String> {
  
  protected final J journalInfo;

  protected JournalData(J journalInfo) {
    // The journal ID is passed twice, presumably for two separate fields of NamedAtomData; the
    // UUID comes from the journal info.
    super(journalInfo.getId(), journalInfo.getId(), journalInfo.getUuid());
    this.journalInfo = journalInfo;
  }

  @Override
  public final boolean isActive() {
    // Journals always count as active, whatever their properties.
    return true;
  }

  public final J getJournalInfo() {
    return this.journalInfo;
  }

  @Override
  public String getTypeName() {
    return "JournalData";
  }

  @Override
  public String getDisplayName() {
    return getDisplayNameFromProperties();
  }

  /**
   * Retrieves the display name set within the journal properties.
   * 
   * @return the name or null if not set.
   */
  protected final String getDisplayNameFromProperties() {
    // Null when the displayname property is not set, so getDisplayName can return null.
    return SimpleProperties.loadString(getProperties(), "displayname");
  }
}
