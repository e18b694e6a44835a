/*
 * Keeps an RFC form's region field in step with its country field and checks submission details
 * before a new entry is submitted. A change to rfc_country makes updateRegionForCountry reduce the
 * country value to a bare name, look up its region in the shared CountrySet and write a
 * rapid-selector region label into rfc_region. RFCEntryForm reuses the two static helpers to
 * derive its default region.
 */
package com.valbetia.grsprfctracker.data;

import com.valbetia.grsprfctracker.CountrySet;
import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

public final class RFCEntrySource extends EntrySource {
	/**
	 * @param countryTagValue -
	 *                    country tag value
	 * @return country name
	 */
	public static final String getCountryName(final String countryTagValue) {
		// Blank input gives null, so callers see no country.
		if (StringUtils.isBlank(countryTagValue)) {
			return null;
		}

		// Removes one leading '+', then one leading ':', then every double quote, then a
		// case-insensitive 'country:' prefix; e.g. '+:country:Chile' becomes 'Chile'.
		String countryName = StringUtils.removeStart(countryTagValue, '+');
		countryName = StringUtils.removeStart(countryName, ':');
		countryName = StringUtils.remove(countryName, '"');
		countryName = Strings.CI.removeStart(countryName, "country:");
		return countryName;
	}

	/**
	 * @param region -
	 *                        form value
	 * @return region label name
	 */
	public static final String getRegionLabelName(final String region) {
		if (StringUtils.isBlank(region)) {
			return null;
		}

		// The trimmed name is tagged 'region:' and passed with no project, so ' Europe ' yields
		// the rapid-selector form of the topic label 'region:Europe'.
		final String trimmed = region.trim();
		return LabelType.TOPIC.getRapidSelectorFormattedLabelName(null, "region:" + trimmed, true);
	}

	private static final String FIELD_NAME_RFC_COUNTRY = "rfc_country";
	private static final String FIELD_NAME_RFC_REGION = "rfc_region";

	public RFCEntrySource(final Context context, final Configuration sourceFactoryConfig,
			final FormDefinition definition, final GetProperty config, final AbstractEntrySource.Parameters params) {
		super(context, sourceFactoryConfig, definition, config, params);
	}

	@Override
	protected final void updateDependentFields(final NewContentEntry entry, final GetProperty currentValues, final GetPutProperty updates, final String modifiedKey) {
		super.updateDependentFields(entry, currentValues, updates, modifiedKey);
		// Parent updates run first; a blank key is skipped here, which also keeps a null from
		// reaching the String switch, where it would throw NullPointerException.
		if (StringUtils.isBlank(modifiedKey)) {
			return;
		}
		
		switch (modifiedKey) {
			case FIELD_NAME_RFC_COUNTRY:
				updateRegionForCountry(entry, currentValues, updates);
				break;
			default:
				break;
		}
	}

	@Override
	protected final boolean onNewEntryReadyToSubmit(final NewContentEntry entry, final GetProperty values,
			final GetPutProperty errors) {
		if (!super.onNewEntryReadyToSubmit(entry, values, errors)) {
			return false;
		}

		// These checks run only when the status ends in ':yes', ignoring case; a null status does
		// not match.
		if (Strings.CI.endsWith(values.getProperty("rfc_submission_status"), ":yes")) {

			// Both checks run before returning, so every missing value is reported at once.
			boolean failed = false;
			/**
			 * Submitted To
			 */
			if (StringUtils.isBlank(values.getProperty("rfc_submission_recipients"))) {
				errors.putProperty("_entry", "Please select a value for 'Submitted To'.");
				failed = true;
			}

			/**
			 * Submission date
			 */
			if (StringUtils.isBlank(entry.getProperties().getProperty("rfc_submission_date"))) {
				// Appended after any recipients message with a blank line between; the date is
				// read from the entry, not from the form values.
				errors.appendToProperty("_entry", "Please select a value for 'Submitted On'.", "\n\n");
				failed = true;
			}

			if (failed) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected final Project getPostProjectForGetValuesNewEntry(final GetProperty baseValues) {
		final Project project = super.getPostProjectForGetValuesNewEntry(baseValues);
		if (project != null) {
			return project;
		}
		
		/**
		 * Otherwise narrow down from the eligible RFC post projects
		 */
		final Set<Project> eligible = RFCTrackerUtil.getRFCPostProjects(ctx);
		/**
		 * If there is only one possible, then set it now.
		 */
		if (eligible.size() == 1) {
			// Exactly one eligible project is chosen automatically; none or several return null.
			return eligible.iterator().next();
		}
		
		return null;
	}

	/**
	 * @param entry -
	 *                  entry
	 * @param currentValues -
	 *                  form values
	 * @param updates -
	 *                  updates
	 */
	private final void updateRegionForCountry(final NewContentEntry entry, final GetProperty currentValues, final GetPutProperty updates) {
		final String countryName = getCountryName(currentValues.getProperty(FIELD_NAME_RFC_COUNTRY));
		if (StringUtils.isNotBlank(countryName)) {
			// A blank region lookup makes getRegionLabelName return null, and that null is written
			// as the region.
			final String newRegionValue = getRegionLabelName(CountrySet.getInstance().getRegion(countryName));
			updates.putProperty(FIELD_NAME_RFC_REGION, newRegionValue);
		}
		else {
			// Without a usable country, the current region value is written back unchanged.
			updates.putProperty(FIELD_NAME_RFC_REGION, currentValues.getProperty(FIELD_NAME_RFC_REGION));
		}

	}
}
