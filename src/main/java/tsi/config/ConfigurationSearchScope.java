package tsi.config;

/**
 * Which configuration roots a search looks in: the server root (with the plugins), the home
 * directory as well, or the home directory instead of the root once a home is set.
 */
public enum ConfigurationSearchScope {
    /** The server root and the plugins; the home directory is not searched. */
    ROOT_ONLY,
    /** The server root, the home directory (if set) and the plugins. */
    HOME_AND_ROOT,
    /** The home directory when one is set, otherwise the server root; the plugins either way. */
    HOME_IF_SET_ROOT_OTHERWISE;
}
