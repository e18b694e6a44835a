/*
 * Template boolean tag that decides whether a newer build than the one a request reports is
 * available. eval switches the thread locale to the request's "l" value around the inherited
 * evaluation and restores it afterwards. isTrue parses version details from tag attributes, with
 * request data as fallback, logs the check, then compares them with the latest details. Those
 * details come from a properties file named by the latestVersionDetailsFile attribute when it
 * loads, else from SupportUtil. The comparison publishes the current version, and for an available
 * update the new version and a message, into support.* scope variables.
 */
package com.bralatix.support.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.http.ServiceTemporarilyUnavailableException;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.support.AvailableUpdateInfo;
import com.bralatix.support.SupportUtil;

import core.traction.server.checkversion.CheckVersionUtil;
import core.traction.server.checkversion.TractionTeamPageVersionDetails;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class UpdateAvailable extends BooleanScopeTag {

	public UpdateAvailable(Configuration config) {
		super(config);
	}

	private static final long JAN_1_1996_MS_SINCE_EPOCH = 820454400000L; // build dates at or before this are rejected as invalid

	/**
	 * Scope variable names written by compareVersionWithLatest. The currentversion ones are set
	 * whenever the inputs are valid and latest details exist; the updateversion ones are set only
	 * when an update is available.
	 */
	private static final String VAR_MESSAGE = "support.updateavailable.message";
	private static final String VAR_UPDATE_VERSION_ID = "support.updateversion.id";
	private static final String VAR_UPDATE_VERSION_DATE = "support.updateversion.date";
	private static final String VAR_UPDATE_VERSION_NAME = "support.updateversion.name";
	private static final String VAR_CURRENT_VERSION_ID = "support.currentversion.id";
	private static final String VAR_CURRENT_VERSION_DATE = "support.currentversion.date";
	private static final String VAR_CURRENT_VERSION_NAME = "support.currentversion.name";
	private static final String VAR_UPDATE_VERSION_DESCRIPTION = "support.updateversion.description";
	private static final String VAR_UPDATE_VERSION_CHANGELOGURL = "support.updateversion.changelogurl";
	
	/**
	 * Fills the localized message with six arguments in order: requested name, id and build date,
	 * then the same three for the available version. Dates are formatted in DateFormat's LONG
	 * style with the JVM default locale.
	 */
	private static final String getUpdateRequiredMessage(final TractionTeamPageVersionDetails reqVersionDetails, final TractionTeamPageVersionDetails availableUpdateDetails) {
		final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		return i18n.msg("@support", "checkversion_update_available", new String[] {
				reqVersionDetails.getName(),
				String.valueOf(reqVersionDetails.getId()),
				dateFormat.format(Long.valueOf(reqVersionDetails.getDate())),
				availableUpdateDetails.getName(),
				String.valueOf(availableUpdateDetails.getId()),
				dateFormat.format(Long.valueOf(availableUpdateDetails.getDate()))
		});
	}

	private static final TractionLocale setLocaleForMessages(final GetProperty reqProps) {
		// sets the thread's locale from the request's "l" property and returns the previous one
		final String localeName = SimpleProperties.loadString(reqProps, "l", "en");
		final TractionLocale oldLocale = ThreadLocalData.getLocale();
		ThreadLocalData.setLocale(ServerConfiguration.getInstance().getI18nFactory().getLocale(localeName, true));
		return oldLocale;
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		// The locale is set before super.eval so everything evaluated inside sees it; the finally
		// block restores it even when isTrue throws, so the change does not leak to later work on
		// the same thread.
		final TractionLocale oldLocale = setLocaleForMessages(getRequestProperties(scope));
		try {
			super.eval(scope, out);
		} finally {
			ThreadLocalData.setLocale(oldLocale);
		}
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		// get the version details from the request, log that we got them, and then compare them against the latest details available to us
		final GetProperty reqProps = getRequestProperties(scope);
		// Parsing is left to SupportUtil and validation of id and date happens only in
		// compareVersionWithLatest, after logging, so invalid requests are still logged.
		final TractionTeamPageVersionDetails reqVersionDetails = SupportUtil.getRequestVersionDetails(reqProps);
		SupportUtil.logCheckVersionRequest(scope.getContext(), reqVersionDetails, reqProps);
		return compareVersionWithLatest(scope, reqVersionDetails);
	}

	/**
	 * Tag attributes take precedence and any property not set on the tag is looked up in the
	 * current request's data, so a page can fix a value or let the client supply it.
	 */
	private final GetProperty getRequestProperties(final Scope scope) {
		return getAttributesAsGetProperty(this, scope).withDefaults(scope.getContext().getRequest().getRequestData());
	}

	/**
	 * Throws MessageException for a non-positive id or a build date at or before the cutoff, and
	 * ServiceTemporarilyUnavailableException when no latest details exist; nothing is written to
	 * scope in those cases. Example: id 0 fails the first check; id 5 with date 0 fails the
	 * second.
	 */
	private final boolean compareVersionWithLatest(final Scope scope, final TractionTeamPageVersionDetails reqVersionDetails) throws MessageException {
		if (reqVersionDetails.getId() <= 0) {
			throw new MessageException("No current TeamPage version was specified.");
		}
		if (reqVersionDetails.getDate() <= JAN_1_1996_MS_SINCE_EPOCH) {
			throw new MessageException("No valid TeamPage version build date was specified.");
		}
		
		final TractionTeamPageVersionDetails latestVersionDetails = getLatestVersionDetails(scope);
		if (latestVersionDetails == null) {
			throw new ServiceTemporarilyUnavailableException("The update check feature is not currently available. Please try again shortly.");
		}
		// Current-version variables are set before the branch so templates can show them either
		// way; this date stays raw milliseconds, while the update date below is wrapped in a Date.
		scope.setVariable(VAR_CURRENT_VERSION_NAME, reqVersionDetails.getName());
		scope.setVariable(VAR_CURRENT_VERSION_ID, reqVersionDetails.getId());
		scope.setVariable(VAR_CURRENT_VERSION_DATE, reqVersionDetails.getDate());
		
		// When isOlderThan is false, the else branch stores the no-update message under the same
		// message variable and leaves the update variables unset.
		if (reqVersionDetails.isOlderThan(latestVersionDetails)) {
			// an update is available: populate its details into variables and return true
			SimpleProperties.saveString(scope, VAR_MESSAGE, getUpdateRequiredMessage(reqVersionDetails, latestVersionDetails));
			scope.setVariable(VAR_UPDATE_VERSION_NAME, latestVersionDetails.getName());
			scope.setVariable(VAR_UPDATE_VERSION_ID, latestVersionDetails.getId());
			scope.setVariable(VAR_UPDATE_VERSION_DATE, new Date(latestVersionDetails.getDate()));
			// Description and changelog URL always come from SupportUtil, even when the details
			// were read from the file, because getLatestVersionDetails returns only the details
			// part of the file's data.
			scope.setVariable(VAR_UPDATE_VERSION_DESCRIPTION, SupportUtil.getLatestVersionDescription());
			scope.setVariable(VAR_UPDATE_VERSION_CHANGELOGURL, SupportUtil.getLatestVersionChangeLogUrl());
			return true;
		} else {
			SimpleProperties.saveString(scope, "support.updateavailable.message", i18n.msg("@support", "checkversion_no_update_available"));
			return false;
		}
	}

	/**
	 * A non-blank file attribute is tried first; a missing, unreadable or unparsable file yields
	 * null and falls through to SupportUtil, whose null result the caller turns into
	 * ServiceTemporarilyUnavailableException.
	 */
	private final TractionTeamPageVersionDetails getLatestVersionDetails(final Scope scope) {
		final String filePathSpec = getAttributeValue("latestVersionDetailsFile", scope, null);
		if (!StringUtils.isBlank(filePathSpec)) {
			final AvailableUpdateInfo fromFile = getLatestVersionDetailsFromFile(scope, new File(filePathSpec));
			if (fromFile != null) {
				return fromFile.getDetails();
			}
		}
		return SupportUtil.getLatestVersionDetails();
	}
	
	/**
	 * Version keys are read by CheckVersionUtil.loadVersionDetails, plus optional desc (default
	 * empty) and changeLogUrl (default null). Any exception is logged and turned into null, as is
	 * a null from loadVersionDetails, so callers get either a full AvailableUpdateInfo or null.
	 */
	private final AvailableUpdateInfo getLatestVersionDetailsFromFile(final Scope scope, final File file) {
		if ((!file.exists()) || (!file.canRead())) {
			return null;
		}
		TractionTeamPageVersionDetails details;
		String desc;
		String changeLogUrl;
		try {
			final Properties props = FileUtil.loadProperties(file); 
			final GetProperty asPropStore = MapPropertyStore.fromUnknownMap("version props", props);
			details = CheckVersionUtil.loadVersionDetails(asPropStore);
			if (details == null) {
				return null;
			}
			desc = SimpleProperties.loadString(asPropStore, "desc", "");
			changeLogUrl = SimpleProperties.loadString(asPropStore, "changeLogUrl", null);
			return new AvailableUpdateInfo(details, desc, changeLogUrl);
		} catch (final Exception e) {
			Debug.logError(e, "Unable to load latest version details from the file "+file);
			return null;
		}
	}
	
}
