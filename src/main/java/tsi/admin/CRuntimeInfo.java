/*
 * Gathers a snapshot of server, system, Java and browser details for one request and exposes it as
 * text and as named properties. The static load is the only way to get an instance: it fills the
 * public fields from the request, engine state and JVM system properties. Memory and processor
 * figures are not stored but read live from the Runtime each time they are asked for.
 * formatForFeedback writes the values as titled sections, and getProperty maps each name in
 * RUNTIME_INFO_PROPERTY_NAMES to a field or a live value.
 */
package tsi.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringWriteUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.io.File;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;

public class CRuntimeInfo implements GetProperty
{
    /**
     * Private so that instances come only from load; the version fields get their values from
     * their initializers before load fills the rest.
     */
    private CRuntimeInfo() {}

    public static CRuntimeInfo load(TsiServletRequest req, Skin skin) {
        CRuntimeInfo ri = new CRuntimeInfo();
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();

        // The port's URL and the configured server base URL are kept separately, printed as
        // "Located At" and "Named" respectively.
        ri.runningat = req.getPort().getUrl();
        ri.runningname = serverData.getServerBaseURL();

        ri.ftindex = Engine.journal.getFulltextIndexInfo();


        // A missing user.name becomes "" rather than null, so it is still printed. A name of root
        // or administrator, in any case, is set to null, which hides the "Running As User" line
        // and makes process_user return null.
        ri.user = StringUtils.defaultString(System.getProperty("user.name"));
        if (ri.user.equalsIgnoreCase("root") ||
            ri.user.equalsIgnoreCase("administrator"))
        {
            ri.user = null;
        }
        ri.pwd = Engine.env.getWorkingDirectoryCanonical().getPath();

        // With no home directory the field stays null; formatForFeedback prints "(None)" for it,
        // but getProperty returns null.
        File home = Engine.config.getHome();
        if (home == null)
            ri.home = null;
        else {
            ri.home = JavaFileUtil.getCanonicalFile(home).getPath();
        }

        ri.os = StringUtils.defaultString(System.getProperty("os.name"));
        ri.osver = StringUtils.defaultString(System.getProperty("os.version"));
        ri.osarch = StringUtils.defaultString(System.getProperty("os.arch"));
        ri.javaver = StringUtils.defaultString(System.getProperty("java.version"));
        ri.jvmname = StringUtils.defaultString(System.getProperty("java.vm.name"));
        ri.javavendor = StringUtils.defaultString(System.getProperty("java.vendor"));
        ri.javahome = StringUtils.defaultString(System.getProperty("java.home"));
        ri.classpath = StringUtils.defaultString(System.getProperty("java.class.path"));
        ri.extdirs = StringUtils.defaultString(System.getProperty("java.ext.dirs"));

        ri.browser = getBrowserInfo(req);
        ri.locale = i18n.getLocale().getName();
        // Precedence: the passed skin's name, then the request context's current skin name, then
        // "(unknown)".
        String skinname = skin != null ? skin.getName() :
             (req.ctx != null && req.ctx.curSkinName != null) ? req.ctx.curSkinName : "(unknown)";
        ri.skin = skinname;

        User_ u = null;

        // Any exception from getUser is swallowed. Both a failure and a user with a null name end
        // in the placeholder text below, so username is never null after load.
        try{
            u = req.getUser();
        } catch (Exception e){
           // ignore
        }
        ri.username = u != null ? u.getName() : null;
        if (ri.username == null)
            ri.username = "(no authenticated user information available)";
        return ri;
    }

    public String getFreeMemory()
    {
        return formatMemory(Runtime.getRuntime().freeMemory());
    }

    public String getTotalMemory()
    {
        return formatMemory(Runtime.getRuntime().totalMemory());
    }

    public String getUsedMemory()
    {
        // Used memory is total minus free, e.g. 512 MB total and 200 MB free give 312 MB.
        return formatMemory(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    public String getMemoryLimit()
    {
        return formatMemory(Runtime.getRuntime().maxMemory());
    }

    public String getMaxHeapSize() {
        // The server data value is taken as megabytes and scaled to bytes, e.g. 1024 becomes
        // 1073741824. The long literals keep the product in long arithmetic.
        return formatMemory(1024L * 1024L * ServerAdmin.getServerDataInterpreter().getVMMaxHeapSize());
    }

    private String formatMemory(long bytes)
    {
        return AbstractFile.getFormattedSize(bytes, 0);
    }

    private final void appendPluginInfo(Plugin p, StringBuilder sb, String prefix) {
        sb.append(prefix);
        sb.append(p.getDisplayName());
        // The version comes from the plugin's own configuration. A missing "version" gives null
        // and no suffix, otherwise e.g. "Wiki (v2.0)".
        String pluginVersion = SimpleProperties.loadString(p.getConfiguration(),
                "version",
                null);

        if (pluginVersion != null) {
            sb.append(" (v");
            sb.append(pluginVersion);
            sb.append(")");
        }
    }

    public void formatForFeedback(StringBuilder sb, boolean brief) {
        // Uses a newline as the line separator.
        formatForFeedback(sb, brief, "\n");
    }

    public void formatForFeedback(StringBuilder sb, boolean brief, String sep)
    {
        // Callers may pass another separator, and every line ending, including the blank line
        // after each section, uses it.
        CLicenseInfo.formatFeedbackSectionTitle(sb, "Traction Information");
        sb.append(sep);

        sb.append("Traction Version: " + tractionver);
        sb.append(sep);
        sb.append("      Version ID: " + tractionvid);
        sb.append(sep);
        sb.append(" Journal Version: " + journalver);
        sb.append(sep);
        sb.append("    Meta Version: " + metaver);
        sb.append(sep);
        sb.append(" Full-text Index: " + ftindex);
        sb.append(sep);
        // The plugin list is read at format time, not at load time.
        Plugin[] enabledPlugins = ConfigurationManager.getPluginFactory().getEnabledPlugins();
        int ip = 0;
        int pSz = enabledPlugins.length;
        // Only the first plugin carries the label; later ones are indented with spaces to the same
        // column. With no plugins, "[none]" is written instead.
        if(pSz > 0) {
            appendPluginInfo(enabledPlugins[ip], sb, " Enabled Plugins: ");
            sb.append(sep);
            for(ip = 1; ip < pSz; ip++) {
                appendPluginInfo(enabledPlugins[ip], sb, "                  ");
                sb.append(sep);
            }
        } else {
            sb.append(" Enabled Plugins: [none]");
            sb.append(sep);
        }
        sb.append(sep);

        // Brief output keeps only the Traction and Browser sections, dropping server, system, Java
        // and statistics.
        if(!brief) {
            CLicenseInfo.formatFeedbackSectionTitle(sb, "Server Information");
            sb.append(sep);
            sb.append("      Located At: " + runningat);
            sb.append(sep);
            sb.append("           Named: " + runningname);
            sb.append(sep);
            sb.append(sep);

            CLicenseInfo.formatFeedbackSectionTitle(sb, "System Information");
            sb.append(sep);
            if (user != null)
            {
                sb.append(" Running As User: " + user);
                sb.append(sep);
            }
            sb.append("    Server Directory: " + pwd);
            sb.append(sep);
            sb.append("      Home Directory: " + ObjectUtils.getIfNull(home, "(None)"));
            sb.append(sep);
            sb.append("    Operating System: " + os);
            sb.append(sep);
            sb.append("          OS Version: " + osver);
            sb.append(sep);
            sb.append("     OS Architecture: " + osarch);
            sb.append(sep);
            sb.append("Available Processors: " + Runtime.getRuntime().availableProcessors());
            sb.append(sep);
            sb.append("   Free Memory (JVM): " + getFreeMemory());
            sb.append(sep);
            sb.append("   Used Memory (JVM): " + getUsedMemory());
            sb.append(sep);
            sb.append("  Total Memory (JVM): " + getTotalMemory());
            sb.append(sep);
            sb.append("  Memory Limit (JVM): " + getMemoryLimit());
            sb.append(sep);
            sb.append("  Requested Max Heap: " + getMaxHeapSize());
            sb.append(sep);
            sb.append(sep);

            CLicenseInfo.formatFeedbackSectionTitle(sb, "Java Information");
            sb.append(sep);
            sb.append("         Version: " + javaver);
            sb.append(sep);
            sb.append("     JVM Version: " + jvmname);
            sb.append(sep);
            sb.append("          Vendor: " + javavendor);
            sb.append(sep);
            sb.append("        Location: " + javahome);
            sb.append(sep);
            sb.append(sep);
        }

        CLicenseInfo.formatFeedbackSectionTitle(sb, "Browser Information");
        sb.append(sep);

        sb.append("            Type: " + browser);
        sb.append(sep);
        sb.append("          Locale: " + locale);
        sb.append(sep);
        sb.append("            Skin: " + skin);
        sb.append(sep);
        sb.append("       User Name: " + username);
        sb.append(sep);
        sb.append(sep);

        if(!brief) {
            CLicenseInfo.formatFeedbackSectionTitle(sb, "Server Statistics");
            sb.append(sep);
            sb.append(Stats.renderText());
           sb.append(sep);
        }
    }

    private static final String getBrowserInfo(final HttpServletRequest req)
    {
        // Captures what the user-agent manager prints and replaces each platform line separator
        // with "; ", so the browser description stays on one line.
        return StringWriteUtil.getPrintedString(out ->
                ConfigurationManager.getUserAgentManager().getUserAgent(req, out)).replaceAll(System.lineSeparator(), "; ");
    }
    //--------------------------------------------------------------------------
    // Construction data
    //--------------------------------------------------------------------------

    public String tractionver = "7.1";
    /**
     * Taken from the server's version ID constant; the other version fields are fixed literals.
     */
    public String tractionvid = String.valueOf(ServerAdmin.TRACTION_SERVER_VERSION_ID);
    public String journalver = "1.1";
    public String metaver = String.valueOf(39);

    public String runningat = null; // URL
    public String runningname = null; // server base URL

    public String ftindex = null;

    public String user = null;
    public String pwd = null;
    public String home = null;
    public String os = null;
    public String osver = null;
    public String osarch = null;
    public String javaver = null;
    public String jvmname = null;
    public String javavendor = null;
    public String javahome = null;
    /**
     * Classpath and extension directories are not written by formatForFeedback; they are reachable
     * only through getProperty.
     */
    public String classpath = null;
    public String extdirs = null;

    public String browser = null;
    public String locale = null;
    public String skin = null;
    public String username = null;

    /**
     * Each name here has a matching branch in getProperty; adding a name without a branch makes it
     * return null.
     */
    public static final ImmutableSet<String> RUNTIME_INFO_PROPERTY_NAMES =
            ImmutableSet.of("traction_version",
            "traction_version_id",
            "traction_journal_version",
            "traction_meta_version",
            "traction_fulltext_index",
            "server_url",
            "server_name",
            "traction_home_directory",
            "process_user",
            "process_directory",
            "os_name",
            "os_version",
            "os_architecture",
            "system_processors_available",
            "system_memory_free",
            "system_memory_used",
            "system_memory_total",
            "system_memory_limit",
            "system_memory_max_heap",
            "java_version",
            "java_jvm_name",
            "java_vendor",
            "java_home",
            "java_classpath",
            "java_ext_directories",
            "current_browser",
            "current_locale",
            "current_skin",
            "current_username");
    @Override
    public final Set<String> getPropertyNames() {
        // Every instance returns the same shared immutable set.
        return RUNTIME_INFO_PROPERTY_NAMES;
    }
    @Override
    public String getProperty(String propertyName) {
        // Names are compared one by one with exact, case-sensitive equals. A null or unknown name
        // matches nothing and yields null.
        if("traction_version".equals(propertyName)) {
            return tractionver;
        }
        if("traction_version_id".equals(propertyName)) {
            return tractionvid;
        }
        if("traction_journal_version".equals(propertyName)) {
            return journalver;
        }
        if("traction_meta_version".equals(propertyName)) {
            return metaver;
        }
        if("traction_fulltext_index".equals(propertyName)) {
            return ftindex;
        }
        if("server_url".equals(propertyName)) {
            return runningat;
        }
        if("server_name".equals(propertyName)) {
            return runningname;
        }
        if("traction_home_directory".equals(propertyName)) {
            return home;
        }
        if("process_user".equals(propertyName)) {
            return user;
        }
        if("process_directory".equals(propertyName)) {
            return pwd;
        }
        if("os_name".equals(propertyName)) {
            return os;
        }
        if("os_version".equals(propertyName)) {
            return osver;
        }
        if("os_architecture".equals(propertyName)) {
            return osarch;
        }
        if("system_processors_available".equals(propertyName)) {
            // Read live at call time rather than from the snapshot taken in load, as are the
            // memory entries below.
            return String.valueOf(Runtime.getRuntime().availableProcessors());
        }
        if("system_memory_free".equals(propertyName)) {
            return getFreeMemory();
        }
        if("system_memory_used".equals(propertyName)) {
            return getUsedMemory();
        }
        if("system_memory_total".equals(propertyName)) {
            return getTotalMemory();
        }
        if("system_memory_limit".equals(propertyName)) {
            return getMemoryLimit();
        }
        if("system_memory_max_heap".equals(propertyName)) {
            return getMaxHeapSize();
        }
        if("java_version".equals(propertyName)) {
            return javaver;
        }
        if("java_jvm_name".equals(propertyName)) {
            return jvmname;
        }
        if("java_vendor".equals(propertyName)) {
            return javavendor;
        }
        if("java_home".equals(propertyName)) {
            return javahome;
        }
        if("java_classpath".equals(propertyName)) {
            return classpath;
        }
        if("java_ext_directories".equals(propertyName)) {
            return extdirs;
        }
        if("current_browser".equals(propertyName)) {
            return browser;
        }
        if("current_locale".equals(propertyName)) {
            return locale;
        }
        if("current_skin".equals(propertyName)) {
            return skin;
        }
        if("current_username".equals(propertyName)) {
            return username;
        }
        return null;
    }
}
