/*
 * Resolves an HTTP request to a configured user agent. init reads a mapping text file and loads
 * the user agent configurations from a directory into name2ua. It then builds an ordered list of
 * substring-match classes and a default class. Lookups first honour a "user-agent" URL parameter.
 * Otherwise they lowercase the User-Agent header and consult a bounded concurrent cache; on a miss
 * the first class in file order whose strings all occur in the header wins, else the default. init
 * must complete before any lookup, since defaultAgentClass is unset until then.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import tsi.sdk.UserAgent_;

/**
 * Maps browser User-Agent headers to the configured user agents.
 */
public final class UserAgentManager extends AbstractConfiguredElementFactory
{
	private static final String USER_AGENT_FILE_PATH = 
	    "config" + File.separator + "misc" + File.separator + "useragent.properties";
    /**
     * A block ends only at a line exactly equal to this marker; surrounding whitespace prevents
     * the match.
     */
    private static final String SEPARATOR = ">>>>>";
	public static final String NL = System.getProperties().getProperty("line.separator");

    public static final String USERAGENTS_DIR = "useragents";

    /**
     * Pairs an agent with the substrings a header must contain to select it.
     */
    private static final class UserAgentClass
    {
        private final UserAgent ua;
        private final List<String> requiredStrings;
        public
        UserAgentClass(final UserAgent ua, List<String> requiredStrings)
        {
            this.ua = ua;
            this.requiredStrings = requiredStrings;
        }
        
        public final UserAgent getAgent()
        {
            return this.ua;
        }
        
        /**
         * Matching is case-sensitive, so both sides are lowercased by the callers; an empty list
         * matches every string, which is how the default class catches everything.
         */
        public final boolean matches(final String userAgentString)
        {
            for (String requiredString : this.requiredStrings)
                if (!userAgentString.contains(requiredString))
                    return false;
            
            return true;
        }
    }

    private static final String getUserAgentsDirectoryPath(String configurationDirectoryPath)
    {
        // For example "conf" becomes "conf/useragents" on a system whose separator is "/".
        return configurationDirectoryPath + File.separator + USERAGENTS_DIR;
    }
    
    /**
     * Use the current Configuration to read the file that maps 
     * UserAgentClass files to strings it matches
     */
    private final String getUserAgentMappings()
        throws CannotInitializeException
    {
        // Any failure, including a missing file, surfaces as CannotInitializeException; the cause
        // is only logged.
        try
        {
            File uaMappingFile = Engine.config.findFile(USER_AGENT_FILE_PATH);
            if (uaMappingFile == null || !uaMappingFile.exists())
                throw new FileNotFoundException();
            
            return Files.readString(uaMappingFile.toPath(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            Debug.logSevere(e, "Failed to load user agent configuration file");
            throw new CannotInitializeException(
                    "A required file, " + USER_AGENT_FILE_PATH + ", could not be read."
                    );
        }
    }
    
    /**
     * Kept in mapping-file order, because lookup returns the first match.
     */
    private final List<UserAgentClass> agentClasses = new ArrayList<>();
    /**
     * Filled by the loader, keyed by configuration name; the URL override lowercases its key
     * before lookup.
     */
    private final Map<String, UserAgent_> name2ua = new HashMap<>();
    /**
     * Volatile so request threads see the default once init assigns it as its last step.
     */
    private volatile UserAgentClass defaultAgentClass;
    /** Upper bound on the number of cached header strings; the cache is cleared when reached. */
    private static final int MAX_CACHED_HEADERS = 10000;
    /**
     * Keys are lowercased header strings, so headers differing only in case share one entry.
     */
    private final ConcurrentHashMap<String, UserAgent> header2ua = new ConcurrentHashMap<>();
    /**
     * Only drives periodic logging; it never resets.
     */
    private final AtomicInteger missCount = new AtomicInteger(0); 
    
    public final void init(final String configurationDirectoryPath)
        throws CannotInitializeException
    {
        // Read before the configurations load, so a missing mapping file aborts init early.
        String uaMappingInfo = getUserAgentMappings();
        
        loader().createConfiguredElements(
            getUserAgentsDirectoryPath(configurationDirectoryPath),
            UserAgent_.class,
            UserAgent_.class,
            this.name2ua);
        
        // A configuration named "defaultagent" is mandatory; without it init fails.
        UserAgent_ defaultAgentUa = this.name2ua.get("defaultagent");
        if (defaultAgentUa == null)
            throw new CannotInitializeException(
                "The default user agent configuration file "
                + configurationDirectoryPath + File.separator + "defaultagent.properties"
                + ", either could not be found or could not be processed."
            );
        
        // Each block of lines names a user agent config file, followed by the strings
        // a header must contain to match it, terminated by the separator line
        StringTokenizer st = new StringTokenizer(uaMappingInfo, NL, false);
        // Consecutive line separators yield no empty tokens, so blank lines are skipped. Each
        // block must end with the separator, or nextToken throws NoSuchElementException out of
        // init.
        while (st.hasMoreTokens())
        {
            String propFile = st.nextToken();
            // Collect lines until the mapping separator
            ImmutableList.Builder<String> strs = ImmutableList.builder();
            // If the separator follows the file name directly, the list is empty and that class
            // matches every header.
            String matchstr = st.nextToken();
            while (!matchstr.equals(SEPARATOR))
            {
                strs.add(matchstr.toLowerCase());
                matchstr = st.nextToken();
            }
            
            // The lookup key is the file name run through stripPath and then stripExtension.
            String configName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(propFile));
            UserAgent_ ua = this.name2ua.get(configName);
            // An unknown name only logs a warning and drops the block; init continues.
            if (ua == null)
            {
                Debug.logWarning(
                    "Unable to find a user agent configuration file "
                        + propFile
                        + ". Cannot create a mapping from "
                        + strs
                        + " to "
                        + configName
                        + "."
                );
            }
            else
                this.agentClasses.add(
                    new UserAgentClass(
                        ua,
                        strs.build()
                    )
                );
        }

        // Built with no required strings, so it acts as the catch-all after the ordered classes.
        this.defaultAgentClass = new UserAgentClass(defaultAgentUa, ImmutableList.of());
    }

    /**
     * Get the correct user agent based on the request parameters and headers
     */
    public final UserAgent getUserAgent(HttpServletRequest req)
    {
        // The decision trail is written to the Debug.useragent writer.
        return getUserAgent(req, Debug.useragent);
    }
    
    public final UserAgent getUserAgent(HttpServletRequest req, PrintWriter explain)
    {
        // Check for user agent override in URL params
        String override = req.getParameter("user-agent");
        // An override takes precedence over the header. An unrecognized name is logged and lookup
        // falls through to the header.
        if (override != null)
        {
            final UserAgent overrideUa = this.name2ua.get(override.toLowerCase());
            if (overrideUa != null)
            {
                explain.println(
                    "Using user-agent URL OVERRIDE: "
                    + override
                    + " -> "
                    + overrideUa.getName()
                    + " ("
                    + overrideUa.getDisplayName()
                    + ")");
            
                return overrideUa;
            }
            else
                explain.println(
                    "Ignoring unrecognized user-agent URL OVERRIDE: "
                    + override);
        }

        // Check for headers
        final String agent = req.getHeader("User-Agent");
        // A missing header arrives as null and yields the default agent.
        final UserAgent ret = getUserAgentFromUserAgentHeader(agent);
        
        explain.println(
            "Using User-Agent header: "
            + agent
            + " -> "
            + ret.getName()
            + " ("
            + ret.getDisplayName()
            + ")");
        
        return ret;
    }

    /**
     * @param name
     * @return - The user agent configured under the given name, or null if there is none
     */
    public final UserAgent getUserAgentFromUserAgentName(String name)
    {
        // Unlike the URL override, the name is not lowercased here, so it must match the stored
        // key exactly.
        return this.name2ua.get(name);
    }

    /**
     * Given a user agent header from a browser, try to find the right matching configuration
     * file.
     * @param userAgentString - A user agent header from a browser.
     * @return - The matching user agent, or the default agent if none matches
     */
    public final UserAgent getUserAgentFromUserAgentHeader(final String userAgentString)
    {
        // Handled before the cache because ConcurrentHashMap rejects null keys.
        if (userAgentString == null)
        {
            Debug.useragent.println("User agent string was null for some reason. Using defaultagent.");
            return this.defaultAgentClass.getAgent();
        }
        // Normalize the user agent string for consistent key behavior
        final String userAgentStr = userAgentString.toLowerCase();
        UserAgent ret = this.header2ua.get(userAgentStr);
        if (ret != null)
            return ret;
        // Record the miss and how many times we've had one
        final int updatedMissCount = this.missCount.incrementAndGet();
        // Logs every sixteenth miss; for example, counts 16 and 32 are logged, while 17 is not.
        if ((updatedMissCount & 0xF) == 0)
            Debug.useragent.println("The number of user agent header to UserAgent cache misses has reached ", updatedMissCount);
        
        // The whole cache is dropped rather than evicting entries. Under concurrency size() is
        // approximate, so the bound is soft.
        if (this.header2ua.size() >= MAX_CACHED_HEADERS)
            this.header2ua.clear();
        // Matching runs before insertion, so racing threads may each compute a result; getOrPut
        // keeps whichever landed first.
        return getOrPut(userAgentStr, findMatchingUserAgent(userAgentStr));
    }
    
    private final UserAgent getOrPut(String userAgentString, UserAgent matchingUserAgent)
    {
        // putIfAbsent returns the existing value, or null when this call inserted it.
        UserAgent alreadyCached = this.header2ua.putIfAbsent(userAgentString, matchingUserAgent);
        if (alreadyCached == null)
            return matchingUserAgent;
        else
            return alreadyCached;
    }
    
    private final UserAgent findMatchingUserAgent(final String userAgentString)
    {
        if (userAgentString != null)
        {
            // The first matching class wins, so more specific blocks must appear earlier in the
            // mapping file. For example, a header containing both "safari" and "chrome" picks
            // whichever matching block comes first.
            for (UserAgentClass uac : this.agentClasses)
                if (uac.matches(userAgentString))
                    return uac.getAgent();
        }
        
        // Reached when no class matched.
        Debug.useragent.println("User agent string (", userAgentString, ") doesn't fit any known mappings - using defaultagent.");
        return this.defaultAgentClass.getAgent();
    }
}
