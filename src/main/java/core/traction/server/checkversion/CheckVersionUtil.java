/*
 * Fetches the latest-release record from a URL set in the server settings, caches it in a JSON
 * properties file under settings, and decides whether it should be shown. checkVersion downloads
 * the record after admin and license checks, stores it in the cache and stamps the check time;
 * checkVersionIfTime does this at most about once a day. Readers load the cache and filter it
 * through isHiddenOrSkipped, which reads the settings written by skipAvailableUpdate (lasting for
 * that release date) and remindMeAvailableUpdateLater (lasting one week). The cache file is opened
 * lazily and cleared on opening if it holds a release not newer than the running one.
 */
package core.traction.server.checkversion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.sdk.props.MasterPropStore;

/**
 * Checks for, caches, and skips or hides available TeamPage updates.
 */
public final class CheckVersionUtil
{
	private CheckVersionUtil()
	{
		// Not used.
	}
	

	public static final TractionTeamPageVersionDetails createVersionDetails(final String name, final double id, final long date)
	{
		return(new SimpleTractionTeamPageVersionDetails(name, id, date));
	}


	public static final TractionTeamPageVersionDetails loadVersionDetails(final GetProperty props)
	{
		// Each missing field gets a sentinel (Double.MIN_VALUE for id, Long.MIN_VALUE for date),
		// and any sentinel makes the result null. The name defaults to the id as text, so a record
		// with id 4.2 and no name gets the name "4.2".
		final double id= SimpleProperties.loadDouble(props, "id", Double.MIN_VALUE);
		final String name= SimpleProperties.loadString(props, "name", String.valueOf(id));
		final long date= SimpleProperties.loadLong(props, "date", Long.MIN_VALUE);
		if(name==null || id==Double.MIN_VALUE || date==Long.MIN_VALUE)
		{
			return(null);
		}
		return(new SimpleTractionTeamPageVersionDetails(name, id, date));
	}


	public static final TractionTeamPageVersionDetails getRunningVersionDetails()
	{
		// The name is the running version id rendered as text.
		return(new SimpleTractionTeamPageVersionDetails(String.valueOf(ServerAdmin.TRACTION_SERVER_VERSION_ID), ServerAdmin.TRACTION_SERVER_VERSION_ID, 1795536693307l));
	}


	// --- Save Available Updates ---


	private static final String SERVER_PROP_NAME_SKIPPED_VERSION_DATE= "check_version_skipped_version_date";

	/**
	 * Suppresses the cached update for as long as its release date stays the same, but only when
	 * the given date equals the cached update's date to the millisecond. An older notification's
	 * date only logs a warning. An update that is already hidden or skipped comes back null from
	 * the lookup and is reported as unknown.
	 */
	public static final synchronized void skipAvailableUpdate(final Context context, final Date dateOfVersionToSkip)
	{
		final TractionTeamPageVersionDetails details= getAvailableUpdateVersionDetails(context.getTodaysDate());
		if(details==null)
		{
			Debug.logWarning("Cannot skip an available update: no available update known.");
			return;
		}
		if(!dateOfVersionToSkip.equals(new Date(details.getDate())))
		{
			Debug.logWarning(dateOfVersionToSkip+" is not the latest known available update version (skipAvailableUpdate).");
			return;
		}
		try
		{
			final ServerSettingsChange ssc= context.getSdkFactory().createServerSettingsChange();
			SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_SKIPPED_VERSION_DATE, dateOfVersionToSkip);
			ssc.submit();
		}
		catch(final Exception e)
		{
			// Storage failures are logged rather than thrown, so the AJAX caller still answers
			// success.
			Debug.logSevere(e, "Failed to store property for skipping latest available version");
		}
	}


	private static final String SERVER_PROP_NAME_HIDDEN_VERSION_DATE= "check_version_hidden_version_date";
	private static final String SERVER_PROP_NAME_HIDDEN_VERSION_START= "check_version_hidden_version_start";

	/**
	 * Hides the cached update for one week from today by storing its date and the start time
	 * together; isHiddenOrSkipped honours the hide only when both are present.
	 */
	public static final synchronized void remindMeAvailableUpdateLater(final Context context, final Date dateOfVersionToSkip)
	{
		final TractionTeamPageVersionDetails details= getAvailableUpdateVersionDetails(context.getTodaysDate());
		if(details==null)
		{
			Debug.logWarning("Cannot remind later of an available update: no available update known.");
			return;
		}
		if(!dateOfVersionToSkip.equals(new Date(details.getDate())))
		{
			Debug.logWarning(dateOfVersionToSkip+" is not the latest known available update version (remindMeLater).");
			return;
		}
		try
		{
			final ServerSettingsChange ssc= context.getSdkFactory().createServerSettingsChange();
			SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_HIDDEN_VERSION_DATE, dateOfVersionToSkip);
			SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_HIDDEN_VERSION_START, context.getTodaysDate());
			ssc.submit();
		}
		catch(final Exception e)
		{
			Debug.logSevere(e, "Failed to store property for skipping latest available version");
		}
	}


	// --- Load Available Updates ---


	private static final String LATEST_VERSION_CACHED_PROPERTIES_FILE_NAME = "latest-version.properties";
	private static final String LATEST_VERSION_CACHED_PROPERTIES_FILE_PATH = "settings/" + LATEST_VERSION_CACHED_PROPERTIES_FILE_NAME;

	/**
	 * Built on first use. If the file holds a release that is the same as or older than the
	 * running one, the file is cleared, so an upgrade removes the stale notice. An IOException is
	 * wrapped in ConcurrentException, which getLatestCachedVersionProps turns into a null result
	 * for that lookup.
	 */
	private static final LazyInitializer<ConcurrentPropertiesFile> LATEST_VERSION_CACHE_PROPS= new LazyInitializer<ConcurrentPropertiesFile>()
	{
		@Override
		protected final ConcurrentPropertiesFile initialize()
		throws ConcurrentException
		{
			final File cacheFile= Engine.config.getMappedSystemFile(LATEST_VERSION_CACHED_PROPERTIES_FILE_PATH);
			try
			{
				final ConcurrentPropertiesFile ret= ConcurrentPropertiesFile.createInstance(cacheFile, ConcurrentPropertiesFile.EncodingStyle.JSON);
				final TractionTeamPageVersionDetails cachedDetails= loadVersionDetails(ret.getProperties());
				if(cachedDetails!=null && cachedDetails.isOlderThanOrSameAs(getRunningVersionDetails()))
				{
					ret.clear("");	// Cached version is not newer than the running one.
				}
				return(ret);
			}
			catch(final IOException e)
			{
				throw new ConcurrentException("CheckVersionUtil cached deatils could not be successfully initialized.", e);
			}
		}
	};


	/**
	 * Returns null instead of throwing when the cache cannot be opened, and every caller then
	 * treats the update as unknown or skips the write.
	 */
	private static final ConcurrentPropertiesFile getLatestCachedVersionProps()
	{
		try
		{
			return(LATEST_VERSION_CACHE_PROPS.get());
		}
		catch (final ConcurrentException e)
		{
			Debug.logError(e, "Unable to retrieve cached TeamPage version details");
			return(null);
		}
	}


	/**
	 * Returns the cached update only if it is neither skipped nor inside its hide week; otherwise
	 * it returns null.
	 */
	public static final TractionTeamPageVersionDetails getAvailableUpdateVersionDetails(final Date now)
	{
		final TractionTeamPageVersionDetails details= loadAvailableUpdateVersionDetails();
		if(details!=null && !isHiddenOrSkipped(details, now))
		{
			return(details);
		}
		return(null);
	}


	private static synchronized TractionTeamPageVersionDetails loadAvailableUpdateVersionDetails()
	{
		final ConcurrentPropertiesFile props= getLatestCachedVersionProps();
		if(props==null)
		{
			return(null);
		}
		return(loadVersionDetails(props.getProperties()));
	}


	/**
	 * Reads the record and its htmlDesc under one class lock, so the description belongs to the
	 * record that was tested. The result is null when htmlDesc is absent.
	 */
	public static final synchronized String getAvailableUpdateVersionDescriptionHtml(final Date now)
	{
		final ConcurrentPropertiesFile props= getLatestCachedVersionProps();
		if(props==null)
		{
			return(null);
		}
		final TractionTeamPageVersionDetails details= loadVersionDetails(props.getProperties());
		if(details!=null && !isHiddenOrSkipped(details, now))
		{
			return(props.getProperties().getProperty("htmlDesc"));
		}
		return(null);
	}


	/**
	 * Removes all three suppression settings in one settings change. In this class it is called
	 * only after a forced check finds an update, so an explicit check shows that update again.
	 */
	private static final void unHideAndUnSkip(final Context context)
	{
		try
		{
			final ServerSettingsChange ssc= context.getSdkFactory().createServerSettingsChange();
			final PropStore serverProps= ssc.getPropStore();
			serverProps.removeProperty(SERVER_PROP_NAME_SKIPPED_VERSION_DATE);
			serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_DATE);
			serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_START);
			ssc.submit();
		}
		catch(final Exception e)
		{
			Debug.logSevere(e, "Failed to un-hide/un-skip latest available update");
		}
	}


	private static final boolean isHiddenOrSkipped(final TractionTeamPageVersionDetails details, final Date now)
	{
		final GetProperty serverProps= ServerAdmin.getServerSettings();
		// A missing skip setting defaults to 0, so it skips only an update whose stored date is
		// exactly 0.
		final long skippedVersionDate= SimpleProperties.loadLong(serverProps, SERVER_PROP_NAME_SKIPPED_VERSION_DATE, 0);
		if(skippedVersionDate==details.getDate())
		{
			return(true);
		}
		final long hiddenVersionDate= SimpleProperties.loadLong(serverProps, SERVER_PROP_NAME_HIDDEN_VERSION_DATE, Long.MIN_VALUE);
		final long hiddenVersionStart= SimpleProperties.loadLong(serverProps, SERVER_PROP_NAME_HIDDEN_VERSION_START, Long.MIN_VALUE);
		// Hiding needs both stored values. The hidden version date must match the update's date,
		// so a newer update is not hidden during that week.
		if(hiddenVersionDate!=Long.MIN_VALUE && hiddenVersionDate==details.getDate() && hiddenVersionStart!=Long.MIN_VALUE)
		{
			// Example: a hide started at noon on day 0 and now at noon on day 6 give a diff of
			// 518,400,000 ms, below 604,800,000, so the update is still hidden. At noon on day 7
			// the diff equals the limit and the update shows again.
			final long diff=  now.getTime() - hiddenVersionStart;
			if(diff < 1000l*60*60*24*7)	// within one week.
			{
				return(true);
			}
		}
		return(false);
	}


	// --- Check for Updates ---


	private static final String SERVER_PROP_NAME_URL= "check_version_url";
	private static final String SERVER_PROP_NAME_LAST= "check_version_last";

	/**
	 * One day is 86,400,000 ms; it is computed in int arithmetic, where it fits.
	 */
	private static final long NORMAL_MINIMUM_MS_BETWEEN_CHECKS= 1000 * 60 * 60 * 24;


	public static final void checkVersionIfTime(final Context context)
	throws AuthenticationException, LicenseException
	{
		if(!isTimeToCheck(context))
		{
			Debug.daemon.println("Not time to check for a new version of Traction TeamPage.");
			return;
		}
		checkVersion(context);
	}


	/**
	 * Reports whether the cache now holds any readable update record, ignoring skip and hide; when
	 * it does, those settings are removed.
	 */
	public static final boolean forceCheckForNewVersion(final Context context)
	throws AuthenticationException, LicenseException
	{
		checkVersion(context);
		if(loadAvailableUpdateVersionDetails()==null)
		{
			return(false);
		}
		unHideAndUnSkip(context);
		return(true);
	}


	/**
	 * The admin and license checks run before any network request. The last-check time is saved
	 * only after the download has been stored, so a failed store lets the next checkVersionIfTime
	 * call try again.
	 */
	public static final void checkVersion(final Context context)
	throws AuthenticationException, LicenseException
	{
		context.getSecurityManager().checkServerAdminX();
		checkIsEligibleToCheckX();
		final URI uri;
		try
		{
			uri= getCheckVersionURI();
		}
		catch(final Exception e)
		{
			// Any failure while building the request URI is rethrown as a ConfigurationException.
			throw new ConfigurationException("Failed to set up an HTTP request for the most recent version of TeamPage.", e);
		}
		final HttpResult<TempFile> result= HttpUtil.download2tempfile(uri, null, "latest-version.json", context, true, Debug.background, null);
		try
		{
			updateLatestVersionInfo(result.getResponseBody());
		}
		catch(final IOException | InterruptedException e)
		{
			Debug.logError(e, "Failed to retrieve or store information about the latest available TeamPage update.");
			throw new ConfigurationException("Request for latest TeamPage version information failed (url = "+uri+")", e);
		}
		saveTimeOfLastCheck(context);
	}


	/**
	 * Unlike unHideAndUnSkip, this also drops the last-check time, which reads as 0 afterwards and
	 * so lets the next checkVersionIfTime call check at once.
	 */
	public static final void clearUpdateProperties(final PropStore serverProps)
	{
		serverProps.removeProperty(SERVER_PROP_NAME_LAST);
		serverProps.removeProperty(SERVER_PROP_NAME_SKIPPED_VERSION_DATE);
		serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_DATE);
		serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_START);
	}


	private static final void saveTimeOfLastCheck(final Context context)
	{
		try
		{
			final ServerSettingsChange ssc= context.getSdkFactory().createServerSettingsChange();
			SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_LAST, context.getTodaysDate());
			ssc.submit();
		}
		catch(final Exception e)
		{
			Debug.logSevere(e, "Failed to store last automatic version check date");
		}
	}


	private static final void updateLatestVersionInfo(final TempFile tempFile)
	throws IOException
	{
		try(final InputStream input= tempFile.getInputStream())
		{
			final Properties p= new Properties();
			// The downloaded JSON body is loaded into a Properties object, which is then written
			// to the cache under the class lock.
			PropertiesUtil.loadPropertiesJSONAllowError(p, input);
			updateLatestVersionInfo(p);
		}
	}

	/**
	 * Static synchronized, so it shares the class lock with the cache readers and a reader never
	 * sees a half-written cache.
	 */
	private static final synchronized void updateLatestVersionInfo(final Properties p)
	throws IOException
	{
		final ConcurrentPropertiesFile props= getLatestCachedVersionProps();
		if(props==null)
		{
			return;
		}
		props.setProperties(p, "");
	}


	private static final void checkIsEligibleToCheckX()
	throws LicenseException
	{
		final CLicenseInfo lic= ServerAdmin.getLicenseInfo();
		if(lic.isBogus())
		{
			throw new LicenseException("Skipping scheduled Traction TeamPage version check because there is a problem with this server's license.");
		}
		if(lic.isMissing())
		{
			throw new LicenseException("Skipping scheduled Traction TeamPage version check because this server does not have a license.");
		}
	}


	private static final boolean isTimeToCheck(final Context context)
	{
		// A missing last-check time reads as 0, so the first call checks. Example: a check at
		// 09:00 and a call at 09:00 the next day differ by exactly 86,400,000 ms, which is not
		// greater than the limit, so that call waits.
		final long msSinceLast= context.getTodaysDate().getTime() - SimpleProperties.loadLong(context.getServer().getSettings(), SERVER_PROP_NAME_LAST, 0);
		if(msSinceLast > NORMAL_MINIMUM_MS_BETWEEN_CHECKS)
		{
			return(true);
		}
		return(false);
	}


	private static final URI getCheckVersionURI() throws URISyntaxException
	{
		// Each parameter is appended after an "&" with its key and value URL-encoded, in the map's
		// iteration order.
		final StringBuilder urlSpec= new StringBuilder(SimpleProperties.loadString(ServerAdmin.getServerSettings(), SERVER_PROP_NAME_URL));
		for(final Map.Entry<String, String> param : getUrlParameters(ServerAdmin.getLicenseInfo()).entrySet())
		{
			urlSpec.append("&");
			UrlUtil.printUrlEncoding(urlSpec, param.getKey());
			urlSpec.append("=");
			UrlUtil.printUrlEncoding(urlSpec, param.getValue());
		}
		return(new URI(urlSpec.toString()));
	}


	/**
	 * Sends the running version id and build date, the license id, the maintenance and expiration
	 * dates only when they are set, and the default cookie locale name.
	 */
	private static final Map<String, String> getUrlParameters(final CLicenseInfo lic)
	{
		final Map<String, String> params= new HashMap<>();
		final GetPutProperty paramProps= SimpleProperties.asGetPutProperty(params);
		SimpleProperties.saveDouble(paramProps, "vi", ServerAdmin.TRACTION_SERVER_VERSION_ID);
		SimpleProperties.saveDate(paramProps, "vd", ServerAdmin.buildDate);
		SimpleProperties.saveString(paramProps, "li", lic.getLicenseID());
		final Date lm= lic.getMaintenance();
		if(lm!=null)
		{
			SimpleProperties.saveDate(paramProps, "lm", lm);
		}
		final Date lx= lic.getExpiration();
		if(lx!=null)
		{
			SimpleProperties.saveDate(paramProps, "lx", lx);
		}
		SimpleProperties.saveString(paramProps, "l", MasterPropStore.getDefaultUserDataInterpreter().getCookieDefaults().getLocale().getName());
		return(params);
	}
}
