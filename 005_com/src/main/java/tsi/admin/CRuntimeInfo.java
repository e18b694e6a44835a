package tsi.admin;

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
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Information about the current server&#47;system and the traction journal
 * 
 * {@tractionSummaryDoc 
 * <B>Overview</B>
<P>
In general the information is useful for getting a snapshot of the local 
Traction system for diagnosing problems.  Feedback is simply a formatted 
set of this information.
<P>
<B>Traction Related</B>
<P>
Returns information about the traction version, traction version id, 
journal version information and Traction meta version information.   
<DT><code>Version ID</code>
<DD>		is the current Traction Version ID<BR>
<DT><code>Traction Version</code>
<DD>		is the display version<BR>
<DT><code>Journal Version</code>
<DD>		is the version of the journal information<BR>
<DT><code>Meta Version</code>
<DD>		is the meta version</DL>
<DT>Full Text Indexed</DT>
<DD>	is the full-text index information.<BR>
</DL>
<P>
If no plugins are enabled, the phrase "&#91;none&#93;" will be displayed next to, "Enabled Plugins"; 
otherwise, the names of all enabled plugins are listed.  The version of each plugin is displayed if known. 
<P>
<B>System Related</B>
<P>
Returns information about the server and system on which this Traction 
instance is currently running.   
<DT><code>Located At</code>
<DD>		is the current full URL<BR>
<DT><code>Named</code>
<DD>		is the name of the server<BR>
</DT><DD><BR>
<DT><code>Running As User</code>
<DD>		is the current server user<BR>
<DT><code>Server Directory</code>
<DD>		is the current working directory<BR>
<DT><code>Home Directory</code>
<DD>		is the home directory<BR>
<DT><code>Operating System</code>
<DD>		is the current operating system name<BR>
<DT><code>OS Version</code>
<DD>		is the current operating system version<BR>
<DT><code>OS Architecture</code>
<DD>		is the current operating system architecture<BR>
<DT><code>Available Processors</code>
<DD>		is the number of processors available<BR>
<DT><code>Free Memory (JVM)</code>
<DD>		is the amount of currently free memory<BR>
<DT><code>Used Memory (JVM)</code>
<DD>		is the amount of currently used memory<BR>
<DT><code>Total Memory (JVM)</code>
<DD>		is the total amount of memory<BR>
<DT><code>Memory Limit (JVM)</code>
<DD>		is the maximum amount of memory allowed<BR>
<DT><code>Requested Max Heap</code>
<DD>		is the maximum requested heap size as passed to the JVM itself<BR>
</DL>
<P>
<B>Java Related</B>
<P>
Returns information about the Java environment on which this Traction 
instance is currently running.   
<DT><code>Version</code>
<DD>		is the Java version<BR>
<DT><code>JVM Version</code>
<DD>		is the JVM name<BR>
<DT><code>Vendor</code>
<DD>		is the Java VM vendor<BR>
<DT><code>Location</code>
<DD>		is the Java home directory</DT></DL>
<P>
<B>Browser Related</B>
<P>
Returns information about the browser of the current request.   
<DT><code>Type</code>
<DD>		is the type of client browser<BR>
<DT><code>Locale</code>
<DD>		is the locale description string<BR>
<DT><code>Skin</code>
<DD>		is the name of the currently used skin<BR>
<DT><code>User Name</code>
<DD>		is the name of the authenticated user</DL>
<P>
<B>Server Statistics</B>
<P>
A statistical summary of the Traction server.

</P>
}
*/////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class CRuntimeInfo implements GetProperty
{	// generic default info 
	public String tractionver = 	"7.0";
	public String tractionvid = 	String.valueOf(ServerAdmin.TRACTION_SERVER_VERSION_ID);
	public String journalver =  	"1.1";
	public String metaver = 		String.valueOf(39); 
	public String runningat = 	null;
	public String runningname = null; 
	public String ftindex = 		null;	
	public String user = 		null;
	public String pwd =  		null;
	public String home =  		null;
	public String os =  			null;
	public String osver =  		null;
	public String osarch =  		null;
	public String javaver= 		null;
	public String jvmname= 		null;
	public String javavendor= 	null;
	public String javahome= 		null;
	public String classpath= 		null;
	public String extdirs= 		null;
	public String browser= 		null;
	public String locale= 		null;
	public String skin= 			null;
	public String username= 		null;

	private CRuntimeInfo()
	{
	}
	
	/**
	 * Builds a snapshot of server, Java and request details at call time. The memory and processor
	 * figures are read again on every call and are not stored.
	 */
	public static CRuntimeInfo load(TsiServletRequest req, Skin skin)
	{
		CRuntimeInfo ri = new CRuntimeInfo();			
		ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();

        ri.runningat = req.getPort().getUrl();
        ri.runningname = serverData.getServerBaseURL();
		ri.ftindex = Engine.journal.getFulltextIndexInfo();
		// defaultString turns a missing system property into an empty string, so the
		// case-insensitive checks below never see null.
		ri.user = StringUtils.defaultString(System.getProperty("user.name"));
		// A process user named root or administrator, compared without regard to case, is blanked
		// so the report never shows it; the Running As User line is then left out of the feedback
		// text.
		if (ri.user.equalsIgnoreCase("root") || ri.user.equalsIgnoreCase("administrator") )
		{
			ri.user = null;
		}
		ri.pwd = Engine.env.getWorkingDirectoryCanonical().getPath();
		File home = Engine.config.getHome();
		// A null home stays null here; the feedback text shows "(None)" for it, but the
		// traction_home_directory property returns null.
		if (home == null) 
		{
			ri.home = null;
		} 
		else 
		{
			ri.home = JavaFileUtil.getCanonicalFile(home).getPath();
		}
		ri.os = StringUtils.defaultString(System.getProperty("os.name"));
		ri.osver = StringUtils.defaultString(System.getProperty("os.version") );
		ri.osarch = StringUtils.defaultString(System.getProperty("os.arch"));
		ri.javaver= StringUtils.defaultString(System.getProperty("java.version"));
		ri.jvmname= StringUtils.defaultString(System.getProperty("java.vm.name"));
		ri.javavendor= StringUtils.defaultString(System.getProperty("java.vendor"));
		ri.javahome= StringUtils.defaultString(System.getProperty("java.home"));
		ri.classpath= StringUtils.defaultString(System.getProperty("java.class.path") );
		ri.extdirs= StringUtils.defaultString(System.getProperty("java.ext.dirs"));
		ri.browser= getBrowserInfo(req);
		ri.locale= i18n.getLocale().getName();
		// Skin name precedence: the skin passed in, then the request context's current skin name,
		// then the literal "(unknown)". A null req.ctx is tolerated.
		String skinname = (String)((skin != null) ? skin.getName() : 
					(((req.ctx != null) && (req.ctx.curSkinName != null)) ? req.ctx.curSkinName : "(unknown)")); 
		ri.skin= skinname;
		User_ u = null;
		// Any failure while resolving the user is swallowed and treated as no user, so the report
		// still builds when no one is authenticated.
		try
		{
			u = req.getUser();
		}
		catch (Exception e)
		{
			// ok
		}
		// Username is never null after this method returns; a missing user becomes a placeholder
		// sentence, which getProperty("current_username") also returns.
		ri.username= (u != null) ? u.getName() : null;
		// sanity..
		if (ri.username == null)
		{
			ri.username = "(no authenticated user information available)";
		}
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
	
	/**
	 * Used memory is the JVM's current heap size minus its free part, e.g. 512 MB total with 200
	 * MB free gives 312 MB. Limit the two reads to this expression, since the runtime can change
	 * between them.
	 */
	public String getUsedMemory()
	{
		return formatMemory(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	public String getMemoryLimit()
	{
		return formatMemory(Runtime.getRuntime().maxMemory());
	}
	
	public String getMaxHeapSize()
	{
		// The interpreter reports the requested heap in megabytes, which is scaled to bytes here,
		// e.g. 1024 becomes 1073741824. The long factors keep the product from overflowing int.
		return formatMemory(ServerAdmin.getServerDataInterpreter().getVMMaxHeapSize() * 1024L * 1024L);
	}

	private String formatMemory(long bytes)
	{
		return AbstractFile.getFormattedSize(bytes, 0);
	}
	
	/**
	 * Appends " (vX)" only when the plugin configuration holds a version string; otherwise only
	 * the display name is written.
	 */
	private final void appendPluginInfo(Plugin p, StringBuilder sb, String prefix)
	{
		sb.append (prefix);
		sb.append(p.getDisplayName() );
		final String pluginVersion = SimpleProperties.loadString(p.getConfiguration(), "version", null);
		if(pluginVersion != null) {
		    sb.append(" (v");
		    sb.append(pluginVersion);
		    sb.append(")");
		}


	}
	/**
	 * Uses "\n" as the line separator.
	 */
	public void formatForFeedback(StringBuilder sb, boolean brief)
	{
		formatForFeedback(sb, brief, "\n");
	}
	/**
	 * When brief is true, the server, system, Java and statistics sections are left out, while the
	 * Traction and browser sections are always written. The labels are padded so their colons line
	 * up in monospaced text, so keep that padding when adding labels.
	 */
	public void formatForFeedback(StringBuilder sb, boolean brief, String sep)
	{
		CLicenseInfo.formatFeedbackSectionTitle(sb, "Traction Information");
		sb.append(sep);		
		sb.append("Traction Version: " + this.tractionver);
		sb.append(sep);		
		sb.append("      Version ID: " + this.tractionvid);
		sb.append(sep);		
		sb.append(" Journal Version: " + this.journalver);
		sb.append(sep);		
		sb.append("    Meta Version: " + this.metaver);
		sb.append(sep);		
		sb.append(" Full-text Index: " + this.ftindex);
		sb.append(sep);	
		Plugin[] enabledPlugins = ConfigurationManager.getPluginFactory().getEnabledPlugins();
		int ip = 0;
		int pSz = enabledPlugins.length;
		// The first plugin carries the label, and each later one is indented by the label's width
		// so the names line up in one column.
		if (pSz > 0) {
		    appendPluginInfo(enabledPlugins[ip], sb, " Enabled Plugins: ");
		    sb.append(sep);
		    for (ip=1; ip < pSz; ip++) {
		        appendPluginInfo(enabledPlugins[ip], sb, "                  ");
		        sb.append(sep);
		    }
		} else {
		    sb.append(" Enabled Plugins: [none]");
		    sb.append(sep);
		}		
		sb.append(sep);		
		if (!brief)
		{
			CLicenseInfo.formatFeedbackSectionTitle(sb, "Server Information");
			sb.append(sep);		
			sb.append("      Located At: " + this.runningat);
			sb.append(sep);		
			sb.append("           Named: " + this.runningname);
			sb.append(sep);		
			sb.append(sep);
			CLicenseInfo.formatFeedbackSectionTitle(sb, "System Information");
			sb.append(sep);
			if (this.user != null)
			{
				sb.append(" Running As User: " + this.user);
				sb.append(sep);		
			}
			sb.append("    Server Directory: " + this.pwd);
			sb.append(sep);		
			sb.append("      Home Directory: " + ObjectUtils.defaultIfNull(this.home, "(None)"));
			sb.append(sep);	
			sb.append("    Operating System: " + this.os);
			sb.append(sep);	
			sb.append("          OS Version: " + this.osver);
			sb.append(sep);	
			sb.append("     OS Architecture: " + this.osarch);
			sb.append(sep);	
			sb.append("Available Processors: " + Runtime.getRuntime().availableProcessors() );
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
			sb.append("         Version: " + this.javaver);
			sb.append(sep);	
			sb.append("     JVM Version: " + this.jvmname);
			sb.append(sep);	
			sb.append("          Vendor: " + this.javavendor);			
			sb.append(sep);	
			sb.append("        Location: " + this.javahome);
			sb.append(sep);	
			sb.append(sep);	
		}		
		CLicenseInfo.formatFeedbackSectionTitle(sb, "Browser Information");
		sb.append(sep);	
		sb.append("            Type: " + this.browser);
		sb.append(sep);	
		sb.append("          Locale: " + this.locale);
		sb.append(sep);	
		sb.append("            Skin: " + this.skin);
		sb.append(sep);	
		sb.append("       User Name: " + this.username);
		sb.append(sep);		
		sb.append(sep);	
		if (!brief)
		{
			CLicenseInfo.formatFeedbackSectionTitle(sb, "Server Statistics");
			sb.append(sep);	
			sb.append(com.bralatix.sdk.util.Stats.renderText());
			sb.append(sep);	
		}
	}

	/**
	 * Every name here needs a matching branch in getProperty; a name without one reads as null.
	 */
	public static final String[] RUNTIME_INFO_PROPERTY_NAMES = {
		"traction_version",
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
		"current_username",
	};
	
	@Override
	public final String[] getPropertyNames()
	{
		// Returns a copy so callers cannot change the public shared array through this method.
		return Arrays.copyOf(RUNTIME_INFO_PROPERTY_NAMES,RUNTIME_INFO_PROPERTY_NAMES.length);
	}

	@Override
	public String getProperty(String propertyName)
	{
		if ("traction_version".equals(propertyName))
		{
			return this.tractionver;
		}
		
		if ("traction_version_id".equals(propertyName))
		{
			return this.tractionvid;
		}
		
		if ("traction_journal_version".equals(propertyName))
		{
			return this.journalver;
		}
		
		if ("traction_meta_version".equals(propertyName))
		{
			return this.metaver;
		}

		if ("traction_fulltext_index".equals(propertyName))
		{
			return this.ftindex;
		}

		if ("server_url".equals(propertyName))
		{
			return this.runningat;
		}
		
		if ("server_name".equals(propertyName))
		{
			return this.runningname;
		}

		if ("traction_home_directory".equals(propertyName))
		{
			return this.home;
		}
		
		if ("process_user".equals(propertyName))
		{
			return this.user;
		}
		
		if ("process_directory".equals(propertyName))
		{
			return this.pwd;
		}
		
		if ("os_name".equals(propertyName))
		{
			return this.os;
		}

		if ("os_version".equals(propertyName))
		{
			return this.osver;
		}

		if ("os_architecture".equals(propertyName))
		{
			return this.osarch;
		}

		if ("system_processors_available".equals(propertyName))
		{
			return String.valueOf(Runtime.getRuntime().availableProcessors());
		}

		if ("system_memory_free".equals(propertyName))
		{
			return getFreeMemory();
		}

		if ("system_memory_used".equals(propertyName))
		{
			return getUsedMemory();
		}

		if ("system_memory_total".equals(propertyName))
		{
			return getTotalMemory();
		}

		if ("system_memory_limit".equals(propertyName))
		{
			return getMemoryLimit();
		}
		
		if ("system_memory_max_heap".equals(propertyName))
		{
			return getMaxHeapSize();
		}
		
		if ("java_version".equals(propertyName))
		{
			return this.javaver;
		}

		if ("java_jvm_name".equals(propertyName))
		{
			return this.jvmname;
		}

		if ("java_vendor".equals(propertyName))
		{
			return this.javavendor;
		}

		if ("java_home".equals(propertyName))
		{
			return this.javahome;
		}

		if ("java_classpath".equals(propertyName))
		{
			return this.classpath;
		}

		if ("java_ext_directories".equals(propertyName))
		{
			return this.extdirs;
		}
		
		if ("current_browser".equals(propertyName))
		{
			return this.browser;
		}
		
		if ("current_locale".equals(propertyName))
		{
			return this.locale;
		}
		
		if ("current_skin".equals(propertyName))
		{
			return this.skin;
		}
		
		if ("current_username".equals(propertyName))
		{
			return this.username;
		}		
		
		return null;		
	}
    
	private static final String getBrowserInfo(HttpServletRequest req)
	{
		// The user agent description can span several lines; the lines are joined with "; " so the
		// report keeps it to one line. The separator is used as a regex pattern.
		return StringWriteUtil.getPrintedString(out -> ConfigurationManager.getUserAgentManager().getUserAgent(req,out))
			.replaceAll(System.lineSeparator(),"; ");
	}
}
