package tsi.sdk.settings.containers;

/**
 * @deprecated This class has no functionality of its own.  It is a subclass of 
 * JournalSettings.
 */
@Deprecated
public final class DbDotProperties extends JournalSettings {
 
}
