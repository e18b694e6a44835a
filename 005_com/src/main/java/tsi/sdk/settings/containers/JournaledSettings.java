package tsi.sdk.settings.containers;

/**
 * @deprecated use JournalSettings
 */
@Deprecated
public class JournaledSettings extends JournalSettings {

}
