/*
 * Holds a name and path pair compared by value, so instances can act as hash keys.
 */
package tsi.config;

public final class ConfigDir
{
    public final String path;

    public final String name;


    public ConfigDir(final String name, final String path)
    {
        this.name = name;
        this.path = path;
    }

    public final String getName()
    {
        return name;
    }

    @Override
    public final int hashCode()
    {
        // Path alone suffices, since equal instances always share a path.
        return path.hashCode();
    }

    @Override
    public final boolean equals(final Object other)
    {
        if (other instanceof ConfigDir)
        {
            final ConfigDir o = (ConfigDir) other;
            // Needs both fields non-null here and matching the other's; otherwise false.
            return (path != null)
                    && path.equals(o.path)
                    && (name != null)
                    && name.equals(o.name);
        }
        else
        {
            return false;
        }
    }
}
