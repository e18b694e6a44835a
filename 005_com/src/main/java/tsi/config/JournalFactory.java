package tsi.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages the service classes for journal administration.
 * 
 * 
 */
public final class JournalFactory extends AbstractConfiguredElementFactory
{
	/**
	 * The directory where journals are defined.
	 */
	public static final String JOURNALS_DIR = "journals";

	/**
	 * A concurrent map, so lookups may run alongside init; the entries are raw JournalConfig
	 * values.
	 */
	private final Map<String, JournalConfig> name2journal = new ConcurrentHashMap<String, JournalConfig>();
	

	/**
	 * Initializes this factory.
	 *
	 * @param dir The journal configuration directory.
	 */
	public final void init(final String dir)
	{
		// Journals are searched under the home directory when one is set, and under the root
		// otherwise.
		loader().createConfiguredElements(
			dir, JournalConfig.class, null, name2journal
			, ConfigurationSearchScope.HOME_IF_SET_ROOT_OTHERWISE);

	}

	/**
	 * Gets the journal definition by name.
	 *
	 * @param name The name of the journal.
	 * @return The journal config, or null if no such journal exists.
	 */
	public final JournalConfig<?> getJournal(final String name)
	{
		if (name == null){
			return null;
		}
		return name2journal.get(name);
	}

	/**
	 * @return A list of all the available journal configurations.
	 */
	public final List<JournalConfig> getJournals(){
		// Returns a snapshot copy; its order follows the hash map and is not stable.
		return new ArrayList<JournalConfig>(name2journal.values());
	}
}
