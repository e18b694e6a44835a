package tsi.sdk.sdl;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * This class represents a scoped tag as a wrapper closure for a Plugin instance.
 *
 * Its children are evaluated in a new scope in which the plugin is set as current.
 */
public class PluginScopeTag extends Tag {

    /**
     * Creates a plugin scope tag that wraps the specified tag.
     *
     * @param plugin the plugin with which we are associated.
     * @param tag the tag to wrap.
     *
     * @return the wrapper tag.
     */
    public static final PluginScopeTag createWrapper(Plugin plugin, Tag tag) {
        // The tag is checked up front so a null never becomes the only child of the wrapper.
        Objects.requireNonNull(tag, "Tag");
        final PluginScopeTag pluginTag = new PluginScopeTag(plugin);
        pluginTag.addChild(tag);
        return pluginTag;
    }

    private final Plugin plugin;

    /** Tag constructor. */
    public PluginScopeTag(Plugin plugin) {
        // The plugin must be non-null; its name labels the empty configuration of this tag.
        super(SimpleProperties.getEmptyConfiguration("[plugin scope tag for " + plugin.getName() + "]"));
        this.plugin = plugin;
    }

    /**
     * Evaluates the children in a new scope with the plugin set as current and sends the resulting Markup to the specified stream.
     *
     * @param scope The current Scope.
     * @param out   The stream to receive the markup.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // A child scope keeps the plugin from replacing the current plugin of the caller's scope.
        final Scope s = scope.create(this);
        s.setCurrent(Plugin.class, plugin);
        evalChildren(s, out);
    }

    @Override
    public void addToStack(Scope scope, StringBuilder stack) {
        // do nothing
    }

}
