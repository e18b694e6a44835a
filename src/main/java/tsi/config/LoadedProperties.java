/*
 * Represents a named set of loaded configuration properties with folder, alias and inheritance
 * links, and lets callers detect and drain the reserved aliases entry.
 */
package tsi.config;

import com.bralatix.sdk.util.StringUtil;

import java.util.Properties;
import java.util.function.Consumer;

public interface LoadedProperties
{
    default boolean hasAliases()
    {
        return getProperties().containsKey(SpecialConfigurationProperty.ALIASES.key);
    }

    default void consumeAliases(Consumer<? super String> onAlias)
    {
        // The entry is removed, not just read, so repeated calls on the same Properties deliver
        // aliases only once.
        Object aliases = getProperties().remove(SpecialConfigurationProperty.ALIASES.key);

        if (aliases != null)
        {
            StringUtil.getTrimmedNonEmptyListElements(aliases.toString()).forEach(onAlias);
        }
    }

    Properties getProperties();

    String getName();

    ConfigurationFolder getFolder();

    boolean isAlias();

    String getAliasFor();

    boolean inherits();

    String getInheritedFrom();

    void addInherited(LoadedProperties source);
}
