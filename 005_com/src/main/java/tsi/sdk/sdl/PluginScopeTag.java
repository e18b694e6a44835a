/*
 * Wraps tags found in a plugin's SDL so that, during evaluation, its children run in a child scope
 * whose current Plugin is that plugin.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Allows SDL files that come from plugins to retrieve the Plugin. */
public class PluginScopeTag
    extends
        Tag
{
    private final Plugin plugin;

    public PluginScopeTag(Plugin plugin)
    {
        this.plugin = plugin;
    }

    @Override
    public Configuration getConfiguration()
    {
        // The configuration label names the plugin, so plugin must be non-null here because
        // getName is called on it.
        return getConfigurationOrEmptyConfiguration("[plugin scope tag for " + plugin.getName() + "]");
    }

    @Override
    public void eval(Scope scope, PrintWriter out)
        throws IOException
    {
        // Children are evaluated in the new scope rather than the caller's.
        Scope s = scope.create(this);
        s.setCurrent(Plugin.class,plugin);
        evalChildren(s,out);
    }

    // Does not print.
    @Override
    public void addToStack(Scope scope, StringBuilder stack)
    { }
}
