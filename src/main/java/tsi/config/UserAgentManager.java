/*
 * Resolves an HTTP request to one of the configured UserAgent profiles. Construction reads the
 * mapping file, has the loader fill name2ua from the useragents directory, and builds an ordered
 * list of match classes plus a catch-all default. At request time the checks run in this order: a
 * "user-agent" URL parameter naming a profile, then a Sec-CH-UA header mentioning ipad or iphone,
 * then the lowercased User-Agent header. The header is first looked up in a bounded concurrent
 * cache, and on a miss it is matched against the classes in file order, falling back to
 * defaultagent.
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

import org.apache.commons.lang3.Strings;

import tsi.sdk.UserAgent_;

public final class UserAgentManager extends AbstractConfiguredElementFactory {
	
	/**
	 * If no configured profile has this name, the constructor adds one under it, copied from the
	 * defaultagent configuration.
	 */
	public static final String RECURSIVE_USER_AGENT_NAME = "teampage";
	
	private final static String USER_AGENT_FILE_PATH = "config" + File.separator + "misc" + File.separator + "useragent.properties";
	/**
	 * A line holding exactly this string ends each entry in the mapping file.
	 */
	private final static String SEPARATOR = ">>>>>"; //$NON-NLS-1$
	
	/**
	 * The mapping file is tokenized on each character of this string, so empty lines produce no
	 * tokens.
	 */
	public final static String NL = System.getProperties().getProperty("line.separator"); //$NON-NLS-1$
	public final static String USERAGENTS_DIR = "useragents"; //$NON-NLS-1$

	
	/**
	 * Pairs a profile with lowercased strings that must all appear in a header for the profile to
	 * apply.
	 */
	private final static class UserAgentClass {
		private final UserAgent ua;
		private final List<String> requiredStrings;
		
		public UserAgentClass(UserAgent ua, List<String> requiredStrings){
			this.ua = ua;
			this.requiredStrings = requiredStrings;
		}
		
		public final UserAgent getAgent(){
			return this.ua;
		}
		
		/**
		 * Tests whether all required strings occur in the given user agent string.
		 * @param userAgentString Any string.
		 * @return true if all of the required strings occur in userAgentString, false otherwise.
		 */
		public final boolean matches(String userAgentString){
			// An empty list never enters the loop and so matches any string, which is how the
			// default class always matches; callers pass lowercased text because the required
			// strings were lowercased.
			for(String requiredString : requiredStrings){
				if(!userAgentString.contains(requiredString)){
					return false;
				}
			}
			
			return true;
		}
	}
	/**
	 * For example, "conf" becomes "conf/useragents" where the file separator is "/".
	 */
	private static final String getUserAgentsDirectoryPath(String configurationDirectoryPath) {
		return configurationDirectoryPath + File.separator + USERAGENTS_DIR;
	}

	/**
	 * Reads the user agent mapping file.
	 * @throws CannotInitializeException if the mapping file cannot be found or read.
	 */
	private final String getUserAgentMappings() throws CannotInitializeException {
		try {
			// Any failure here, including a missing file, is logged and rethrown as
			// CannotInitializeException, so the constructor fails.
			File uaMappingFile = Engine.config.findFile(USER_AGENT_FILE_PATH);
			if ((uaMappingFile == null) || !uaMappingFile.exists()) {
				throw new FileNotFoundException();
			}
			return Files.readString(uaMappingFile.toPath(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Debug.logSevere(e, "Failed to load user agent configuration file");
			throw new CannotInitializeException("A required file, " + USER_AGENT_FILE_PATH + ", could not be read.");
		}
	}

	/**
	 * Kept in mapping-file order, and the first class that matches wins, so earlier entries take
	 * precedence over later ones.
	 */
	private final List<UserAgentClass> agentClasses = new ArrayList<UserAgentClass>();

	/**
	 * Keyed by configuration name and filled by the loader in the constructor.
	 */
	private final Map<String, UserAgent_> name2ua = new HashMap<String, UserAgent_>();

	/**
	 * Wraps defaultagent with no required strings; it is returned for a null header or when no
	 * class matches.
	 */
	private final UserAgentClass defaultAgentClass;
	
	/** Upper bound on the number of cached header strings. */
	private static final int MAX_CACHED_HEADERS = 10000;
	
	/**
	 * Caches lowercased header strings to resolved agents. The cache is cleared when it reaches
	 * MAX_CACHED_HEADERS entries, so it cannot grow without bound.
	 */
	private final ConcurrentHashMap<String, UserAgent> header2ua
		= new ConcurrentHashMap<String, UserAgent>();
	
	/**
	 * Counts cache misses only for throttled logging; it is never reset.
	 */
	private final AtomicInteger missCount = new AtomicInteger(0);
	
	public static final UserAgentManager createInstance(final String configDirectoryPath){
		return new UserAgentManager(configDirectoryPath);
	}
	
	private UserAgentManager(final String configDirectoryPath) {
		super(configDirectoryPath);
		
		// The mapping file is read before any profile is loaded, so a missing file aborts
		// construction first.
		String uaMappingInfo = getUserAgentMappings();

		initLoader().createConfiguredObjects(getUserAgentsDirectoryPath(configDirectoryPath), UserAgent_.class, UserAgent_.class, name2ua);
		// A profile named defaultagent is mandatory, because it backs both the fallback class and
		// the teampage copy.
		final UserAgent_ defaultAgentUa = name2ua.get("defaultagent");
		if (defaultAgentUa == null) {
			throw new CannotInitializeException("The default user agent configuration file " + configDirectoryPath + File.separator
				+ "defaultagent.properties, either could not be found or could not be processed.");
		}
		
		// INITIALIZE AUXILIARY
		if (!name2ua.containsKey(RECURSIVE_USER_AGENT_NAME)) {
			name2ua.put(RECURSIVE_USER_AGENT_NAME, new UserAgent_(defaultAgentUa.getConfiguration().withNewName(RECURSIVE_USER_AGENT_NAME)));
		}
		
		// Each mapping is a property file name followed by match strings, terminated by SEPARATOR
		StringTokenizer st = new StringTokenizer(uaMappingInfo,NL,false);
		// Each entry is a property file path, then its match strings, then SEPARATOR; if the last
		// entry lacks SEPARATOR, nextToken throws NoSuchElementException and construction fails.
		while(st.hasMoreTokens()){
			String propFile = st.nextToken();
			ImmutableList.Builder<String> strs = ImmutableList.builder();
			for(String matchstr = st.nextToken(); !matchstr.equals(SEPARATOR); matchstr = st.nextToken()){
				// Lowercased so that comparisons against lowercased headers are case-insensitive.
				strs.add(matchstr.toLowerCase());
			}

			// Now find the UserAgent object
			String configName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(propFile));
			UserAgent_ ua = name2ua.get(configName);
			
			if(ua == null){
				Debug.logWarning("Unable to find a user agent configuration file " + propFile + ". Cannot create a mapping from " + strs + " to " + configName + ".");
				// A name with no loaded profile is only logged, and that entry is dropped.
				continue;
			}
				
			agentClasses.add(new UserAgentClass(ua, strs.build()));
		}
		
		// The empty list makes this class match everything, but it is returned directly rather
		// than placed in agentClasses.
		defaultAgentClass = new UserAgentClass(defaultAgentUa, ImmutableList.of()); 
	}
	
	public final UserAgent getUserAgent(HttpServletRequest req) {
		// Explanations go to the Debug.useragent writer.
		return getUserAgent(req, Debug.useragent);
	}
	
	public final UserAgent getUserAgent(HttpServletRequest req, final PrintWriter explain){
		// The override is lowercased before lookup; an unknown value is reported and detection
		// carries on with the headers.
		String override = req.getParameter("user-agent");
		if(override != null){
			UserAgent ret = name2ua.get(override.toLowerCase());
			if(ret != null){
				explain.println("Using user-agent URL OVERRIDE: " + override + " -> " + ret.getName() + " (" + ret.getDisplayName() + ")");
				return ret;
			}else{
				explain.println("Ignoring unrecognized user-agent URL OVERRIDE: " + override);
			}
		}
		
		// These two checks return without writing to explain, and they return null if no profile
		// named ipad or iphone was loaded.
		final String device = req.getHeader("Sec-CH-UA");
		if(device != null) {
		 	if(Strings.CI.contains(device, "ipad")){
				return getUserAgentFromUserAgentName("ipad");
			} else if(Strings.CI.contains(device, "iphone")){
				return getUserAgentFromUserAgentName("iphone");
			}
		}
		
		final String agent = req.getHeader("User-Agent"); //$NON-NLS-1$

		// A null header is handled inside the call by returning the default agent.
		final UserAgent ret = getUserAgentFromUserAgentHeader(agent); 
		explain.println("Using User-Agent header: " + agent + " -> " + ret.getName() + " (" + ret.getDisplayName() + ")");
		return ret;
	}
	
	/**
	 * An exact key lookup with no lowercasing; it returns null for an unknown name.
	 */
	public final UserAgent getUserAgentFromUserAgentName(final String name){
		return name2ua.get(name);
	}
	
	public final UserAgent getUserAgentFromUserAgentHeader(String userAgentString) {
	
		// The default for a null header is returned without being cached.
		if(userAgentString == null){
			Debug.useragent.println("User agent string was null for some reason. Using defaultagent.");
			return defaultAgentClass.getAgent();
		}

		// Lowercasing makes cache keys case-insensitive and matches the lowercased required
		// strings.
		userAgentString = userAgentString.toLowerCase();
		
		UserAgent ret = header2ua.get(userAgentString);
		if (ret != null) {
			return ret;
		}
		
		int updatedMissCount = missCount.incrementAndGet();
		// Only every sixteenth miss is logged (16, 32, 48, ...), which keeps a flood of distinct
		// headers from filling the log.
		if ((updatedMissCount & 0xF) == 0) {
			Debug.useragent.println("The number of user agent header to UserAgent cache misses has reached ",
					updatedMissCount);
		}
		
		// Rather than evicting single entries, the whole cache is dropped at 10000 entries, so
		// lookups miss again until it refills.
		if (header2ua.size() >= MAX_CACHED_HEADERS) {
			header2ua.clear();
		}
		return getOrPut(userAgentString, findMatchingUserAgent(userAgentString));
	}

	/**
	 * With putIfAbsent, if another thread cached this header first, its agent is returned, so
	 * callers agree on the cached value.
	 */
	private final UserAgent getOrPut(final String userAgentString, final UserAgent matchingUserAgent) {
		final UserAgent alreadyCached = header2ua.putIfAbsent(userAgentString, matchingUserAgent);

		if (alreadyCached == null) {
			return matchingUserAgent;
		}
		
		return alreadyCached;
	}
	
	private final UserAgent findMatchingUserAgent(final String userAgentString) {
		
		if (userAgentString != null) {

			for(UserAgentClass uac : agentClasses){
				if(uac.matches(userAgentString)){
					return uac.getAgent();
				}
			}
		}
		
		Debug.useragent.println("User agent string (", userAgentString, ") doesn't fit any known mappings - using defaultagent.");
		return defaultAgentClass.getAgent();
	}
}
