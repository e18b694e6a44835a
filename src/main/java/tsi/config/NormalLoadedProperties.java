/*
 * Holds one properties set loaded from a configuration folder under a name, as a plain entry that
 * is never an alias and never inherits. Its Properties object is returned live, and addInherited
 * merges a parent's entries into it.
 */
package tsi.config;

import java.util.Properties;

public final class NormalLoadedProperties implements LoadedProperties {

    private final ConfigurationFolder folder;
    private final String name;
    private final Properties props;

    public NormalLoadedProperties(ConfigurationFolder folder, String name, Properties props) {
        this.folder = folder;
        this.name = name;
        this.props = props;
    }

    @Override
    public final ConfigurationFolder getFolder() {
        return this.folder;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean isAlias() {
        return false;
    }

    @Override
    public final String getAliasFor() {
        return null;
    }

    @Override
    public final boolean inherits() {
        return false;
    }

    @Override
    public final String getInheritedFrom() {
        return null;
    }

    @Override
    public final void addInherited(LoadedProperties parent) {
        Properties parentProps = parent.getProperties();
        // The merge only fills gaps: own keys win, and the parent's ALIASES entry is never copied.
        // E.g. own {a=1} with parent {a=2, b=3, ALIASES} gives {a=1, b=3}.
        if (parentProps.containsKey(SpecialConfigurationProperty.ALIASES.key)) {
            // The parent's aliases are not inherited
            parentProps.entrySet().stream()
                .filter(e -> !SpecialConfigurationProperty.ALIASES.key.equals(e.getKey()))
                .forEach(e -> this.props.putIfAbsent(e.getKey(), e.getValue()));
        } else {
            parentProps.forEach(this.props::putIfAbsent);
        }
    }

    @Override
    public final Properties getProperties() {
        return this.props;
    }

}
