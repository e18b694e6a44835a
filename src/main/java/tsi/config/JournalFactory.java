package tsi.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class for getting journals.
 */
public final class JournalFactory extends AbstractConfiguredElementFactory {
  public static final String JOURNALS_DIR = "journals";

  @SuppressWarnings("rawtypes")
  private final Map<String, JournalConfig> name2journal = new ConcurrentHashMap<String, JournalConfig>();

  public JournalFactory(String journalsConfigDirectoryPath) {
    super(journalsConfigDirectoryPath);

    initLoader().createConfiguredObjects(journalsConfigDirectoryPath, JournalConfig.class, null, name2journal,
        ConfigurationSearchScope.HOME_IF_SET_ROOT_OTHERWISE);
  }

  /**
   * Get the requested Journal configuration, or <code>null</code>.
   * 
   * @param name the name of the Journal configuration being requested.
   * @return the requested Journal configuration, or <code>null</code> if it
   *         doesn't exist.
   */
  public final JournalConfig<?> getJournal(String name) {
    if (name == null) {
      return null;
    }

    return name2journal.get(name);
  }

  /**
   * Returns a list of all configured Journals.
   * 
   * @return <code>List</code> of all configured Journals.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public final List<JournalConfig> getJournals() {
    // Returns a snapshot copy, so callers may modify the list without affecting the factory.
    return new ArrayList<JournalConfig>(name2journal.values());
  }
}
