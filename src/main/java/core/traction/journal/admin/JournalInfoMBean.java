package core.traction.journal.admin;

/**
 * JMX interface for JournalInfo properties
 *
 */
public interface JournalInfoMBean {
	/**
	 * @return The current number of open journal DB drivers
	 */
	public int getOpenJournalDbDrivers();
}
